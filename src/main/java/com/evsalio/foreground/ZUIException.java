/*
 * A checked exception with no message. ZUISimpleSystem's constructor throws it when setup cannot
 * complete.
 */
package com.evsalio.foreground;

public class ZUIException extends Exception {

	private static final long serialVersionUID = -3867525614100296086L;
	
}
