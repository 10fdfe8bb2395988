/*
 * Stand-in for the Sinovoice jTTS engine (com.sinovoice.ejtts): ITTSOutputVoiceProc, the output
 * callback that receives synthesized PCM while TTSEngine.jtTTSSynthesizeText runs.
 */
package com.sinovoice.ejtts;

public interface ITTSOutputVoiceProc
{
	int callBackProc(long iOutputFormat, ByteBuffer pVoiceData, long iVoiceSize);
}
