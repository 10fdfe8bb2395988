/*
 * Stand-in for the Sauron Software Base64 library (it.sauronsoftware.base64.Base64): encodes the
 * string's bytes in the given charset with java.util.Base64.
 */
package it.sauronsoftware.base64;

import java.nio.charset.Charset;

public class Base64
{
	public static String encode(String string, String charset)
	{
		return java.util.Base64.getEncoder().encodeToString(string.getBytes(Charset.forName(charset)));
	}
}
