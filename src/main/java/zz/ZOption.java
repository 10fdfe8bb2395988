package zz;

import java.io.Serializable;

/**
 * A port of the scala Option class.
 */
public abstract class ZOption<A> extends ZAny implements Serializable
{
	public boolean isDefined()
	{
		return !isEmpty();
	}

	public abstract boolean isEmpty();

	/**
	 * Get the value.
	 */
	public abstract A get();

	/**
	 * Get value or return the default.
	 */
	public final A getOrElse(A ifEmpty)
	{
		// ifEmpty is evaluated by the caller even when a value is present.
		return !isEmpty() ? get() : ifEmpty;
	}

	/**
	 * If optional value is empty return null
	 */
	public final A orNull()
	{
		return getOrElse(null);
	}

	public final <B> ZOption<B> map(ZF<A, B> f)
	{
		// The result is always wrapped in ZSome, so a null from f gives a defined option holding
		// null.
		return isEmpty() ? new ZNone<B>() : new ZSome<B>(f.f(get()));
	}
		
	public final <B> B fold(B ifEmpty, ZF<A, B> f)
	{
		return !isEmpty() ? f.f(get()) : ifEmpty;
	}
		
	public final <B> ZOption<B> flatMap(ZF<A, ZOption<B>> f)
	{
		return isEmpty() ? new ZNone<B>() : f.f(get());
	}

	/**
	 * Returns this Option if it is empty or applying the predicate to the option's value returns True .
	 * Otherwise, return None .
	 */
	public final ZOption<A> filter(ZF<A, Boolean> p)
	{
		// p's Boolean is unboxed, so a null result throws NullPointerException.
		return !isEmpty() && !p.f(get()) ? new ZNone<A>() : this;
	}

	/**
	 * Returns this option if it is empty or applying the predicate to the option's value returns False .
	 * Otherwise, return None .
	  */
	public final ZOption<A> filterNot(ZF<A, Boolean> p)
	{
		return !isEmpty() && p.f(get()) ? new ZNone<A>() : this;
	}

	public final boolean nonEmpty()
	{
		return isDefined();
	}

		
	/**
	 * Tests whether the option is nonempty and its value equals elem.
	 */
	public final <A1 extends A>  boolean contains(A1 elem)
	{
		// A ZSome holding null contains only null.
		return !isEmpty() && (get() == null ? elem == null : get().equals(elem));

	}


	public final <A1 extends A> boolean exists(ZF<A, Boolean> p)
	{
		return  !isEmpty() && p.f(get());
	}

	public final boolean forall(ZF<A, Boolean> p)
	{
		return isEmpty() || p.f(get());
	}

	
	/**
	 * f returns Void, so it must return null; its result is discarded.
	 */
	public final void foreach(ZF<A, Void> f)
	{
		if(!isEmpty()) f.f(get());
	}


}
