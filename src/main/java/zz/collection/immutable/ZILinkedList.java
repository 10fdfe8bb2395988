/*
 * Keeps elements in the order zAdd receives them, duplicates and nulls included, and lets callers
 * only read them: the iterator walks an unmodifiable view, so its remove throws.
 */
package zz.collection.immutable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.immutable.creator.ZILinkedListCreator;

/**
 * Immutable list; filled only while filter, map or flatMap build it.
 */
public class ZILinkedList<A> extends ZAbstractTraversable<A>
{
	private final LinkedList<A> items = new LinkedList<A>();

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

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZILinkedListCreator();
	}

	@Override
	protected void zAdd(A a)
	{
		// Appending to a LinkedList never rejects an element, so size grows by one for each call.
		items.add(a);
	}
}
