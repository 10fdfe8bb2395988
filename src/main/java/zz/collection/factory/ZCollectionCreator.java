/*
 * Factory for new ZAbstractTraversable instances, with or without a capacity; implementations are
 * Serializable.
 */
package zz.collection.factory;

import java.io.Serializable;

import zz.collection.ZAbstractTraversable;

public interface ZCollectionCreator extends Serializable{

	public ZAbstractTraversable create();
	
	public ZAbstractTraversable create(int capacity);
	
}
