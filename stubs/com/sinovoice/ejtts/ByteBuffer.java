/*
 * Stand-in for the Sinovoice jTTS engine (com.sinovoice.ejtts): ByteBuffer, the buffer of PCM
 * bytes handed to ITTSOutputVoiceProc.callBackProc.
 */
package com.sinovoice.ejtts;

public class ByteBuffer
{
	public byte[] arrBytes;

	public ByteBuffer(byte[] bytes)
	{
		arrBytes = bytes;
	}
}
