package com.dravono;

public class ZLog {
	private final static String tag = "zlog";
	private static String zGetTag(){
		StackTraceElement se[] =  new Throwable().getStackTrace();
		return (se != null && se.length > 2 && se[2] != null) ? "at " + se[2].getClassName() + '.' + se[2].getMethodName() 
			+ '(' + se[2].getFileName() + ':' + se[2].getLineNumber() + ")\n" : "unkown";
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
