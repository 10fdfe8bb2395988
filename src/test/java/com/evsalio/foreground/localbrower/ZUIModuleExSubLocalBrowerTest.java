/*
 * Checks the local browser's file filter. Folders and files ending in .txt in any letter case are
 * listed; names starting with a dot, other extensions, and a .txt followed by another suffix are
 * left out.
 */
package com.evsalio.foreground.localbrower;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZUIModuleExSubLocalBrowerTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theFolderListsFoldersAndTxtFilesButNothingHidden() throws Exception {
		tmp.newFolder("sub");
		tmp.newFolder(".hidden");
		tmp.newFile("a.txt");
		tmp.newFile("B.TXT");
		tmp.newFile(".c.txt");
		tmp.newFile("d.md");
		tmp.newFile("e.txt.bak");

		HashSet<String> names = new HashSet<String>();
		for (File f : tmp.getRoot().listFiles(ZUIModuleExSubLocalBrower.mFileFilter)) {
			names.add(f.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("sub", "a.txt", "B.TXT")), names);
	}
}
