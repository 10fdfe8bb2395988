/*
 * Makes ZArray instances for ZCollectionCreator callers: no-argument creation uses capacity 0,
 * sized creation passes the capacity plus true.
 */
package zz.collection.factory;

import zz.collection.ZAbstractTraversable;
import zz.collection.ZArray;

public class ZArrayCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZArray(0);
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return new ZArray(capacity,true);
	}
	
}
