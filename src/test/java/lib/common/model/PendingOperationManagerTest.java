/*
 * PendingOperationManager keeps operations keyed by a trigger object. Creating an operation is
 * enough to register it, and `notify(trigger, data)` runs each pending operation for that trigger
 * once, passing it the data. The tests check one-time running and cancel, and that no operation is
 * lost or run twice when creation and notification happen on several threads.
 */
package lib.common.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PendingOperationManagerTest
{
	@Test
	public void operationsRunOnceOnTheirTriggersNotify()
	{
		final List<String> ran = new ArrayList<String>();
		PendingOperationManager<String> pom = new PendingOperationManager<String>();
		class Op extends PendingOperationManager<String>.PendingOperation
		{
			private String name;

			Op(PendingOperationManager<String> pom, Object trigger, String name)
			{
				// PendingOperation is an inner class of the manager, so the qualified
				// `pom.super(trigger)` call binds each operation to `pom`. No further registration
				// call is made anywhere.
				pom.super(trigger);
				this.name = name;
			}

			@Override
			protected void exec(String data)
			{
				ran.add(name + ":" + data);
			}
		}
		new Op(pom, "avatar", "a");
		new Op(pom, "avatar", "b");
		new Op(pom, "cover", "c");
		// `cancel` drops "c" before any notification. The second notify for "avatar" runs nothing
		// because "a" and "b" have already run once. So only two entries are expected.
		pom.cancel("cover");
		pom.notify("avatar", "loaded");
		pom.notify("avatar", "again");
		pom.notify("cover", "loaded");
		assertEquals("[a:loaded, b:loaded]", ran.toString());
	}

	@Test
	public void operationsMadeOnSeveralThreadsWhileOthersAreNotifiedAllRun() throws Exception
	{
		final AtomicInteger ran = new AtomicInteger();
		final PendingOperationManager<String> pom = new PendingOperationManager<String>();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			// Each thread owns its own 20000 triggers. Thread 1, for example, uses 20000 to 39999.
			final int first = t * 20000;
			threads[t] = new Thread(() -> {
				for (int i = first; i < first + 20000; i++)
				{
					pom.new PendingOperation(i)
					{
						@Override
						protected void exec(String data)
						{
							ran.incrementAndGet();
						}
					};
					// On each odd i the thread notifies the preceding even trigger. Half of the
					// operations therefore run while other threads are still creating theirs.
					if (i % 2 == 1)
						pom.notify(i - 1, "loaded");
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		// After the joins every trigger is notified. Operations that already ran must not run
		// again, and the rest run now, so the count must be exactly 4 × 20000 = 80000.
		for (int i = 0; i < threads.length * 20000; i++)
			pom.notify(i, "loaded");
		assertEquals(threads.length * 20000, ran.get());
	}
}
