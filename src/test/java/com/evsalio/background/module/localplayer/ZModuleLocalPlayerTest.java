/*
 * ZPlayerListSub.zCreate lists a folder's .txt files, placed just before the given file and
 * wrapping after the last. A folder path or a missing file gives null.
 */
package com.evsalio.background.module.localplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZModuleLocalPlayerTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theNextFileIsTheTxtAfterItByNameAndTheListWraps() throws Exception {
		File b = tmp.newFile("b.TXT");
		File a = tmp.newFile("A.txt");
		File c = tmp.newFile("c.txt");
		// Neither another extension nor a folder named like a .txt joins the list, while the
		// upper-case .TXT does.
		tmp.newFile("b2.md");
		tmp.newFolder("d.txt");

		// the list stands before the file it is made from
		ZModuleLocalPlayer.ZPlayerListSub list = ZModuleLocalPlayer.ZPlayerListSub.zCreate(b.getPath());
		assertEquals(b, list.zNext());
		assertEquals(c, list.zNext());
		// After c.txt the list wraps to its first name, A.txt.
		assertEquals(a, list.zNext());
		assertEquals(b, list.zNext());

		assertNull(ZModuleLocalPlayer.ZPlayerListSub.zCreate(tmp.getRoot().getPath()));
		assertNull(ZModuleLocalPlayer.ZPlayerListSub.zCreate(new File(tmp.getRoot(), "none.txt").getPath()));
	}
}
