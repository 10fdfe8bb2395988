/*
 * Reads the user name and label from the host registered through ZIO.zSetUserHost, returning null
 * when no host is registered.
 */
package zz.io;

import android.content.Context;

/**
 * 用户信息辅助类
 *
 */
public class ZUserUtils {

	public static String username(Context ctx) {
		final ZIO.ZUserHost host = ZIO.userHost;
		return host == null ? null : host.getUserName(ctx);
	}

	public static String label(Context ctx) {
		final ZIO.ZUserHost host = ZIO.userHost;
		return host == null ? null : host.getLabel(ctx);
	}
}
