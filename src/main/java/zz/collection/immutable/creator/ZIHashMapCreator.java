/*
 * Supplies new ZIHashMap instances through ZCollectionCreator, forwarding a given capacity to its
 * constructor and otherwise using the no-argument constructor.
 */
package zz.collection.immutable.creator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.immutable.ZIHashMap;

public class ZIHashMapCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZIHashMap();
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return new ZIHashMap(capacity);
	}
	
}
