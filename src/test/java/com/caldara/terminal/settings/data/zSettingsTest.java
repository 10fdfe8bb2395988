/*
 * Runs one sequence of zSet calls, collects the command of every broadcast carrying
 * zSettings.ACTION, then reloads the kept values through a fresh instance.
 */
package com.caldara.terminal.settings.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.caldara.terminal.io.zIO;
import com.melritix.zRoleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A setting that changes is kept (on the storage card) and, given a context, broadcast with its
 * command; one that does not change, or is out of range, is neither.
 */
@RunWith(RobolectricTestRunner.class)
public class zSettingsTest {

	@Test
	public void onlyChangesAreKeptAndBroadcast() {
		final Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		zIO.zSystemInit(app);
		final zSettings s = new zSettings(app);
		zRoleInfo other = null;
		for (zRoleInfo r : zRoleInfo.zListRoles()) {
			other = r.zGetIds().equals(s.zGet().zGetRole().zGetIds()) ? other : r;
		}
		// Only the first speed call is a change: 7 repeats, and 10 and -1 are refused, so one
		// speed broadcast and a kept speed of 7 are expected.
		s.zSet(zSettings.ZSET_ROLE_SPEED, 7);
		s.zSet(zSettings.ZSET_ROLE_SPEED, 7);
		s.zSet(zSettings.ZSET_ROLE_SPEED, 10);
		s.zSet(zSettings.ZSET_ROLE_SPEED, -1);
		s.zSet(zSettings.ZSET_VTM_TRANS, zSettings.VTM_READ_EMPH);
		// Setting the same role by ids and then by object yields one ZSET_ROLE broadcast, so the
		// second call counts as no change.
		s.zSet(zSettings.ZSET_ROLE, other.zGetIds());
		s.zSet(zSettings.ZSET_ROLE, other);
		// Without a context this instance keeps the author mode yet broadcasts nothing, so
		// ZSET_VTM_AUTHOR is read back but absent from the commands.
		new zSettings().zSet(zSettings.ZSET_VTM_AUTHOR, zSettings.VTM_READ_NONE);

		final List<Integer> cmds = new ArrayList<Integer>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (zSettings.ACTION.equals(i.getAction())) {
				cmds.add(i.getIntExtra(zSettings.EXTRA_CMD_INT, -1));
			}
		}
		assertEquals(Arrays.asList(zSettings.ZSET_ROLE_SPEED, zSettings.ZSET_VTM_TRANS, zSettings.ZSET_ROLE), cmds);

		final zSettings.zSettingsParam kept = new zSettings(app).zGet();
		assertEquals(7, kept.zGetSpeed());
		assertEquals(other.zGetIds(), kept.zGetRole().zGetIds());
		assertEquals(zSettings.VTM_READ_EMPH, kept.zGetVTMMode(zSettings.ZSET_VTM_TRANS));
		// The reader mode was never set, so VTM_READ_ALL is its default.
		assertEquals(zSettings.VTM_READ_ALL, kept.zGetVTMMode(zSettings.ZSET_VTM_READER));
		assertEquals(zSettings.VTM_READ_NONE, kept.zGetVTMMode(zSettings.ZSET_VTM_AUTHOR));
	}
}
