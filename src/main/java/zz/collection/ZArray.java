package zz.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import zz.ZF;
import zz.collection.factory.ZArrayCreator;
import zz.collection.factory.ZCollectionCreator;

/**
 * Array with a fixed content: _a and distinct give new arrays and leave this one as it is.
 */
public class ZArray<A> extends ZAbstractTraversable<A>
{
	private final ArrayList<A> items;

	/**
	 * Copies the array; null gives an empty ZArray.
	 */
	public ZArray(A[] items)
	{
		this.items = items == null ? new ArrayList<A>(0) : new ArrayList<A>(Arrays.asList(items));
	}

	/**
	 * length nulls, as new A[length] would hold.
	 */
	public ZArray(int length)
	{
		this(length, false);
	}

	/**
	 * With isCapacity, n only reserves room and the array starts empty; else it holds n nulls.
	 */
	public ZArray(int n, boolean isCapacity)
	{
		items = new ArrayList<A>(n);
		if(!isCapacity) items.addAll(Collections.<A>nCopies(n, null));
	}

	@Override
	public Iterator<A> iterator()
	{
		return Collections.unmodifiableList(items).iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}

	public int length()
	{
		return items.size();
	}

	public A get(int index)
	{
		return items.get(index);
	}

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZArrayCreator();
	}

	@Override
	protected void zAdd(A a)
	{
		items.add(a);
	}

	@Override
	public ZArray<A> filter(ZF<A, Boolean> p)
	{
		return (ZArray<A>) super.filter(p);
	}

	@Override
	public <B> ZArray<B> map(ZF<A, B> f)
	{
		return (ZArray<B>) super.map(f);
	}

	@Override
	public <B> ZArray<B> flatMap(Class<B> cls, ZF<A, ?> f)
	{
		return (ZArray<B>) super.flatMap(cls, f);
	}

	/**
	 * A new array: this one's elements, then a.
	 */
	public ZArray<A> _a(A a)
	{
		ZArray<A> r = new ZArray<A>(size() + 1, true);
		r.items.addAll(items);
		r.items.add(a);
		return r;
	}

	/**
	 * A new array without repeats: the first of equal elements stays, in order.
	 */
	public ZArray<A> distinct()
	{
		ZArray<A> r = new ZArray<A>(size(), true);
		r.items.addAll(new LinkedHashSet<A>(items));
		return r;
	}

	/**
	 * As Collection.toArray(T[]): a is filled when it is large enough, else a new array is made.
	 */
	public <T> T[] toArray(T[] a)
	{
		return items.toArray(a);
	}
}
