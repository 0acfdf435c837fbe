/*
 * Runnable that computes a result with doInBackground, then passes it to onReceiveResult on the
 * same thread.
 */
package lib.common.model.async;

public abstract class AsyncTask<T> implements Runnable {


	@Override
	public void run() {
		T result = doInBackground();
		onReceiveResult(result);
	}

	protected abstract T doInBackground();

	protected abstract void onReceiveResult(T result);
}
