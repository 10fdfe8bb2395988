/*
 * Carries the file path and error code for an OnEnd callback.
 */
package com.caldara.terminal.bookreader;

class OnEndArg {
	String FileName = null;
	int ErrID = 0;
}
