/*
 * Lets subclasses test their runtime class and cast themselves to a given class.
 */
package zz;

import java.io.Serializable;

/**
 * Base class with no data.
 */
public class ZAny implements Serializable
{
	public <T> T asInstance(Class<T> tClass)
	{
		// Unchecked cast: a wrong class fails later, where the caller uses the result.
		return tClass == null ? null : (T) this;
	}

	public <T> boolean  isInstance(Class<T> tClass)
	{
		return tClass != null && tClass.isAssignableFrom(getClass());
	}

}
