package zz;

import java.io.Serializable;

/**
 * Wrapper for a single value.
 * Corresponds to what would be a case class with one 'val' field.
 */
public class ZCase1<A> implements Serializable, Cloneable
{
	public final A _1;
	
	public ZCase1(A _1)
	{
		this._1 = _1;
	}

	@Override
	public String toString()
	{
		return ""+getClass().getSimpleName()+"("+_1+")";
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {return true;}    
		// Requires the exact same class, so a subclass never equals a ZCase1 holding the same
		// value.
		if (o == null || getClass() != o.getClass()) {return false;}    
		
		ZCase1<?> single = (ZCase1) o;
		
		if(_1 != null ? !_1.equals(single._1) : single._1 != null) { return false;}    
		
		return true;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals; a null value hashes to 0.
		return _1 != null ? _1.hashCode() : 0;
	}
}
