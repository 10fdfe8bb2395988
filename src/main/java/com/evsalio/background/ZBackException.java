/*
 * Checked exception without a message, thrown by background classes on null arguments or failed
 * setup.
 */
package com.evsalio.background;

public class ZBackException extends Exception {

	private static final long serialVersionUID = -3961153185478652474L;

}
