/*
 * Plain JUnit tests, run without Robolectric, that pin down edge-case behaviour of the zz
 * collections. Each test builds its data inline and passes anonymous ZF or ZF2 functions as the
 * operations.
 */
package zz.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import zz.ZF;
import zz.ZF2;
import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.immutable.ZIHashMap;
import zz.collection.mutable.ZLinkedList;

/**
 * Rules of the zz collections that their callers rest on.
 */
public class ZCollectionRulesTest
{
	@Test
	public void nullArrayIsEmptyAndFindAndReduceGiveNone()
	{
		// The cast picks the array constructor; a null array must act as empty, so find and
		// reduceOption give ZNone even with a predicate that accepts everything.
		ZArray<String> a = new ZArray<String>((String[]) null);
		assertTrue(a.isEmpty());
		assertEquals(new ZNone<String>(), a.find(new ZF<String, Boolean>() {
			public Boolean f(String s) { return true; }
		}));
		assertEquals(new ZNone<String>(), a.reduceOption(new ZF2<String, String, String>() {
			public String f(String x, String y) { return x + y; }
		}));
	}

	@Test
	public void anOptionMappedToNullContainsOnlyNull()
	{
		// Mapping a ZSome to null yields an option holding null, not an empty one, so
		// contains(null) is true.
		ZOption<String> o = new ZSome<String>("a").map(new ZF<String, String>() {
			public String f(String s) { return null; }
		});
		assertFalse(o.contains("a"));
		assertTrue(o.contains(null));
	}

	@Test
	public void flatMapJoinsArraysAndLinkedListsInOrder()
	{
		ZArray<String> r = new ZArray<String>(new String[]{"a", "bc"}).flatMap(String.class, new ZF<String, Object>() {
			public Object f(String s)
			{
				// One-letter strings return a plain array, longer ones a ZLinkedList; flatMap
				// takes both in order, so "a" gives a,a and "bc" gives b,c.
				if(s.length() == 1) return new String[]{s, s};
				return new ZLinkedList<String>().adQ("b").adQ("c");
			}
		});
		assertEquals("a,a,b,c", r.mkString(","));
	}

	@Test
	public void linkedListChainEndsInArrayWithMin()
	{
		// Traced: 5,-1,3,2 times ten is 50,-10,30,20; keeping positives leaves 50,30,20, whose min
		// is 20.
		ZArray<Integer> r = new ZLinkedList<Integer>().adsQ(new Integer[]{5, -1, 3, 2}).map(new ZF<Integer, Integer>() {
			public Integer f(Integer i) { return i * 10; }
		}).filter(new ZF<Integer, Boolean>() {
			public Boolean f(Integer i) { return i > 0; }
		}).toArray();
		assertEquals("<50|30|20>", r.mkString("<", "|", ">"));
		assertEquals(Integer.valueOf(20), r.min());
	}

	@Test
	public void appendGivesNewArrayAndDistinctKeepsFirst()
	{
		ZArray<String> a = new ZArray<String>(new String[]{"x", "y", "x"});
		// Each _a gives a new array, so a keeps its three items; distinct keeps first occurrences,
		// turning x,y,x,z,y into x,y,z.
		ZArray<String> b = a._a("z")._a("y").distinct();
		assertEquals("x y z", b.mkString(" "));
		assertEquals(3, a.length());
	}

	@Test
	public void mapFiltersStayMapsAndMapToStrings()
	{
		Map<String, Integer> m = new HashMap<String, Integer>();
		m.put("a", 1);
		m.put("b", 2);
		// The cast expects filterNot on a ZIHashMap to return a ZIHashMap; dropping value 1 leaves
		// only b.
		ZIHashMap<String, Integer> kept = (ZIHashMap<String, Integer>) new ZIHashMap<String, Integer>(m)
				.filterNot(new ZF<Map.Entry<String, Integer>, Boolean>() {
					public Boolean f(Map.Entry<String, Integer> e) { return e.getValue() == 1; }
				});
		assertEquals("[b->2]", kept.map(new ZF<Map.Entry<String, Integer>, Object>() {
			public Object f(Map.Entry<String, Integer> e) { return e.getKey() + "->" + e.getValue(); }
		}).mkString("[", ",", "]"));
		assertTrue(kept.getOption("a").isEmpty());
	}

	@Test
	public void arraySurvivesSerialization() throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oo = new ObjectOutputStream(bo);
		oo.writeObject(new ZArray<String>(new String[]{"p", "q"}));
		oo.close();
		@SuppressWarnings("unchecked")
		ZArray<String> r = (ZArray<String>) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
		assertEquals("p,q", r.mkString(","));
	}
}
