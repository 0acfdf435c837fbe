package lib.common.model.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.common.model.communication.interfaces.RequestDataHook;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

/**
 * Sends tagged requests in batches and hands every response item to the global handler and to the
 * hook of the request it answers, matched by the random number the request carried.
 * <p />
 * Batch text: {"session_id":..., "requests":[{"tag":..., "data":...}, ...]}. Each batch gets an id,
 * a timestamp made unique; sendText receives the ids of the batches in its text. A batch sent as
 * cacheable is kept when offline or failed and sent again by {@link #flush()}; its listener has
 * then had its one terminal callback, so the retry reports to the hooks only.
 */
public abstract class IntegratedCommunicationClient
{
	private final Random random = new Random();
	private long lastBatchId;
	/** Requests sent or kept, by random. */
	private final Map<Integer, Entry> pending = new ConcurrentHashMap<Integer, Entry>();
	/** Batches waiting for their response, by id. */
	private final Map<Long, Batch> sentBatches = new ConcurrentHashMap<Long, Batch>();
	private final ConcurrentLinkedQueue<Batch> keptBatches = new ConcurrentLinkedQueue<Batch>();
	private final CopyOnWriteArrayList<FileRequestListener> keptFiles = new CopyOnWriteArrayList<FileRequestListener>();

	/**
	 * Hands the kept requests and files to the persist hooks.
	 */
	public void persistCache()
	{
		JSONArray ja = new JSONArray();
		for (Batch b : keptBatches)
		{
			for (Entry e : b.entries)
			{
				ja.put(e.request);
			}
		}
		persistCommunicationCache(ja);
		persistFileCache(new ArrayList<FileRequestListener>(keptFiles));
	}

	/**
	 * Sends the kept batches again, together in one text, and the kept files.
	 */
	public void flush()
	{
		List<Batch> list = new ArrayList<Batch>();
		for (Batch b; (b = keptBatches.poll()) != null;)
		{
			list.add(b);
		}
		if (!list.isEmpty())
		{
			sendBatches(list);
		}
		for (FileRequestListener f : keptFiles)
		{
			if (keptFiles.remove(f))
			{
				sendFile(f);
			}
		}
	}

	/**
	 * Dispatches response items: each goes to handleResponseInBackground and its request's hook;
	 * then the listener of every batch answered here gets onFinish once.
	 */
	protected void processReceivedJson(JSONArray responses)
	{
		long now = System.currentTimeMillis();
		Set<Batch> answered = new LinkedHashSet<Batch>();
		for (int i = 0; i < responses.length(); i++)
		{
			Object item = responses.get(i);
			Object r = getRandom(item);
			Entry e = pending.remove(r instanceof Number ? ((Number) r).intValue() : Integer.parseInt(r.toString()));
			if (e == null)
			{
				continue;
			}
			answered.add(e.batch);
			onReceiveBatch(e.request, (JSONObject) item);
			handleResponseInBackground(e.tag, item, now);
			if (e.hook != null)
			{
				e.hook.onResponse(item);
			}
		}
		for (Batch b : answered)
		{
			if (sentBatches.remove(b.id) != null)
			{
				forget(b);
				if (b.listener != null)
				{
					b.listener.onFinish(responses);
				}
			}
		}
	}

	/**
	 * The batches with these ids failed: their listeners get onConnectionError, their hooks nothing.
	 * Cacheable batches are kept for flush().
	 */
	protected void onConnectionError(Set<Long> requestTimestamps, Object error)
	{
		for (Long id : requestTimestamps)
		{
			Batch b = sentBatches.remove(id);
			if (b == null)
			{
				continue;
			}
			RequestLiveListener l = b.listener;
			b.listener = null;
			if (b.cacheable)
			{
				keptBatches.add(b);
			}
			else
			{
				forget(b);
			}
			if (l != null)
			{
				l.onConnectionError(error);
			}
		}
	}

	private synchronized long newBatchId()
	{
		// A timestamp, moved on by one when several batches start in the same millisecond.
		lastBatchId = Math.max(System.currentTimeMillis(), lastBatchId + 1);
		return lastBatchId;
	}

