/*
 * Supplies new ZHashMap instances through ZCollectionCreator, forwarding a given capacity to its
 * constructor and otherwise using the no-argument constructor.
 */
package zz.collection.mutable.creator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.ZHashMap;

public class ZHashMapCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZHashMap();
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return new ZHashMap(capacity);
	}
	
}
