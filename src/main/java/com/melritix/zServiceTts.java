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
    void zTtsRelease(int ttsInstanID);

    /**
     * set the play speed
     */
    boolean zTtsSetSpeed(int ttsInstanID, int speed);

    /**
     * set the role
     */
    boolean zTtsSetRole(int ttsInstanID, java.lang.String role);

    /**
     * get the installed roles
     */    
    String[] zTtsRoleList(int ttsInstanID);

    /**
     * play the text
     */    
    boolean zTtsPlay(int ttsInstanID, java.lang.String text, zServiceTtsCallback callback);

    /**
     * stop the play
     */    
    boolean zTtsStop(int ttsInstanID);

}
