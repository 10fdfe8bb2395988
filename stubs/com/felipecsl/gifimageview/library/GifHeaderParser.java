/*
 * Stand-in for the GifImageView library (com.felipecsl.gifimageview.library.GifHeaderParser).
 * parseHeader() walks the GIF block structure (GIF87a/GIF89a): header, logical screen
 * descriptor, global colour table, then extension blocks and image descriptors (each with its
 * local colour table and LZW data sub-blocks) up to the trailer, and counts the frames (image
 * descriptors). Data that is not a GIF gives 0 frames; a truncated GIF counts the frames whose
 * descriptor was complete.
 */
package com.felipecsl.gifimageview.library;

public class GifHeaderParser
{
	private static final int IMAGE_SEPARATOR = 0x2C;
	private static final int EXTENSION_INTRODUCER = 0x21;
	private static final int TRAILER = 0x3B;

	private byte[] mData;
	private int mPos;
	private GifHeader mHeader;

	public GifHeaderParser setData(byte[] data)
	{
		mData = data;
		mPos = 0;
		mHeader = new GifHeader();
		return this;
	}

	public GifHeader parseHeader()
	{
		if (mData == null)
			throw new IllegalStateException("setData() must be called before parseHeader()");

		if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F')
			return mHeader;

		// Header (6) and logical screen descriptor: width, height (2 each), packed, background,
		// aspect ratio.
		mPos = 10;
		final int packed = read();
		mPos += 2;
		skipColorTable(packed);

		while (mPos < mData.length)
		{
			final int code = read();
			if (code == IMAGE_SEPARATOR)
			{
				// left, top, width, height (2 each), packed
				mPos += 8;
				final int imagePacked = read();
				if (imagePacked < 0)
					break;
				mHeader.mFrameCount++;
				skipColorTable(imagePacked);
				// LZW minimum code size, then the image data
				mPos++;
				skipSubBlocks();
			}
			else if (code == EXTENSION_INTRODUCER)
			{
				// label, then the extension's data sub-blocks
				mPos++;
				skipSubBlocks();
			}
			else
			{
				// TRAILER, or anything else, which is not a valid GIF block
				break;
			}
		}
		return mHeader;
	}

	/**
	 * The next byte (0..255), or -1 past the end.
	 */
	private int read()
	{
		if (mPos >= mData.length)
		{
			mPos++;
			return -1;
		}
		return mData[mPos++] & 0xFF;
	}

	/**
	 * Skips the colour table a packed field announces: its high bit says whether there is one,
	 * its low 3 bits n give 2^(n+1) entries of 3 bytes.
	 */
	private void skipColorTable(int packed)
	{
		if ((packed & 0x80) != 0)
			mPos += 3 * (2 << (packed & 0x07));
	}

	/**
	 * Skips data sub-blocks (a size byte then that many bytes) up to the 0 block terminator.
	 */
	private void skipSubBlocks()
	{
		int size;
		while ((size = read()) > 0)
			mPos += size;
	}
}
