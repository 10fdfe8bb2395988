/*
 * Supplies new ZLinkedList instances through ZCollectionCreator; the capacity argument is ignored,
 * so both methods build the same no-argument list.
 */
package zz.collection.mutable.creator;

import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.ZLinkedList;

public class ZLinkedListCreator implements ZCollectionCreator{

	@Override
	public ZAbstractTraversable create() {
		return new ZLinkedList();
	}

	@Override
	public ZAbstractTraversable create(int capacity) {
		return create();
	}
	
}
