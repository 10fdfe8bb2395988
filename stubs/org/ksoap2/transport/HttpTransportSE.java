/*
 * Stand-in for the ksoap2 library: org.ksoap2.transport.HttpTransportSE. call() POSTs the
 * envelope as SOAP 1.1 (text/xml, SOAPAction header) over HttpURLConnection, directly or through
 * the given proxy, and lets the envelope read the reply. An HTTP error becomes an IOException
 * (after a SOAP Fault in its body, if any, has been reported the same way).
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE
{
	private static final int TIMEOUT_MS = 20 * 1000;

	private final Proxy mProxy;
	private final String mUrl;

	public HttpTransportSE(String url)
	{
		this(null, url);
	}

	public HttpTransportSE(Proxy proxy, String url)
	{
		mProxy = proxy;
		mUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		final XmlSerializer xs = factory.newSerializer();
		xs.setOutput(request, "UTF-8");
		xs.startDocument("UTF-8", null);
		envelope.write(xs);
		xs.endDocument();
		final byte[] body = request.toByteArray();

		final URL url = new URL(mUrl);
		final HttpURLConnection conn = (HttpURLConnection) (mProxy == null ? url.openConnection() : url.openConnection(mProxy));
		try
		{
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			conn.setFixedLengthStreamingMode(body.length);

			final OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			final int code = conn.getResponseCode();
			final InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			try
			{
				final XmlPullParser xp = factory.newPullParser();
				xp.setInput(is, null);
				envelope.parse(xp);
			}
			catch (XmlPullParserException e)
			{
				if (code < 400)
					throw e;
			}
			finally
			{
				is.close();
			}
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
		}
		finally
		{
			conn.disconnect();
		}
	}
}
