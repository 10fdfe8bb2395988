package zz;

import java.io.Serializable;

/**
 * Wrapper for a pair of values.
 * Corresponds to what would be a case class with two 'val' fields.
 */
public class ZCase2<A, B> implements Serializable, Cloneable
{
	public final A _1;
	public final B _2;
	
	public ZCase2(A _1, B _2)
	{
		this._1 = _1;
		this._2 = _2;
	}

	@Override
	public String toString()
	{
		return ""+getClass().getSimpleName()+"("+_1+","+_2+")";
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {return true;}    
		// Requires the exact same class, as ZCase1 does.
		if (o == null || getClass() != o.getClass()) {return false;}    
		
		ZCase2<?, ?> pair = (ZCase2) o;
		
		if(_1 != null ? !_1.equals(pair._1) : pair._1 != null) { return false;}    
		if(_2 != null ? !_2.equals(pair._2) : pair._2 != null) { return false;}    
		
		return true;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals; a null value hashes to 0.
		return 31 * (_1 != null ? _1.hashCode() : 0) + (_2 != null ? _2.hashCode() : 0);
	}
}
