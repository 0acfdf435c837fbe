// Stand-in for the Baidu location SDK: the location request settings.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps, ignoreCacheException;
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** Milliseconds between results; 0 gives one result per start. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void SetIgnoreCacheException(boolean ignore) {
		ignoreCacheException = ignore;
	}
}
