package zz.collection.immutable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.immutable.creator.ZIHashMapCreator;
import zz.collection.immutable.creator.ZILinkedListCreator;

/**
 * Immutable map, traversed as its entries (which can't be set); map and flatMap give a
 * ZILinkedList.
 */
public class ZIHashMap<K, V> extends ZAbstractTraversable<Map.Entry<K, V>>
{
	private final HashMap<K, V> items;

	public ZIHashMap()
	{
		items = new HashMap<K, V>();
	}

	public ZIHashMap(int capacity)
	{
		items = new HashMap<K, V>(capacity);
	}

	/**
	 * Copies m, so later changes to m don't show here.
	 */
	public ZIHashMap(Map<? extends K, ? extends V> m)
	{
		items = new HashMap<K, V>(m);
	}

	/**
	 * ZSome of the value, which may be null, when the key is there; else ZNone.
	 */
	public ZOption<V> getOption(K key)
	{
		return items.containsKey(key) ? new ZSome<V>(items.get(key)) : new ZNone<V>();
	}

	public boolean containsKey(K key)
	{
		return items.containsKey(key);
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator()
	{
		return Collections.unmodifiableMap(items).entrySet().iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZIHashMapCreator();
	}

	@Override
	protected ZCollectionCreator zMapCreator()
	{
		return new ZILinkedListCreator();
	}

	@Override
	protected void zAdd(Map.Entry<K, V> e)
	{
		items.put(e.getKey(), e.getValue());
	}
}
