/*
 * Keeps elements in arrival order, duplicates and nulls included, and allows change through its
 * iterator, which is the LinkedList's own, so its remove deletes from this list.
 */
package zz.collection.mutable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import zz.ZF;
import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.creator.ZLinkedListCreator;

/**
 * Mutable list: adQ and adsQ add at the end, in place, and return this list for chaining.
 */
public class ZLinkedList<A> extends ZAbstractTraversable<A>
{
	private final LinkedList<A> items;

	public ZLinkedList()
	{
		items = new LinkedList<A>();
	}

	public ZLinkedList(Collection<? extends A> c)
	{
		// Copies c's elements in c's iteration order; later changes to c don't show here.
		items = new LinkedList<A>(c);
	}

	public ZLinkedList<A> adQ(A a)
	{
		items.add(a);
		return this;
	}

	public ZLinkedList<A> adsQ(A[] as)
	{
		// A null array makes Arrays.asList throw NullPointerException; an empty one adds nothing.
		items.addAll(Arrays.asList(as));
		return this;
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
		return new ZLinkedListCreator();
	}

	@Override
	protected void zAdd(A a)
	{
		items.add(a);
	}

	@Override
	public <B> ZLinkedList<B> flatMap(Class<B> cls, ZF<A, ?> f)
	{
		return (ZLinkedList<B>) super.flatMap(cls, f);
	}
}
