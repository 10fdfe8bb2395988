/*
 * Supplies new ZIHashSet instances through ZCollectionCreator, passing a given capacity straight
 * to the ZIHashSet constructor and otherwise calling its no-argument constructor.
 */
package zz.collection.immutable.creator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.immutable.ZIHashSet;

/**
 * ZIHashSet Creator
 *
 */
public class ZIHashSetCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZIHashSet();
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return new ZIHashSet(capacity);
	}
	
}
