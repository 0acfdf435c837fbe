package lib.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most capacity entries, evicting the least recently accessed. get and put are
 * synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private int capacity;

	public LRUCache(int capacity)
	{
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	public synchronized V get(Object key)
	{
		return super.get(key);
	}

	/**
	 * Stores nothing when checkBeforeCache refuses the entry.
	 */
	@Override
	public synchronized V put(K key, V value)
	{
		return checkBeforeCache(key, value) ? super.put(key, value) : null;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > capacity;
	}

	protected boolean checkBeforeCache(K key, V value)
	{
		return true;
	}
}
