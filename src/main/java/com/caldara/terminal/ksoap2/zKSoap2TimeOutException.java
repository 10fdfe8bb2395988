/*
 * Thrown by zKSoap2.zGetResponse when no SOAP call succeeds within its retry time.
 */
package com.caldara.terminal.ksoap2;

public class zKSoap2TimeOutException extends Exception {
	
	private static final long serialVersionUID = -7168446358976567304L;

	public zKSoap2TimeOutException(){
		super();
	}

}
