/*
 * Stand-in for the GifImageView library (com.felipecsl.gifimageview.library.GifImageView): an
 * ImageView given the bytes of a GIF. It does not animate; startAnimation() shows the first frame,
 * decoded by the platform's BitmapFactory.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView
{
	private byte[] mBytes = null;

	public GifImageView(Context context)
	{
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setBytes(byte[] bytes)
	{
		mBytes = bytes;
	}

	public void startAnimation()
	{
		if (mBytes != null)
		{
			final Bitmap frame = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
			if (frame != null)
				setImageBitmap(frame);
		}
	}

	/**
	 * Forgets the GIF; the image shown stays until the caller replaces it.
	 */
	public void clear()
	{
		mBytes = null;
	}
}
