/*
 * Task that reports cached data first, then lets the subclass decide whether to regenerate it. run
 * reports any cached value, asks onStartLoading, and hands an inner loader to execute. The loader
 * calls generate, stores non-null results in the LRU cache, and reports either the data or the
 * error.
 */
package lib.common.model.async;

import lib.common.model.cache.LRUCache;
import lib.common.util.ConsoleUtil;

/**
 *
 * 有缓存的任务
 * @param <K> 任务唯一标识
 * @param <D> 任务存储数据格式
 */
public abstract class CachedTask <K, D> implements Runnable{

    private LRUCache<K, D> cache;
    private K key;

    public CachedTask(LRUCache<K, D> cache, K key) {
        this.cache = cache;
        this.key = key;

    }
	@Override
	public void run() {
		boolean hasCache = false;

		if (cache != null) {
			D data = cache.get(key);
			if (data != null) {
				hasCache = true;
				onDataLoaded(data, true);
			}
		}

		// onStartLoading is told whether cached data was already delivered; returning false skips
		// generation, so a cache hit can end here.
		if (onStartLoading(hasCache)) {
			execute(new AsyncLoadTask());
		}
	}

	public K getKey() {
		return key;
	}

	private class AsyncLoadTask implements Runnable {
		@Override
		public void run() {
			try {
				D data = generate();
				// A null result is neither cached nor sent to onDataLoaded; it only goes to
				// ConsoleUtil.error.
				if (data != null) {
					if (cache != null) {
						cache.put(key, data);
					}
					onDataLoaded(data, false);
				} else {
					ConsoleUtil.error(getClass(), "generated data is null");
				}
			} catch (Exception e) {
				// Exceptions from generate, from the cache put or from onDataLoaded all reach
				// onError with the key.
				onError(key, e);
			}
		}

		@Override
		public String toString() {
			return key.toString();
		}

	}

	@Override
	public String toString() {
		return key.toString();
	}

	protected abstract boolean onStartLoading(boolean hasCache);

	protected abstract D generate() throws Exception;

	protected abstract void onDataLoaded(D data, boolean fromCache);

	protected abstract void onError(K key, Exception e);

	protected abstract void execute(Runnable runnable);

}
