/*
 * Subclasses implement zRunNoException. run prints the stack trace of any Exception, unchecked
 * ones included, instead of letting it escape, but Errors still propagate.
 */
package com.evsalio.foreground;

public abstract class ZNoExceptionRunnable implements Runnable{

	@Override
	public void run() {
		try {
			zRunNoException();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void zRunNoException();
	
}
