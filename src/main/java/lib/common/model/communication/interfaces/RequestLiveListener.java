package lib.common.model.communication.interfaces;

/**
 * Progress of one send. onStartRequest and onNoConnection come on the sending thread; onFinish and
 * onConnectionError may come on any thread. Each send ends in exactly one of onFinish,
 * onConnectionError, onNoConnection or onCancel.
 */
public interface RequestLiveListener
{
	void onNoConnection();

	void onStartRequest();

	/**
	 * @param e an Exception, an HttpURLConnection or the response object, as the transport reports it.
	 */
	void onConnectionError(Object e);

	void onFinish(Object data);

	void onCancel();
}
