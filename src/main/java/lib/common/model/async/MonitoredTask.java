package lib.common.model.async;

public abstract class MonitoredTask implements Runnable {

	private Runnable r;
	public MonitoredTask(Runnable r) {
		this.r = r;	
	}

	@Override
	public void run(){
		// onFinish runs only when r returns normally.
		onStart();
		r.run();
		onFinish();
	}

	protected abstract void onFinish();

	protected abstract void onStart();
}
