/*
 * Stand-in for the iFlytek offline TTS engine (com.iflytek.tts.TtsService.Tts, a JNI library).
 * It synthesizes silence: 16 kHz, 16-bit, mono PCM whose length follows the text length and the
 * speed set by parameter 1282 (-32768 half as fast ... 0 normal ... 32767 twice as fast). The
 * PCM goes in chunks to the static callBackProc of the engine class that is speaking: both
 * com.melritix.iflytek.zTtsIflytek and com.melritix.iflytek0.zTtsIflytek0 call zJniSpeak from
 * their own engine thread, so the calling thread tells which callback to use. JniStop, called by
 * the callback or another thread, ends the current zJniSpeak early.
 */
package com.iflytek.tts.TtsService;

import java.io.File;

import com.melritix.iflytek.zTtsIflytek;
import com.melritix.iflytek0.zTtsIflytek0;

public class Tts
{
	private static final int PARAM_SPEED = 1282;
	private static final int MS_PER_CHAR = 200;
	private static final int BYTES_PER_MS = 16000 * 2 / 1000;
	private static final int CHUNK_BYTES = 100 * BYTES_PER_MS;

	private static volatile boolean mIsCreated = false;
	private static volatile int mSpeed = 0;
	private static volatile boolean mIsStop = false;

	public static boolean JniIsCreated()
	{
		return mIsCreated;
	}

	/**
	 * Fails (returns -1) when the resource file does not exist.
	 */
	public static int JniCreate(String resPath)
	{
		if (resPath == null || !new File(resPath).isFile())
			return -1;
		mSpeed = 0;
		mIsCreated = true;
		return 0;
	}

	public static int JniDestory()
	{
		mIsCreated = false;
		return 0;
	}

	public static int JniSetParam(int id, int value)
	{
		if (!mIsCreated)
			return -1;
		if (id == PARAM_SPEED)
			mSpeed = value;
		return 0;
	}

	public static int JniStop()
	{
		mIsStop = true;
		return 0;
	}

	/**
	 * Blocks until all the PCM of the text has been handed to the callback or JniStop was called.
	 */
	public static int zJniSpeak(String text)
	{
		if (!mIsCreated || text == null)
			return -1;
		mIsStop = false;

		final double ms = text.length() * MS_PER_CHAR * Math.pow(2, -mSpeed / 32768.0);
		int left = (int) ms * BYTES_PER_MS;
		final byte[] pcm = new byte[CHUNK_BYTES];
		final boolean isIflytek0 = Thread.currentThread() instanceof zTtsIflytek0;

		while (left > 0 && !mIsStop && mIsCreated)
		{
			final int len = Math.min(left, CHUNK_BYTES);
			if (isIflytek0)
				zTtsIflytek0.callBackProc(pcm, len);
			else
				zTtsIflytek.callBackProc(pcm, len);
			left -= len;
		}
		return 0;
	}
}
