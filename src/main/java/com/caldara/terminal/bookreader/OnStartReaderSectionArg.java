/*
 * Carries path, section number and text for an OnStartReaderSection callback.
 */
package com.caldara.terminal.bookreader;

class OnStartReaderSectionArg {
	String FileName = null;
	int SectionId = 1;
	String SayText = null;
}
