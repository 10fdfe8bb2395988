/*
 * Stand-in for the ksoap2 library: org.ksoap2.serialization.SoapObject, the element of a SOAP
 * call (namespace and method name) with its parameters in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject
{
	final String mNamespace;
	final String mName;
	final ArrayList<String> mPropertyNames = new ArrayList<String>();
	final ArrayList<Object> mPropertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		mNamespace = namespace;
		mName = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		mPropertyNames.add(name);
		mPropertyValues.add(value);
		return this;
	}
}
