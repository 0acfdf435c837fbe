/*
 * Checks how CacheDataManager answers `getData`. It tries memory first, then the local store,
 * whose text it deserializes through the hook. Otherwise, or when `bypassCache` is true, it calls
 * `onNoData`. The local store here is a map, and `bypass` can be switched during the test.
 */
package lib.common.model.communication;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.common.model.communication.interfaces.CacheDataHook;

import org.junit.Test;

public class CacheDataManagerTest
{
	@Test
	public void readsMemoryThenLocalCacheAndReportsNoData()
	{
		final Map<String, String> local = new HashMap<String, String>();
		final boolean[] bypass = {false};
		CacheDataManager cdm = new CacheDataManager()
		{
			@Override
			protected boolean bypassCache()
			{
				return bypass[0];
			}

			@Override
			protected String getLocalCache(String key)
			{
				return local.get(key);
			}

			@Override
			protected void saveToLocalCache(String key, Object data)
			{
				local.put(key, data.toString());
			}
		};
		final List<String> got = new ArrayList<String>();
		CacheDataHook hook = new CacheDataHook()
		{
			@Override
			public Object deserializeData(String data)
			{
				return "<" + data + ">";
			}

			@Override
			public void onDataLoaded(boolean inMemory, Object data)
			{
				got.add(inMemory + " " + data);
			}

			@Override
			public void onNoData()
			{
				got.add("none");
			}
		};
		// Puts "p1" in memory. The last assertion shows it is also written to the local store as
		// its `toString`.
		cdm.saveCache("posts", "p1");
		local.put("ads", "a1");
		local.put("empty", "");
		// The expected results, in order: "posts" comes from memory without deserializing; "ads"
		// comes first from local storage as "<a1>"; the second "ads" read comes from memory,
		// holding the deserialized value; an empty local string counts as no data.
		cdm.getData("posts", hook);
		cdm.getData("ads", hook);
		cdm.getData("ads", hook);
		cdm.getData("empty", hook);
		// With bypass on, even the "posts" value held in memory is ignored and `onNoData` is
		// called.
		bypass[0] = true;
		cdm.getData("posts", hook);
		assertEquals("[true p1, false <a1>, true <a1>, none, none]", got.toString());
		assertEquals("p1", local.get("posts"));
	}
}
