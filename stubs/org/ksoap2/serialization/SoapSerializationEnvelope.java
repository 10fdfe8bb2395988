/*
 * Stand-in for the ksoap2 library: org.ksoap2.serialization.SoapSerializationEnvelope. It writes
 * bodyOut (a SoapObject) as the Body's element with one child element per property, all in the
 * SoapObject's namespace, and keeps from the reply the text of the first child of the Body's
 * first element (the method's return value), which getResponse() hands back.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	public Object bodyOut;

	private Object mResponse;

	private final HashMap<Class<?>, MarshalBase64> mMarshals = new HashMap<Class<?>, MarshalBase64>();

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	void addMapping(Class<?> type, MarshalBase64 marshal)
	{
		mMarshals.put(type, marshal);
	}

	/**
	 * The text of the reply's return element, or null if the reply's element had no child.
	 */
	public Object getResponse()
	{
		return mResponse;
	}

	@Override
	public void write(XmlSerializer xs) throws IOException
	{
		final SoapObject so = (SoapObject) bodyOut;

		xs.setPrefix("v", ENV);
		xs.startTag(ENV, "Envelope");
		xs.startTag(ENV, "Body");
		xs.setPrefix("n0", so.mNamespace);
		xs.startTag(so.mNamespace, so.mName);
		for (int i = 0; i < so.mPropertyNames.size(); i++)
		{
			final Object value = so.mPropertyValues.get(i);
			xs.startTag(so.mNamespace, so.mPropertyNames.get(i));
			if (value != null)
			{
				final MarshalBase64 marshal = mMarshals.get(value.getClass());
				if (marshal != null)
					marshal.writeInstance(xs, value);
				else if (value instanceof byte[])
					throw new IOException("no marshal registered for byte[]");
				else
					xs.text(value.toString());
			}
			xs.endTag(so.mNamespace, so.mPropertyNames.get(i));
		}
		xs.endTag(so.mNamespace, so.mName);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
	}

	@Override
	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		mResponse = null;

		xp.nextTag();
		xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
		xp.nextTag();
		if ("Header".equals(xp.getName()))
		{
			skip(xp);
			xp.nextTag();
		}
		xp.require(XmlPullParser.START_TAG, ENV, "Body");

		if (xp.nextTag() != XmlPullParser.START_TAG)
			return;

		if (ENV.equals(xp.getNamespace()) && "Fault".equals(xp.getName()))
		{
			String code = null;
			String message = null;
			while (xp.nextTag() == XmlPullParser.START_TAG)
			{
				if ("faultcode".equals(xp.getName()))
					code = xp.nextText();
				else if ("faultstring".equals(xp.getName()))
					message = xp.nextText();
				else
					skip(xp);
			}
			throw new IOException("SOAP Fault " + code + ": " + message);
		}

		if (xp.nextTag() == XmlPullParser.START_TAG)
			mResponse = xp.nextText();
	}

	/**
	 * From a start tag, moves to its matching end tag.
	 */
	private static void skip(XmlPullParser xp) throws IOException, XmlPullParserException
	{
		final int depth = xp.getDepth();
		while (xp.next() != XmlPullParser.END_TAG || xp.getDepth() > depth)
		{
		}
	}
}
