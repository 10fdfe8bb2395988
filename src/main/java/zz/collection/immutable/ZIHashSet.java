/*
 * Holds distinct elements for reading only: the iterator comes from an unmodifiable view, so its
 * remove throws, and elements enter only through the protected zAdd hook.
 */
package zz.collection.immutable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.immutable.creator.ZIHashSetCreator;

/**
 * Immutable set over a HashSet; iteration order is the HashSet's.
 */
public class ZIHashSet<A> extends ZAbstractTraversable<A>
{
	private final HashSet<A> items;

	public ZIHashSet()
	{
		items = new HashSet<A>();
	}

	public ZIHashSet(int capacity)
	{
		items = new HashSet<A>(capacity);
	}

	@Override
	public Iterator<A> iterator()
	{
		return Collections.unmodifiableSet(items).iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZIHashSetCreator();
	}

	@Override
	protected void zAdd(A a)
	{
		// An element equal to one already held, by equals and hashCode, is dropped, so size counts
		// distinct elements.
		items.add(a);
	}
}
