/*
 * Drives a process-wide speech engine from a worker thread started in the constructor. zSayText
 * places text in mInputText and waits for the worker to clear it, and an inner thread forwards
 * queued audio to the caller's callback. Because the engine reports audio through the static
 * callBackProc, the most recently constructed instance is kept in mCurTtsIflytek and all callback
 * work goes through it. Speed, role, stop, pause and exit are volatile flags applied by whichever
 * thread sees them first: the worker between texts, or the callback during synthesis.
 */
package com.melritix.iflytek;

import android.util.Log;

import com.iflytek.tts.TtsService.Tts;
import com.melritix.zTtsStd;

import java.util.LinkedList;
import java.util.Queue;

public  class zTtsIflytek extends Thread {

	private static final String tag = "zTtsIflytek";

	/**
	 * Set by each constructor, so with two live instances callbacks reach only the newer one;
	 * callBackProc clears it once it sees exit.
	 */
	private static volatile zTtsIflytek mCurTtsIflytek = null;

    private zTtsStd.zTtsStdCallBack mTtsStdCallBack = null;
    private volatile TtsHandler mHandler = null;
    private volatile String mInputText = null;
    private volatile boolean mIsExit = false;
    private volatile boolean mIsPause = false;
    private volatile boolean mIsStop = false;
    private volatile boolean mIsSetSpeed = false;
    private volatile int mSpeedValue = 0;
    private volatile boolean mIsSetRole = false;
    private volatile int mRoleValue = 0;
    /**
     * Serializes zSayText callers so a second text cannot overwrite one still pending.
     */
    private Object mLockSay = new Object();

    private TTSOutputVoice mOutputVoice = new TTSOutputVoice();

    private final String mResPath;

    // Marker for a successfully initialized engine
    class TtsHandler {
    }
	
	
	public zTtsIflytek(String resPath,zTtsStd.zTtsStdCallBack cb)
	{
		mResPath = resPath;
		mTtsStdCallBack = cb;
		
		mCurTtsIflytek = this;

		start();
	}

