package com.melritix;

/**
 * TTS Service Interface
 *
 */
public interface zServiceTts {
    
    /**
     * tts engine version
     */
    String zTtsVersion();

    /**
     * create the engine
     */
    int zTtsCreate(String params, int sampleRate);

    /**
     * release the engine
     */
    void zTtsRelease(int ttsInstanceId);

    /**
     * set the play speed
     */
    boolean zTtsSetSpeed(int ttsInstanceId, int speed);

    /**
     * set the role
     */
    boolean zTtsSetRole(int ttsInstanceId, java.lang.String role);

    /**
     * get the installed roles
     */    
    String[] zTtsRoleList(int ttsInstanceId);

    /**
     * play the text
     */    
    boolean zTtsPlay(int ttsInstanceId, java.lang.String text, zServiceTtsCallback callback);

    /**
     * stop the play
     */    
    boolean zTtsStop(int ttsInstanceId);

}
