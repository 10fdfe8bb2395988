/*
 * Turns one incoming request's bytes into the reply bytes.
 */
package com.zallavik;

public interface ZReceiver {
	byte[] zCallBack(byte[] data);
}
