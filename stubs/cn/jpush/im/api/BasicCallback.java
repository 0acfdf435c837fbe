// Stand-in for the JMessage IM SDK: the result callback of an IM operation.
package cn.jpush.im.api;

public abstract class BasicCallback {
	/** The result always arrives on a worker thread (every caller asks for that with false). */
	public BasicCallback(boolean isRunInUIThread) {
	}

	/** responseCode 0 is success. */
	public abstract void gotResult(int responseCode, String responseMessage);
}
