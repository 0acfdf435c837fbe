/*
 * Relays each RequestLiveListener callback to a replaceable backed listener and drops it when none
 * is set, so the target can be swapped or cleared while a request is in flight.
 */
package lib.common.model.communication.entity;

import lib.common.model.communication.interfaces.RequestLiveListener;

/**
 * Forwards every callback to the backed listener current at callback time, if any. Subclasses add
 * their own work and call super.
 */
public class SuperposedRequestListener implements RequestLiveListener
{
	private volatile RequestLiveListener backedListener;

	public SuperposedRequestListener setBackedListener(RequestLiveListener l)
	{
		backedListener = l;
		return this;
	}

	public RequestLiveListener getBackedListener()
	{
		return backedListener;
	}

	@Override
	public void onNoConnection()
	{
		// The volatile field is read once into a local so a concurrent setBackedListener between
		// the null check and the call cannot lead to a call on null.
		RequestLiveListener l = backedListener;
		if (l != null)
		{
			l.onNoConnection();
		}
	}

	@Override
	public void onStartRequest()
	{
		RequestLiveListener l = backedListener;
		if (l != null)
		{
			l.onStartRequest();
		}
	}

	@Override
	public void onConnectionError(Object e)
	{
		RequestLiveListener l = backedListener;
		if (l != null)
		{
			l.onConnectionError(e);
		}
	}

	@Override
	public void onFinish(Object data)
	{
		RequestLiveListener l = backedListener;
		if (l != null)
		{
			l.onFinish(data);
		}
	}

	@Override
	public void onCancel()
	{
		RequestLiveListener l = backedListener;
		if (l != null)
		{
			l.onCancel();
		}
	}
}