	private void sendBatches(List<Batch> batches)
	{
		JSONArray requests = new JSONArray();
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Batch b : batches)
		{
			sentBatches.put(b.id, b);
			ids.add(b.id);
			for (Entry e : b.entries)
			{
				requests.put(e.request);
			}
		}
		sendText(new JSONObject().put("session_id", getSessionId()).put("requests", requests).toString(), ids);
	}

	private void forget(Batch b)
	{
		for (Entry e : b.entries)
		{
			pending.remove(e.random, e);
		}
	}

	protected abstract String getSessionId();

	protected abstract boolean isConnectionAvailable();

	protected abstract void persistCommunicationCache(JSONArray cacheJa);

	protected abstract void persistFileCache(List<FileRequestListener> fileCache);

	/**
	 * Called for each request as it is sent; a non-null result replaces the request data.
	 */
	protected abstract Object onRequest(String tag, Object data);

	/**
	 * Transport of a batch text, called on the thread that sent. The transport answers with
	 * processReceivedJson or onConnectionError.
	 */
	protected abstract void sendText(String text, Set<Long> requestTimestamps);

	protected abstract void sendFile(FileRequestListener file);

	/**
	 * Called for each response item with the request ({"tag":..., "data":...}) it answers.
	 */
	protected abstract void onReceiveBatch(JSONObject requestData, JSONObject responseData);

	protected abstract void handleResponseInBackground(String tag, Object resp, long responseTime);

	protected abstract Object getRandom(Object responseData);

	/**
	 * @return the request data carrying the random.
	 */
	protected abstract Object addRandom(Object requestData, int random);

	private static class Batch
	{
		final long id;
		final boolean cacheable;
		volatile RequestLiveListener listener;
		final List<Entry> entries = new ArrayList<Entry>();

		Batch(long id, boolean cacheable, RequestLiveListener listener)
		{
			this.id = id;
			this.cacheable = cacheable;
			this.listener = listener;
		}
	}

	private static class Entry
	{
		final String tag;
		final Object data;
		final RequestDataHook hook;
		int random;
		/** Copy of {"tag":..., "data":...} made at send time. */
		JSONObject request;
		Batch batch;

		Entry(String tag, Object data, RequestDataHook hook)
		{
			this.tag = tag;
			this.data = data;
			this.hook = hook;
		}
	}

	/**
	 * Builds one batch; requests keep their order and a tag may appear twice.
	 */
	public class TextRequest
	{
		private final List<Entry> entries = new ArrayList<Entry>();

		public TextRequest append(String tag, Object data, RequestDataHook hook)
		{
			entries.add(new Entry(tag, data, hook));
			return this;
		}

		/**
		 * Sends the batch at once, or when offline calls onNoConnection and keeps it if cacheable.
		 * The request data are copied before this returns.
		 */
		public void send(boolean cacheable, RequestLiveListener listener)
		{
			boolean connected = isConnectionAvailable();
			if (listener != null)
			{
				if (connected)
				{
					listener.onStartRequest();
				}
				else
				{
					listener.onNoConnection();
				}
			}
			if (!connected && !cacheable)
			{
				return;
			}

			Batch b = new Batch(newBatchId(), cacheable, connected ? listener : null);
			for (Entry e : entries)
			{
				Object data = onRequest(e.tag, e.data);
				e.batch = b;
				do
				{
					e.random = random.nextInt(Integer.MAX_VALUE);
				}
				while (pending.putIfAbsent(e.random, e) != null);
				data = addRandom(data != null ? data : e.data, e.random);
				e.request = new JSONObject(new JSONObject().put("tag", e.tag).put("data", data).toString());
				b.entries.add(e);
			}
			if (connected)
			{
				sendBatches(Collections.singletonList(b));
			}
			else
			{
				keptBatches.add(b);
			}
		}
	}

	/**
	 * A file to upload through sendFile. An upload that is cacheable is kept when offline or failed
	 * and uploaded again by {@link IntegratedCommunicationClient#flush()}.
	 */
	public abstract class FileRequestListener implements RequestLiveListener
	{
		private boolean cacheable;

		public void upload(boolean cacheable)
		{
			this.cacheable = cacheable;
			if (isConnectionAvailable())
			{
				onStartRequest();
				sendFile(this);
			}
			else
			{
				onNoConnection();
				if (cacheable)
				{
					keptFiles.addIfAbsent(this);
				}
			}
		}

		@Override
		public void onConnectionError(Object e)
		{
			if (cacheable)
			{
				keptFiles.addIfAbsent(this);
			}
		}

		@Override
		public void onFinish(Object data)
		{
			keptFiles.remove(this);
		}
	}
}
