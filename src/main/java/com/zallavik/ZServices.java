/*
 * Remote query asking whether a node hosts a service of a given class.
 */
package com.zallavik;

public interface ZServices extends ZRemote {
	boolean zIsHave(Class<?> cls);
	
}
