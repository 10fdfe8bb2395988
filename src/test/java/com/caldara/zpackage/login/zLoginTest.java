/*
 * Runs zLogin's login twice against the test server in one app context. The first login must
 * create a user, store its name and ids in the default shared preferences, and report the server's
 * newer app version. The second login must keep the same name and ids.
 */
package com.caldara.zpackage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ZTestServer;

/** LOGIN_V4 against the stand-in server (stubs/server): its newest app is version 7, the app's 6. */
@RunWith(RobolectricTestRunner.class)
public class zLoginTest {
	/**
	 * null means this login has not ended yet. Otherwise it holds the state reported at the end.
	 */
	private volatile Boolean mEnd;
	/**
	 * Set only when the server reports a newer version than the app's.
	 */
	private volatile String mVersionInfo;
	private volatile String mAppUrl;

	private void zLoginOnce(Context context) throws InterruptedException {
		// Reset before each login, so the wait below cannot be satisfied by the previous login's
		// result.
		mEnd = null;
		new zLogin(context).zLoginStart(new zLogin.zLoginEvent() {
			@Override
			public void zOnLoginEventEnd(boolean state) {
				mEnd = state;
			}

			@Override
			public void zOnLoginEventLowerVersion(String des, String url, boolean autoInstall) {
				mVersionInfo = des;
				mAppUrl = url;
			}
		});
		// The callbacks run on another thread. The wait is given the check that mEnd has been set.
		ZTestServer.zAwait("login end", () -> mEnd != null);
		// A login that ends with state false fails the test here.
		assertTrue("login failed", mEnd);
	}

	@Test
	public void aNewUserIsMadeAndLogsInAgainByTheStoredName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZTestServer.zStart();
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		zLoginOnce(context);
		String name = pref.getString("sKeyNetUserName", "");
		String ids = pref.getString("sKeyNetIds", "");
		// A new user's name is "user" followed by digits.
		assertTrue(name, name.matches("user\\d+"));
		assertTrue(ids.length() > 0);
		// zGetUserName must return the same name that is stored in the preferences.
		assertEquals(name, zLogin.zGetUserName(context));
		assertEquals("Version 7: quicker start and a new voice.", mVersionInfo);
		// The download link must end in the version-7 apk path.
		assertTrue(mAppUrl, mAppUrl.endsWith("/files/xreader-7.apk"));

		// The stored name is sent, so the server knows the same user again.
		zLoginOnce(context);
		assertEquals(name, pref.getString("sKeyNetUserName", ""));
		// The same ids show the server treated the second login as the same user.
		assertEquals(ids, pref.getString("sKeyNetIds", ""));
	}
}
