/*
 * Gives out senders, by peer name or a default, and takes the receiver for incoming bytes.
 */
package com.zallavik;

public interface ZComm {
	void zSetZReceiver(ZReceiver receiver);
	ZSender zGetZSenderDefault();
	ZSender zGetZSender(String name);
}
