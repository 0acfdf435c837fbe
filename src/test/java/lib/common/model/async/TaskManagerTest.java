/*
 * Tests TaskManager through a subclass that runs each dispatched Runnable on a new thread, so any
 * limit on concurrency comes from the manager itself. The tests cover three things: the capacity
 * limit, a CachedTask that loads once and is then served from an LRUCache, and whether a task that
 * throws stops later tasks in either value of the constructor's fixedThreads flag.
 */
package lib.common.model.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lib.common.model.cache.LRUCache;

import org.junit.Test;

public class TaskManagerTest
{
	private static class ThreadTaskManager extends TaskManager
	{
		ThreadTaskManager(int concurrentCapacity, boolean fixedThreads)
		{
			super(concurrentCapacity, fixedThreads);
		}

		@Override
		protected void execute(Runnable r)
		{
			new Thread(r).start();
		}
	}

	@Test
	public void dispatcherRunsEveryTaskButNoMoreAtOnceThanItsCapacity() throws Exception
	{
		// `running` counts the tasks currently inside their bodies. `most` keeps the highest value
		// `running` has reached.
		final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(6);
		TaskManager tm = new ThreadTaskManager(2, false);
		for (int i = 0; i < 6; i++)
			tm.enqueue(false, TaskManager.DuplicatePolicy.IGNORE, () -> {
				// If three tasks overlapped, `most` would become 3 and the test would fail. The 50
				// ms sleep makes overlap likely, so a capacity of 2 should actually be reached.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				running.decrementAndGet();
				done.countDown();
			});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(2, most.get());
		tm.exit();
	}

	@Test
	public void cachedTaskLoadsOnceThenServesItsCache() throws Exception
	{
		final TaskManager tm = new ThreadTaskManager(1, true);
		// Both Page instances share this cache of four entries under the key "page", so the second
		// run finds the value the first one stored.
		final LRUCache<String, String> cache = new LRUCache<String, String>(4);
		final List<String> seen = new ArrayList<String>();
		final CountDownLatch loaded = new CountDownLatch(1);
		class Page extends CachedTask<String, String>
		{
			Page()
			{
				super(cache, "page");
			}

			@Override
			protected boolean onStartLoading(boolean hasCache)
			{
				// The return value is true only when no cached copy exists. The second run, which
				// has one, is expected to report the cached data.
				return !hasCache;
			}

			@Override
			protected String generate()
			{
				return "fresh";
			}

			@Override
			protected void onDataLoaded(String data, boolean fromCache)
			{
				seen.add(data + (fromCache ? " from cache" : ""));
				loaded.countDown();
			}

			@Override
			protected void onError(String key, Exception e)
			{
			}

			@Override
			protected void execute(Runnable runnable)
			{
				tm.enqueue(false, TaskManager.DuplicatePolicy.DROP_NEW, runnable);
			}
		}
		new Page().run();
		// Waits for the first load, so the cache is filled before the second Page runs.
		assertTrue(loaded.await(5, TimeUnit.SECONDS));
		new Page().run();
		// There is no wait after the second run, so the cached result must be delivered during
		// `run()` itself.
		assertEquals("[fresh, fresh from cache]", seen.toString());
		tm.exit();
	}

	@Test
	public void aTaskThatThrowsLeavesTheNextTasksRunningInBothModes() throws Exception
	{
		// Each mode gets its own latch and its own manager.
		for (boolean fixedThreads : new boolean[] { true, false })
		{
			final CountDownLatch done = new CountDownLatch(2);
			TaskManager tm = new ThreadTaskManager(1, fixedThreads);
			// With a capacity of 1 and the throwing task queued first, the two later tasks can
			// only count down the latch if the manager keeps dispatching after the exception.
			tm.enqueue(false, TaskManager.DuplicatePolicy.IGNORE, () -> {
				throw new IllegalStateException("bad picture");
			});
			for (int i = 0; i < 2; i++)
				tm.enqueue(false, TaskManager.DuplicatePolicy.IGNORE, done::countDown);
			assertTrue("fixed threads: " + fixedThreads, done.await(5, TimeUnit.SECONDS));
			tm.exit();
		}
	}
}
