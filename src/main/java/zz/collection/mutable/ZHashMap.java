package zz.collection.mutable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.ZAbstractTraversable;
import zz.collection.factory.ZCollectionCreator;
import zz.collection.mutable.creator.ZHashMapCreator;
import zz.collection.mutable.creator.ZLinkedListCreator;

/**
 * Mutable map over a HashMap, traversed as its entries; map and flatMap give a ZLinkedList.
 */
public class ZHashMap<K, V> extends ZAbstractTraversable<Map.Entry<K, V>>
{
	private final HashMap<K, V> items;

	public ZHashMap()
	{
		items = new HashMap<K, V>();
	}

	public ZHashMap(int capacity)
	{
		items = new HashMap<K, V>(capacity);
	}

	/**
	 * Puts the pair, in place, replacing an older value of the key; returns this map.
	 */
	public ZHashMap<K, V> adQ(K key, V value)
	{
		items.put(key, value);
		return this;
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

	/**
	 * Takes the key's pair out, in place; returns this map.
	 */
	public ZHashMap<K, V> remove(K key)
	{
		items.remove(key);
		return this;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator()
	{
		return items.entrySet().iterator();
	}

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	protected ZCollectionCreator zCreator()
	{
		return new ZHashMapCreator();
	}

	@Override
	protected ZCollectionCreator zMapCreator()
	{
		return new ZLinkedListCreator();
	}

	@Override
	protected void zAdd(Map.Entry<K, V> e)
	{
		items.put(e.getKey(), e.getValue());
	}
}
