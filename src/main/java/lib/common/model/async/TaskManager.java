/*
 * Runs queued Runnables through the subclass's execute, in one of two modes. With fixedThreads,
 * concurrentCapacity worker loops each take tasks from one shared deque. Otherwise a single
 * dispatcher loop takes tasks and starts each one through execute, waiting on pill's monitor while
 * counter is at capacity. enqueue feeds the deque, and exit sets the flag and pushes the empty
 * pill to wake blocked takers.
 */
package lib.common.model.async;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import lib.common.util.ConsoleUtil;

public abstract class TaskManager {

	private LinkedBlockingDeque<Runnable> q;
	private boolean exit;
	private Runnable pill;
	private AtomicInteger counter;
	
	public TaskManager(final int concurrentCapacity, final boolean fixedThreads){
		this(concurrentCapacity, fixedThreads, 0);
	}

	public TaskManager(final int concurrentCapacity, final boolean fixedThreads, int queueCapacity){
		//queue 可能会是限制大小，以免生产者线程堵塞
		if(queueCapacity < 1) {
			q = new LinkedBlockingDeque<Runnable>();
		} else {
			q = new LinkedBlockingDeque<Runnable>(queueCapacity);
		}

		pill = new Runnable() {
			@Override
			public void run() {
			}
		};
		counter = new AtomicInteger();


		if(fixedThreads){
			// The test increments once past the limit, so with capacity 3 three workers start and
			// counter ends at 4.
			while(counter.incrementAndGet() <= concurrentCapacity){
				ConsoleUtil.debug(getClass(), String.format("%s/%s", counter.get(), concurrentCapacity));
				execute(new Runnable(){
					@Override
					public void run() {

						Runnable r;
						ConsoleUtil.debug(getClass(), "start thread.");
						while(!exit){
							try {
								r = q.take();
								r.run();
							} catch (Exception e) {
								// A task that throws ends only itself; the worker takes the next one.
								e.printStackTrace();
							}
						}

						// Each stopping worker passes the pill on, so the next worker blocked in
						// take wakes and sees exit.
						if(counter.decrementAndGet() > 0){
							//传播结束消息
							enqueue(true, DuplicatePolicy.DROP_NEW, pill);
						}

						ConsoleUtil.debug(getClass(), "stop thread.");
					}
				});
			}
		} else {
			execute(new Runnable(){
				@Override
				public void run() {
					while(!exit){
						while(!exit && counter.get() < concurrentCapacity){
							try {
								Runnable r = q.take();
								// Counted here, not in onStart, so the next check sees it before r's thread starts.
								counter.incrementAndGet();
								execute(new MonitoredTask(r) {
									@Override
									protected void onStart() {
									}

									@Override
									protected void onFinish() {
										// getAndDecrement returns the count from before this task
										// ended; if it was at capacity, the dispatcher may be
										// waiting and is woken.
										if(counter.getAndDecrement() >= concurrentCapacity){
											synchronized (pill) {
												pill.notify();
											}
										}
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						try {
							synchronized (pill) {
								// Checked under the same monitor as the notify in onFinish, so a
								// task that finishes before wait is seen here and its wakeup is
								// not lost.
								if(counter.get() >= concurrentCapacity){
									pill.wait();
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	protected abstract void execute(Runnable r);
	
	public boolean enqueue(boolean emergent, DuplicatePolicy dp , Runnable r){
		
		if(dp == DuplicatePolicy.IGNORE){
			// duplicates are allowed
		} else if(q.contains(r) ) {
			if(dp == DuplicatePolicy.DROP_OLD){
				q.remove(r);
			} else
			{
				return false;
			}
		}
		
		// When a bounded deque is full, its last element is removed and the offer retried, so an
		// emergent task at the front can push out the newest queued one.
		while(emergent? ! q.offerFirst(r) : ! q.offerLast(r)){
			ConsoleUtil.debug(getClass(), "drop: " + q.pollLast());
		}
		
		return true;
	}
	
	public enum DuplicatePolicy{
		IGNORE,
		DROP_NEW,
		DROP_OLD,
	}
	
	
	public int getWorkingThreadNum() {
		return counter.get();
	}

	public int getPendingTaskNum() {
		return q.size();
	}
	
	public void exit(){
		exit = true;
		
		// The pill goes to the front of the deque, and DROP_NEW skips it if one is already queued.
		enqueue(true, DuplicatePolicy.DROP_NEW, pill);
	}
	
}
