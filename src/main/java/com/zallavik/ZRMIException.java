/*
 * Signals a failed remote call. It carries no message or cause.
 */
package com.zallavik;

public class ZRMIException extends Exception {
	private static final long serialVersionUID = -4112686624240295824L;
}
