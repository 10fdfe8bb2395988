/*
 * Supplies new ZHashSet instances through ZCollectionCreator, passing a given capacity straight to
 * the ZHashSet constructor and otherwise calling its no-argument constructor.
 */
package zz.collection.mutable.creator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.ZHashSet;

/**
 * ZHashSet Creator
 *
 */
public class ZHashSetCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZHashSet();
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return new ZHashSet(capacity);
	}
	
}
