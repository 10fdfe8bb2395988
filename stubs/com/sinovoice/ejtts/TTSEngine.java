/*
 * Stand-in for the Sinovoice jTTS engine (com.sinovoice.ejtts.TTSEngine, a JNI library). Each
 * jtTTSInit makes an engine with its own handle. jtTTSSynthesizeText synthesizes silence:
 * 16 kHz, 16-bit, mono PCM whose length follows the text length and the speed set by parameter
 * 1 (-32768 half as fast ... 0 normal ... 32767 twice as fast), handed in chunks to the output
 * callback; jtTTSSynthStop ends it early.
 */
package com.sinovoice.ejtts;

import java.io.File;
import java.util.HashMap;

public class TTSEngine
{
	private static final int PARAM_SPEED = 1;
	private static final long OUTPUT_FORMAT_PCM_16K16BIT = 3;
	private static final int MS_PER_CHAR = 200;
	private static final int BYTES_PER_MS = 16000 * 2 / 1000;
	private static final int CHUNK_BYTES = 100 * BYTES_PER_MS;
	private static final int ERR_HANDLE = 1;
	private static final int ERR_FILE = 2;

	private static class Engine
	{
		volatile long mSpeed = 0;
		volatile ITTSOutputVoiceProc mOutput = null;
		volatile boolean mIsStop = false;
	}

	private static final HashMap<Long, Engine> mEngines = new HashMap<Long, Engine>();
	private static long mNextHandle = 1;

	private static synchronized Engine get(long handle)
	{
		return mEngines.get(handle);
	}

	/**
	 * cnlib must exist; enlib and dmlib may be null but must exist when given.
	 */
	public static synchronized int jtTTSInit(String cnlib, String enlib, String dmlib, LongInt handle)
	{
		if (cnlib == null || !new File(cnlib).isFile()
				|| (enlib != null && !new File(enlib).isFile())
				|| (dmlib != null && !new File(dmlib).isFile()))
			return ERR_FILE;
		handle.nValue = mNextHandle++;
		mEngines.put(handle.nValue, new Engine());
		return 0;
	}

	public static int jtTTSSetParam(long handle, int id, long value)
	{
		final Engine engine = get(handle);
		if (engine == null)
			return ERR_HANDLE;
		if (id == PARAM_SPEED)
			engine.mSpeed = value;
		return 0;
	}

	public static int jtTTSSetOutputVoiceCB(long handle, ITTSOutputVoiceProc output)
	{
		final Engine engine = get(handle);
		if (engine == null)
			return ERR_HANDLE;
		engine.mOutput = output;
		return 0;
	}

	/**
	 * Blocks until all the PCM of the text has gone to the callback or jtTTSSynthStop was called.
	 * The length follows the characters of text; len (its byte count) is not needed.
	 */
	public static int jtTTSSynthesizeText(long handle, String text, long len)
	{
		final Engine engine = get(handle);
		if (engine == null)
			return ERR_HANDLE;
		engine.mIsStop = false;

		final double ms = text.length() * MS_PER_CHAR * Math.pow(2, -engine.mSpeed / 32768.0);
		int left = (int) ms * BYTES_PER_MS;
		final ByteBuffer pcm = new ByteBuffer(new byte[CHUNK_BYTES]);

		while (left > 0 && !engine.mIsStop && engine.mOutput != null && get(handle) == engine)
		{
			final int size = Math.min(left, CHUNK_BYTES);
			engine.mOutput.callBackProc(OUTPUT_FORMAT_PCM_16K16BIT, pcm, size);
			left -= size;
		}
		return 0;
	}

	public static int jtTTSSynthStop(long handle)
	{
		final Engine engine = get(handle);
		if (engine == null)
			return ERR_HANDLE;
		engine.mIsStop = true;
		return 0;
	}

	public static synchronized int jtTTSEnd(long handle)
	{
		return mEngines.remove(handle) == null ? ERR_HANDLE : 0;
	}
}
