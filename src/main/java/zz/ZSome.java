package zz;

/**
 * Some.
 * This class is used to represent values within an option.
 * The value itself is the parameter of the constructor x
 * 
 * @see ZOption
 * @see ZCase1
 */
public class ZSome<A> extends ZOption<A>
{
	private final A x;

	public ZSome(A x)
	{
		// Null is accepted, so orNull cannot tell a ZSome(null) from an empty option.
		this.x = x;
	}

    @Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public A get()
	{
		return x;
	}

	@Override
	public String toString()
	{
		return ""+getClass().getSimpleName()+"("+x+")";
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {return true;}
		// Requires the exact same class, so subclasses of ZSome never compare equal to it.
		if (o == null || getClass() != o.getClass()) {return false;}
		ZSome<?> some = (ZSome<?>) o;
		if (x != null ? !x.equals(some.x) : some.x != null) {return false;}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals; a null value hashes to 0.
		return x != null ? x.hashCode() : 0;
	}
}
