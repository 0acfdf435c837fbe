package lib.common.model.async;

public abstract class MonitoredTask implements Runnable {

	private Runnable r;
	public MonitoredTask(Runnable r) {
		this.r = r;	
	}

	@Override
	public void run(){
		// onFinish runs also when r throws, so the task is never left counted as running.
		onStart();
		try {
			r.run();
		} finally {
			onFinish();
		}
	}

	protected abstract void onFinish();

	protected abstract void onStart();
}