    /**
     * Sets mIsExit and, once init has produced a handle, waits for the output thread and then the
     * worker. Both end once mIsExit is set.
     */
    public void zClose() {
        mIsExit = true;
        if (mHandler != null) {
            while (mHandler != null) {
                try {
                    if (mOutputVoice != null) {
                        mOutputVoice.join();
                    }
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // With mOutputVoice null, any later callBackProc for this instance returns early.
            mHandler = null;
            mOutputVoice = null;
        }

    }


    /**
     * Clamps to 0..9 and maps with scal 7281: level 0 gives -32768 and level 9 gives 32761.
     */
    public void zSetSpeed(int speed) {
        final int minSpeed = 0;
        final int maxSpeed = 9;

        if (speed < minSpeed)
            speed = minSpeed;
        else if (speed > maxSpeed)
            speed = maxSpeed;

        final int base = -32768;
        final int scal = 0xFFFF / (maxSpeed - minSpeed);

        speed = base + speed * scal;

        mSpeedValue = speed;
        mIsSetSpeed = true;


    }

    public void zSetRole(int role) {

        mRoleValue = role;
        mIsSetRole = true;

    }

    /**
     * Blocks until the worker clears mIsStop at the top of its loop, which happens only after
     * zJniSpeak returns, or until exit or the output thread ending.
     */
    public void zStop() {
        mIsStop = true;


        while (mIsStop && !mIsExit && (mOutputVoice.isAlive())) {

            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    public void zPause() {
        mIsPause = true;


    }

    public void zResume() {
        mIsPause = false;

    }

    public boolean zSayText(String text) {

        synchronized (mLockSay) {
            mInputText = text;

            if (mInputText != null) {
                // Every "[vpause=" tag becomes "[p" before the worker reads the text.
                if (mInputText.indexOf("[vpause=") >= 0) {
                    mInputText = mInputText.replace("[vpause=", "[p");
                }
            }

            // Waiting also ends once the output thread has ended, which follows an exit request.
            while ((mInputText != null) && (mIsExit == false) && (mOutputVoice.isAlive())) {
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        return true;
    }

    /**
     * Creates the engine only when JniIsCreated reports none, so an instance reuses one already
     * present; run never destroys it.
     */
    private TtsHandler init() {
        if (!Tts.JniIsCreated()) {
            int err = Tts.JniCreate(mResPath);
            if (err != 0) {
                Log.e(tag, "err Tts.JniCreate " + err + mResPath);
                return null;
            }
        }

        Tts.JniSetParam(256, 1);
        Tts.JniSetParam(1280, 20);

        return new TtsHandler();
    }

    /**
     * Runs on the worker during zJniSpeak. The chunk is copied; when not paused it is queued at
     * once, otherwise it is held and queued after the wait loop ends, so audio produced during a
     * pause is kept. If exit or stop is set, it returns with nothing queued.
     */
    public static void callBackProc(byte[] pVoiceData, long iVoiceSize) {

        boolean isOffered = false;

        if (mCurTtsIflytek != null) {

            // On exit, clearing mCurTtsIflytek makes later callbacks do nothing.
            if ((mCurTtsIflytek.mIsExit == true) || (mCurTtsIflytek.mIsStop == true)) {
                if (mCurTtsIflytek.mHandler != null) {
                    Tts.JniStop();
                }

                if ((mCurTtsIflytek) != null && (mCurTtsIflytek.mIsExit == true))
                    mCurTtsIflytek = null;

                return;
            }

            zAudioPacket pack = new zAudioPacket();
            byte[] data = new byte[(int) iVoiceSize];
            System.arraycopy(pVoiceData, 0, data, 0, (int) iVoiceSize);
            pack.pVoiceData = data;

            if (mCurTtsIflytek.mOutputVoice != null) {
                if (mCurTtsIflytek.mIsPause == false) {
                    synchronized (mCurTtsIflytek.mOutputVoice.mPCMPackets) {
                        mCurTtsIflytek.mOutputVoice.mPCMPackets.offer(pack);
                        isOffered = true;
                    }
                }
            } else {
                return;
            }

            // Block the engine while paused or while enough audio is queued
            while (true) {


                if ((mCurTtsIflytek.mIsSetSpeed == true) && (mCurTtsIflytek.mHandler != null)) {
                    int err = Tts.JniSetParam(1282, mCurTtsIflytek.mSpeedValue);
                    if (err != 0) {
                        Log.e(tag, "err");
                    }
                    mCurTtsIflytek.mIsSetSpeed = false;
                }

                if ((mCurTtsIflytek.mIsSetRole == true) && (mCurTtsIflytek.mHandler != null)) {
                    int err = Tts.JniSetParam(1280, mCurTtsIflytek.mRoleValue);
                    if (err != 0) {
                        Log.e(tag, "err Role");
                    }
                    mCurTtsIflytek.mIsSetRole = false;
                }

                if ((mCurTtsIflytek.mIsExit == true) || (mCurTtsIflytek.mIsStop == true)) {
                    if (mCurTtsIflytek.mHandler != null) {
                        Tts.JniStop();
                    }
                    return;
                }


                if (mCurTtsIflytek.mOutputVoice == null)
                    return;

                int nCnt = 0;

                synchronized (mCurTtsIflytek.mOutputVoice.mPCMPackets) {
                    nCnt = mCurTtsIflytek.mOutputVoice.mPCMPackets.size();
                }

                // The new packet is already counted, so the engine continues once at most two
                // packets remain: with three queued it waits until the output thread takes one.
                if ((nCnt <= 2) && (mCurTtsIflytek.mIsPause == false)) {
                    break;
                }

                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A packet held back during a pause is queued now that the pause has ended.
            if (isOffered == false) {
                synchronized (mCurTtsIflytek.mOutputVoice.mPCMPackets) {
                    mCurTtsIflytek.mOutputVoice.mPCMPackets.offer(pack);
                }
            }

            return;
        }
    }

    static class zAudioPacket {
        long iOutputFormat;
        byte[] pVoiceData;
    }

    class TTSOutputVoice extends Thread {
        private volatile Queue<zAudioPacket> mPCMPackets = new LinkedList<zAudioPacket>();
        private zTtsStd.zTtsStdCallBack.zAudioInfo mAudioInfo = new zTtsStd.zTtsStdCallBack.zAudioInfo();

        public TTSOutputVoice() {
            start();
        }

        @Override
        public void run() {


            // Forwards each packet's bytes to the caller's callback, sleeping 1 ms when the queue
            // is empty.
            while (mIsExit == false) {
                zAudioPacket pack = null;

                synchronized (mPCMPackets) {
                    pack = mPCMPackets.poll();
                }

                if (pack == null) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (mTtsStdCallBack != null)
                    mTtsStdCallBack.zAudioOutPcm(mAudioInfo, pack.pVoiceData, pack.pVoiceData.length);

            }

            // The worker may still be inside callBackProc, which locks on the queue, so the queue
            // is dropped only once the worker has ended.
            try {
                zTtsIflytek.this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            synchronized (mPCMPackets) {
                mPCMPackets.clear();
            }
            mPCMPackets = null;

            Log.i(tag, "TTSOutputVoice end run " + this.getName());
        }

    }
	



	@Override
    public void run()
    {

		mHandler = init();

        if (mHandler ==null)
        {
            Log.e(tag,"err "+this.getClass());
			mIsExit = true;
			return;
		}

		
		while (mIsExit == false)
		{
            // Reset at the top of each pass, which is what ends the wait in zStop.
            mIsStop = false;

            if (mInputText == null)
				try {
					sleep(1);
				} catch (InterruptedException e) {
						e.printStackTrace();
				}

            // Settings requested while idle are applied here; during synthesis callBackProc
            // applies them.
            if ((mIsSetSpeed == true) && (mHandler != null)) {
                int err = Tts.JniSetParam(1282, mSpeedValue);
                if (err != 0) {
                    Log.e(tag, "err SPEED");
                }
                mIsSetSpeed = false;
            }

            if ((mIsSetRole == true) && (mHandler != null)) {

                int err = Tts.JniSetParam(1280, mRoleValue);
                if (err != 0) {
                    Log.e(tag, "err Role");
                }
                mIsSetRole = false;
            }

            if (mInputText != null) {
                String speakText = mInputText;
                mIsStop = false;

                Tts.zJniSpeak( speakText);

                mInputText = null;
            }
        }


        // The engine is left created; clearing the marker lets zClose stop waiting.
        mHandler = null;
		Log.i(tag, "end run "+this.getClass());
	}
	
	

}
