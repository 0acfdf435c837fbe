/*
 * Checks that LRUCache evicts the least recently read entry and stores nothing that
 * `checkBeforeCache` refuses.
 */
package lib.common.model.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest
{
	@Test
	public void evictsLeastRecentlyAccessed()
	{
		LRUCache<String, Integer> c = new LRUCache<String, Integer>(2);
		c.put("a", 1);
		c.put("b", 2);
		// Reading "a" makes "b" the least recently used entry, so adding "c" to a cache of
		// capacity 2 evicts "b".
		c.get("a");
		c.put("c", 3);
		assertNull(c.get("b"));
		assertEquals(Integer.valueOf(1), c.get("a"));
		assertEquals(Integer.valueOf(3), c.get("c"));
	}

	@Test
	public void entryRefusedByCheckBeforeCacheIsNotStored()
	{
		LRUCache<String, Integer> c = new LRUCache<String, Integer>(2)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean checkBeforeCache(String key, Integer value)
			{
				// Values of 10 or more are refused, so "big" is never stored while "small" is.
				return value < 10;
			}
		};
		c.put("big", 10);
		c.put("small", 1);
		assertNull(c.get("big"));
		assertEquals(Integer.valueOf(1), c.get("small"));
	}
}
