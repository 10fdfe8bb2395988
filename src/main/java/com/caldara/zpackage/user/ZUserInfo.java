package com.caldara.zpackage.user;

import java.io.Serializable;

/**
 * The user's information as ZMyUserInfo keeps it; it crosses the proxy by serialization.
 */
public class ZUserInfo implements Serializable {
	private static final long serialVersionUID = -2390544126745183607L;

	/** The user name the login answer gave, "" before any login. */
	public final String mUserName;
	/** The ids the last login answer gave, "" when it failed or has not come yet. */
	public final String mIds;

	ZUserInfo(String userName, String ids)
	{
		mUserName = userName;
		mIds = ids;
	}
}
