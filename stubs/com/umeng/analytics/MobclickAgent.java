// Stand-in for the UMeng analytics SDK: remembers its settings; nothing is reported.
package com.umeng.analytics;

public class MobclickAgent {
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}
}
