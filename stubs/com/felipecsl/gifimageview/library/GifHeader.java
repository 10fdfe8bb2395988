/*
 * Stand-in for the GifImageView library (com.felipecsl.gifimageview.library.GifHeader): what
 * GifHeaderParser found in a GIF, here the number of frames.
 */
package com.felipecsl.gifimageview.library;

public class GifHeader
{
	int mFrameCount = 0;

	public int getNumFrames()
	{
		return mFrameCount;
	}
}
