/*
 * Android logging helpers that write under the fixed tag "zlog" and put the caller's class,
 * method, file and line before each message.
 */
package com.dravono;

public class ZLog {
	private final static String tag = "zlog";
	private static String zGetTag(){
		StackTraceElement stack[] =  new Throwable().getStackTrace();
		// Frame 0 is zGetTag and frame 1 is the public log method, so frame 2 is the code that
		// called debug, info, error or warn.
		return (stack != null && stack.length > 2 && stack[2] != null) ? "at " + stack[2].getClassName() + '.' + stack[2].getMethodName() 
			+ '(' + stack[2].getFileName() + ':' + stack[2].getLineNumber() + ")\n" : "unkown";
	}
	public static void debug(Object msg){
		android.util.Log.d(tag, zGetTag() + msg);
	}
	public static void info(Object msg){
		android.util.Log.i(tag, zGetTag() + msg);
	}
	public static void error(Object msg){
		android.util.Log.e(tag, zGetTag() + msg);
	}
	public static void warn(Object msg){
		android.util.Log.w(tag, zGetTag() + msg);
	}
}
