package lib.common.model.communication.interfaces;

/**
 * Receives the response item of one request, off the UI thread.
 */
public interface RequestDataHook
{
	void onResponse(Object responseData);
}
