/*
 * Stand-in for the ksoap2 library: org.ksoap2.SoapEnvelope, the SOAP envelope that
 * HttpTransportSE writes into the request and reads back from the reply. Only SOAP 1.1 is used.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope
{
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	protected final int version;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	/**
	 * Writes the whole Envelope element of the request.
	 */
	public abstract void write(XmlSerializer xs) throws IOException;

	/**
	 * Reads the whole Envelope element of the reply; a SOAP Fault becomes an IOException.
	 */
	public abstract void parse(XmlPullParser xp) throws IOException, XmlPullParserException;
}
