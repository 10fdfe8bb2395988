package zz.collection;

import java.util.Arrays;
import java.util.Iterator;

import zz.ZAny;
import zz.ZF;
import zz.ZF2;
import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.factory.ZCollectionCreator;

/**
 * Common base of the zz collections, after scala's Traversable. Every operation runs at once over
 * iterator(); filter, map and flatMap leave the receiver as it is and fill a new collection that
 * the receiver's creator makes.
 */
public abstract class ZAbstractTraversable<A> extends ZAny implements Iterable<A>
{
	public abstract int size();

	/**
	 * Makes the empty collection, of this one's kind, that filter fills.
	 */
	protected abstract ZCollectionCreator zCreator();

	/**
	 * Adds one element to a collection being built; immutable kinds use it only before the new
	 * collection is handed out.
	 */
	protected abstract void zAdd(A a);

	/**
	 * Makes the empty collection that map and flatMap fill. Maps give another kind, as their
	 * results need not be entries.
	 */
	protected ZCollectionCreator zMapCreator()
	{
		return zCreator();
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	public boolean nonEmpty()
	{
		return !isEmpty();
	}

	/**
	 * The first element, in iteration order, for which p holds.
	 */
	public ZOption<A> find(ZF<A, Boolean> p)
	{
		for(A a : this)
		{
			if(p.f(a)) return new ZSome<A>(a);
		}
		return new ZNone<A>();
	}

	/**
	 * Combines the elements from the first on: f(f(e0, e1), e2)...; ZNone when empty.
	 */
	public ZOption<A> reduceOption(ZF2<A, A, A> f)
	{
		Iterator<A> it = iterator();
		if(!it.hasNext()) return new ZNone<A>();
		A r = it.next();
		while(it.hasNext())
		{
			r = f.f(r, it.next());
		}
		return new ZSome<A>(r);
	}

	/**
	 * The least element by its natural order; the first of equal ones. Throws
	 * NoSuchElementException when empty.
	 */
	@SuppressWarnings("unchecked")
	public A min()
	{
		return reduceOption(new ZF2<A, A, A>() {
			@Override
			public A f(A x, A y)
			{
				return ((Comparable<A>) x).compareTo(y) <= 0 ? x : y;
			}
		}).get();
	}

	public ZAbstractTraversable<A> filter(ZF<A, Boolean> p)
	{
		return zFilter(p, true);
	}

	public ZAbstractTraversable<A> filterNot(ZF<A, Boolean> p)
	{
		return zFilter(p, false);
	}

	@SuppressWarnings("unchecked")
	private ZAbstractTraversable<A> zFilter(ZF<A, Boolean> p, boolean keep)
	{
		ZAbstractTraversable<A> r = zCreator().create(size());
		for(A a : this)
		{
			if(p.f(a) == keep) r.zAdd(a);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public <B> ZAbstractTraversable<B> map(ZF<A, B> f)
	{
		ZAbstractTraversable<B> r = zMapCreator().create(size());
		for(A a : this)
		{
			r.zAdd(f.f(a));
		}
		return r;
	}

	/**
	 * f returns, for each element, an array or an Iterable (such as a ZLinkedList) whose items are
	 * all added in order; each item must be a cls (else ClassCastException).
	 */
	@SuppressWarnings("unchecked")
	public <B> ZAbstractTraversable<B> flatMap(Class<B> cls, ZF<A, ?> f)
	{
		ZAbstractTraversable<B> r = zMapCreator().create();
		for(A a : this)
		{
			final Object bs = f.f(a);
			final Iterable<?> items = bs instanceof Object[] ? Arrays.asList((Object[]) bs) : (Iterable<?>) bs;
			for(Object b : items)
			{
				r.zAdd(cls.cast(b));
			}
		}
		return r;
	}

	/**
	 * f returns Void, so it must return null; its result is discarded.
	 */
	public void foreach(ZF<A, Void> f)
	{
		for(A a : this)
		{
			f.f(a);
		}
	}

	public String mkString(String sep)
	{
		return mkString("", sep, "");
	}

	public String mkString(String start, String sep, String end)
	{
		final StringBuilder sb = new StringBuilder(start);
		String s = "";
		for(A a : this)
		{
			sb.append(s).append(a);
			s = sep;
		}
		return sb.append(end).toString();
	}

	/**
	 * The elements, in iteration order, as a new ZArray.
	 */
	public ZArray<A> toArray()
	{
		ZArray<A> r = new ZArray<A>(size(), true);
		for(A a : this)
		{
			r.zAdd(a);
		}
		return r;
	}
}
