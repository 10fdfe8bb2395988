/*
 * Stand-in for the kobjects library bundled with ksoap2: org.kobjects.base64.Base64. decode()
 * skips line breaks and other characters outside the base64 alphabet, as XML text may carry them.
 */
package org.kobjects.base64;

public class Base64
{
	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
