package com.melritix;

/**
 * TTS callback
 *
 */
interface zServiceTtsCallback {

}
