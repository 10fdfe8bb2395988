/*
 * Sends request bytes and returns the reply bytes. Failures surface as ZRMIException.
 */
package com.zallavik;

public interface ZSender {
	public byte[] zSendTo(byte[] data) throws ZRMIException;
}
