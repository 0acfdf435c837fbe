package lib.common.model.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue worked through by the thread that runs it: items are processed one at a time in the order
 * they entered, until the pill enters.
 */
public abstract class Tache<T> implements Runnable
{
	private T pill;
	private BlockingQueue<T> q;

	/**
	 * @param pill the item that stops the run loop, compared by identity.
	 * @param capacity queue capacity; below 1 gives an unbounded queue.
	 */
	public Tache(T pill, int capacity)
	{
		this.pill = pill;
		q = capacity < 1 ? new LinkedBlockingQueue<T>() : new LinkedBlockingQueue<T>(capacity);
	}

	/**
	 * Waits only when a bounded queue is full.
	 */
	public void enter(T item) throws InterruptedException
	{
		q.put(item);
	}

	@Override
	public void run()
	{
		try
		{
			for (T item; (item = q.take()) != pill;)
			{
				process(item);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	protected abstract void process(T item);
}
