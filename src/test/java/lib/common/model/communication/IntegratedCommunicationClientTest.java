/*
 * Tests IntegratedCommunicationClient's batching and reply dispatch. The subclass records the sent
 * text and ids in fields instead of sending them, and stores each request's random number in its
 * data object. `sendTwoTags` sends one TextRequest holding two tags and parses the recorded batch.
 * The tests then feed replies or an error back to the client. `log` records the order of the
 * listener, hook and global-handler calls.
 */
package lib.common.model.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import lib.common.model.communication.interfaces.RequestDataHook;
import lib.common.model.communication.interfaces.RequestLiveListener;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

public class IntegratedCommunicationClientTest
{
	private List<String> log = new ArrayList<String>();
	private String sentText;
	private Set<Long> sentIds;

	/**
	 * The session id is fixed, a connection is always reported as available, and persistence and
	 * file sending do nothing.
	 */
	private IntegratedCommunicationClient icc = new IntegratedCommunicationClient()
	{
		protected String getSessionId()
		{
			return "sid";
		}

		protected boolean isConnectionAvailable()
		{
			return true;
		}

		protected void persistCommunicationCache(JSONArray cacheJa)
		{
		}

		protected void persistFileCache(List<FileRequestListener> fileCache)
		{
		}

		protected Object onRequest(String tag, Object data)
		{
			return null;
		}

		protected void sendText(String text, Set<Long> ids)
		{
			sentText = text;
			sentIds = ids;
		}

		protected void sendFile(FileRequestListener file)
		{
		}

		protected void onReceiveBatch(JSONObject requestData, JSONObject responseData)
		{
		}

		protected void handleResponseInBackground(String tag, Object resp, long responseTime)
		{
			log.add("global " + tag);
		}

		protected Object getRandom(Object responseData)
		{
			// A reply item carries its random back, and the client uses it to find the request the
			// item answers.
			return ((JSONObject) responseData).get("random");
		}

		protected Object addRandom(Object requestData, int random)
		{
			// A request without data, such as "b/y", gets a fresh object, so every request carries
			// a random.
			return (requestData == null ? new JSONObject() : (JSONObject) requestData).put("random", random);
		}
	};

	private RequestLiveListener listener = new RequestLiveListener()
	{
		public void onNoConnection()
		{
			log.add("noConnection");
		}

		public void onStartRequest()
		{
			log.add("start");
		}

		public void onConnectionError(Object e)
		{
			log.add("error " + e);
		}

		public void onFinish(Object data)
		{
			log.add("finish");
		}

		public void onCancel()
		{
			log.add("cancel");
		}
	};

	private RequestDataHook hook(final String name)
	{
		return new RequestDataHook()
		{
			public void onResponse(Object item)
			{
				log.add(name + " " + ((JSONObject) item).get("data"));
			}
		};
	}

	private JSONArray sendTwoTags()
	{
		// "a/x" is sent with {"k":1} and "b/y" with no data, both in a single `send`.
		icc.new TextRequest().append("a/x", new JSONObject().put("k", 1), hook("hookA")).append("b/y", null, hook("hookB"))
				.send(false, listener);
		return new JSONObject(sentText).getJSONArray("requests");
	}

	private int random(JSONArray requests, int i)
	{
		return requests.getJSONObject(i).getJSONObject("data").getInt("random");
	}

	@Test
	public void requestsOfOneSendGoOutAsOneBatchText()
	{
		JSONArray requests = sendTwoTags();
		assertEquals("sid", new JSONObject(sentText).getString("session_id"));
		assertEquals(2, requests.length());
		assertEquals("a/x", requests.getJSONObject(0).getString("tag"));
		assertEquals(1, requests.getJSONObject(0).getJSONObject("data").getInt("k"));
		assertEquals("b/y", requests.getJSONObject(1).getString("tag"));
		// The two randoms must differ, or the replies could not be told apart.
		assertNotEquals(random(requests, 0), random(requests, 1));
		// The whole send is recorded under one id, not one id per request.
		assertEquals(1, sentIds.size());
		assertEquals(Arrays.asList("start"), log);
	}

	@Test
	public void replyItemsReachTheirOwnHooksByRandomThenOnFinishOnce()
	{
		JSONArray requests = sendTwoTags();
		// The items arrive in reverse order, so routing follows each item's random and not its
		// position. For each item the global handler runs before the hook, and `onFinish` runs
		// once after both.
		icc.processReceivedJson(new JSONArray().put(item(random(requests, 1), "B")).put(item(random(requests, 0), "A")));
		assertEquals(Arrays.asList("start", "global b/y", "hookB B", "global a/x", "hookA A", "finish"), log);
	}

	@Test
	public void connectionErrorReachesTheListenerAndNoHook()
	{
		sendTwoTags();
		// Reports an error for the ids recorded by `sendText`. The listener gets the message, and
		// no hook or global handler runs.
		icc.onConnectionError(sentIds, "down");
		assertEquals(Arrays.asList("start", "error down"), log);
	}

	private JSONObject item(int random, String data)
	{
		// A return code of 200 with an empty `err` marks an item as successful.
		return new JSONObject().put("ret_code", 200).put("data", data).put("err", "").put("random", random);
	}
}
