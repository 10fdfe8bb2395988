/*
 * Entry points that peers call remotely to register or drop themselves by name.
 */
package com.zallavik;

public interface ZIRemoteManager extends ZRemote {
	boolean zConnet(String name);
	boolean zUnConnet(String name);
}
