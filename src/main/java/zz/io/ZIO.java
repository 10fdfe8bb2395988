package zz.io;

import android.content.Context;

/**
 * user host interface registry.
 *
 */
public class ZIO {

	/**
	 * interface internal user's info
	 *
	 */
	public interface ZUserHost {
		/**
		 * get user name
		 * 
		 * @return user's username
		 */
		String getUserName(Context ctx);

		/**
		 * get user label
		 * 
		 * @return user's label
		 */
		String getLabel(Context ctx);
	}

	/**
	 * Null until zSetUserHost is called; ZUserUtils then returns null for name and label.
	 */
	static ZUserHost userHost = null;

	/**
	 * register a user host
	 */
	public static void zSetUserHost(ZUserHost userHost) {
	    ZIO.userHost = userHost;
	}
}
