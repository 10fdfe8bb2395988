/*
 * Keeps one username in two stores, an object saved through zObject2 under the key "auth" and the
 * "zwebls.xml" preferences file, each paired with the ZEncoderHandler.encodeByMD5 value of that
 * name. Reads try preferences first, then the saved object, then zLogin, and a store counts only
 * when its check value still equals the encoding of its name. A name found only through zLogin is
 * written back into both stores, so later reads stop at preferences.
 */
package zz.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.login.zLogin;

import java.io.Serializable;

public class ZAuthUtils {
	
	/**
	 * Pairs a username with its encoded check value; this is the object written and read under the
	 * "auth" key.
	 */
	public static class ZAuthUser implements Serializable{
		private final String username ;
		private final String usernameCheck ;
		public ZAuthUser(String username , String usernameCheck){
			this.username = username ;
			this.usernameCheck = usernameCheck ;
		}
		
		
	}
	
	
	private static final String ZUSERNAME = "username" ;
	private static final String ZUSERNAMECHECK = "usernamecheck" ;
	/**
	 * Returns false only for a null context or username; otherwise writes the saved object first,
	 * then preferences, and returns true.
	 */
	public static boolean zSetUserName(Context context , String username){
		if (context ==null || username ==null) { 
			return false ;
		}
		zSetUserNameByMem(context,username);
		zSetUserNameBySharePreferences(context,username);
		return true ;
	}
	
	/**
	 * An empty string counts as absent at every step, so callers get either a non-empty name or
	 * null, never "".
	 */
	public static String zGetUserName(Context context){
		if (context ==null) { 
			return null;
		}
		String username = zGetUserNameBySharePreferences(context);
		if(username == null || username.length() == 0){
			username = zGetUserNameByMem(context);
			if(username == null || username.length() == 0){
				// fall back to the name stored by the old login module and migrate it
				username = zLogin.zGetUserName(context);
				if(username!=null && username.length()>0){
					// Copies the zLogin name into both stores, so the next call finds it in
					// preferences without reaching zLogin.
					zSetUserName(context, username);
				}else{
					username = null ;
				}
			}
		}
		return username ;
	}
	
	private static String zGetUserNameByMem(Context context){
		ZAuthUser user = (ZAuthUser) zObject2.zLoad(ZAuthUser.class, "auth");
		if(user == null){
			return null ;
		}
		String username = user.username ;
		String usernamecheck = user.usernameCheck ;
		if (username == null || usernamecheck == null) {
			return null ;
		}
		// If the name and check drift apart, for example one key changed without the other, this
		// returns null and the caller falls through to the next source.
		if(usernamecheck.equals(ZEncoderHandler.encodeByMD5(username))){
			return username ;
		}else{
			return null ;
		}
	}
	
	private static boolean zSetUserNameByMem(Context context , String username){
		String usernamecheck = ZEncoderHandler.encodeByMD5(username);
		// A null encoding saves nothing and reports false rather than storing a pair that could
		// never pass the read check.
		if(usernamecheck==null) return false ;
		return zObject2.zSave(new ZAuthUser(username,usernamecheck), "auth");
	}
	
	private static String zGetUserNameBySharePreferences(Context context){
		SharedPreferences prefs = context.getSharedPreferences("zwebls.xml", Context.MODE_PRIVATE) ;
		String username = prefs.getString(ZUSERNAME, null);
		String usernamecheck = prefs.getString(ZUSERNAMECHECK, null);
		if (username == null || usernamecheck == null) {
			return null ;
		}
		if(usernamecheck.equals(ZEncoderHandler.encodeByMD5(username))){
			return username ;
		}else{
			return null ;
		}
	}
	
	private static boolean zSetUserNameBySharePreferences(Context context,String username){
		String usernamecheck = ZEncoderHandler.encodeByMD5(username);
		if(usernamecheck==null) return false ;
		SharedPreferences prefs = context.getSharedPreferences("zwebls.xml", Context.MODE_PRIVATE) ;
		// Both keys go in one edit, so they are committed together; commit writes synchronously
		// before returning.
		prefs.edit().putString(ZUSERNAME, username).putString(ZUSERNAMECHECK, usernamecheck).commit();
		return true ;
	}

}
