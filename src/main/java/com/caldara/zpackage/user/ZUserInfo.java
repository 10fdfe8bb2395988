package com.caldara.zpackage.user;

import java.io.Serializable;

/**
 * The user's information as ZMyUserInfo keeps it; it crosses the proxy by serialization.
 */
public class ZUserInfo implements Serializable {
	private static final long serialVersionUID = -2390544126745183607L;
}
