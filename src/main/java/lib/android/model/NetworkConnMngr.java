package lib.android.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners, on the main thread, when the connection comes or goes.
 */
public class NetworkConnMngr
{
	public interface ConnectivityListener
	{
		void onConnected(String typeName);

		void onDisconnect();
	}

	private Context ctx;
	private List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	private boolean connected;

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only a change of state is reported; the sticky broadcast sent at registering is not.
			NetworkInfo ni = getActiveNetworkInfo();
			boolean now = ni != null && ni.isConnected();
			if (isInitialStickyBroadcast() || now == connected)
				return;
			connected = now;
			for (ConnectivityListener l : listeners)
			{
				if (now)
					l.onConnected(ni.getTypeName());
				else
					l.onDisconnect();
			}
		}
	};

	public NetworkConnMngr(Context ctx)
	{
		this.ctx = ctx;
	}

	public void register(ConnectivityListener l)
	{
		listeners.add(l);
	}

	/** Starts listening to connectivity changes. */
	public void init()
	{
		connected = isConnected();
		ctx.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Stops listening to connectivity changes. */
	public void release()
	{
		ctx.unregisterReceiver(receiver);
	}

	/** Queries the current state, also before {@link #init()}. */
	public boolean isConnected()
	{
		NetworkInfo ni = getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	private NetworkInfo getActiveNetworkInfo()
	{
		return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
