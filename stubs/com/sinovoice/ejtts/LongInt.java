/*
 * Stand-in for the Sinovoice jTTS engine (com.sinovoice.ejtts): LongInt, the holder through which
 * TTSEngine.jtTTSInit returns the engine handle.
 */
package com.sinovoice.ejtts;

public class LongInt
{
	public long nValue;
}
