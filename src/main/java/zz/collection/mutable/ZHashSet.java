/*
 * Holds distinct elements and allows change through its iterator, which is the HashSet's own, so
 * its remove deletes from this set, unlike the unmodifiable view the immutable set hands out.
 */
package zz.collection.mutable;

import java.util.HashSet;
import java.util.Iterator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.creator.ZHashSetCreator;

/**
 * Mutable set over a HashSet; iteration order is the HashSet's.
 */
public class ZHashSet<A> extends ZAbstractTraversable<A>
{
	private final HashSet<A> items;

	public ZHashSet()
	{
		items = new HashSet<A>();
	}

	public ZHashSet(int capacity)
	{
		items = new HashSet<A>(capacity);
	}

	@Override
	public Iterator<A> iterator()
	{
		return items.iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZHashSetCreator();
	}

	@Override
	protected void zAdd(A a)
	{
		// A duplicate is dropped, and adding while an iterator walks makes that iterator's next
		// step throw ConcurrentModificationException.
		items.add(a);
	}
}
