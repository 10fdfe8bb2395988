/*
 * Stand-in for the ksoap2 library: org.ksoap2.serialization.MarshalBase64. Registered on an
 * envelope, it lets byte[] parameters be written as base64 text.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class MarshalBase64
{
	public void register(SoapSerializationEnvelope envelope)
	{
		envelope.addMapping(byte[].class, this);
	}

	void writeInstance(XmlSerializer xs, Object value) throws IOException
	{
		xs.text(java.util.Base64.getEncoder().encodeToString((byte[]) value));
	}
}
