// Stand-in for the Baidu location SDK: reports the position set in the system properties location.lat and location.lng (locType 61), or no fix (locType 62) when they are absent.
package com.baidu.location;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile Thread worker;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Delivers a result at once and then every scanSpan ms on a worker thread until stop(). */
	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(this::report, "LocationClient");
			worker.start();
		}
	}

	public synchronized void stop() {
		Thread t = worker;
		worker = null;
		if (t != null)
			t.interrupt();
	}

	public boolean isStarted() {
		return worker != null;
	}

	private void report() {
		try {
			while (worker == Thread.currentThread()) {
				String lat = System.getProperty("location.lat"), lng = System.getProperty("location.lng");
				BDLocation location = lat == null || lng == null ? new BDLocation(62, 0, 0)
						: new BDLocation(61, Double.parseDouble(lat), Double.parseDouble(lng));
				for (BDLocationListener l : listeners)
					l.onReceiveLocation(location);
				if (option.scanSpan <= 0)
					return;
				Thread.sleep(option.scanSpan);
			}
		} catch (InterruptedException e) {
		}
	}
}
