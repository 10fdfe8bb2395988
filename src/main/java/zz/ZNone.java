package zz;

import java.util.NoSuchElementException;

/**
 * None.
 * The empty option: it holds no value, so get throws.
 * 
 * @see ZOption
 * @see ZSome
 */
public class ZNone<A> extends ZOption<A>
{
	@Override
	public boolean isEmpty()
	{
		return true;
	}

	@Override
	public A get()
	{
		throw new NoSuchElementException("ZNone.get");
	}

	@Override
	public String toString()
	{
		return ""+getClass().getSimpleName();
	}

	@Override
	public boolean equals(Object o)
	{
		// Any two ZNone are equal, whatever their type argument; subclasses never equal a ZNone.
		return this == o || (o != null && getClass() == o.getClass());
	}

	@Override
	public int hashCode()
	{
		return 0;
	}
}
