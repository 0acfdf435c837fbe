/*
 * Ties the app's session together. It supplies the communication client, which sends requests as
 * multipart forms to the back end, and runs picture uploads through uploadTache on a TaskManager
 * worker. An upload's process step records the worker thread, queues the file in uploadTemp and
 * sends a common/upload request; sendText recognises that thread and attaches the compressed
 * picture. Responses are checked by ret_code and routed per tag in handleResponseInBackground,
 * which stores the profile, logs into the IM service, keeps categories and hands upload results
 * back to the OldWineFile. init and logout load and clear the per-user state.
 */
package com.galleno.android.oldwine.model;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.common.JPushIMManager;
import com.galleno.android.oldwine.entity.Event;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lib.android.model.bitmap.BitmapThumb;
import lib.android.model.cache.TbCacheData;
import lib.android.model.suite.AndroidSuite;
import lib.common.model.async.Tache;
import lib.common.model.async.TaskManager;
import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.http.HttpResponse;
import lib.common.model.http.MultipartForm;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONException;
import lib.common.model.json.JSONObject;

public class OldWineSuite extends AndroidSuite
{
	private JSONObject myInfo;
	private JSONArray categories;
	/**
	 * Uploads awaiting an answer, oldest first. The head is the file that the next upload text
	 * carries, and common/upload responses are matched by taking from the head.
	 */
	private List<OldWineFile> uploadTemp = new LinkedList<OldWineFile>();
	/**
	 * Set by process on each upload so that sendText can tell upload text from ordinary requests.
	 */
	private Thread uploadThread;
	/**
	 * process must add the file to uploadTemp before sending, because sendText and the response
	 * handler both read the entry from the head of that list.
	 */
	private Tache<OldWineFile> uploadTache = new Tache<OldWineFile>(new OldWineFile(getIcc(), 0, null, null), 0)
	{
		@Override
		protected void process(OldWineFile in)
		{
			uploadThread = Thread.currentThread();
			uploadTemp.add(in);

			JSONObject param = new JSONObject().put("type", in.getType());
			if (in.getMaxCount() > 0)
				param.put("max_count", in.getMaxCount());
			getIcc().new TextRequest().append("common/upload", param, null).send(false, null);
		}
	};

	/**
	 * Starts a TaskManager whose tasks run on the suite's executor, and enqueues uploadTache in it
	 * with duplicates ignored.
	 */
	public OldWineSuite(final Application app)
	{
		super(app);

		//上传工作线程
		new TaskManager(1, true)
		{
			@Override
			protected void execute(Runnable runnable)
			{
				getExecutor().execute(runnable);
			}
		}.enqueue(true, TaskManager.DuplicatePolicy.IGNORE, uploadTache);
	}

	/** The back-end's address: the system property oldwine.api, else the default. */
	private static String api()
	{
		return System.getProperty("oldwine.api", "http://api.example");
	}

	@Override
	public void onDisconnect()
	{
		App.getInfoHandler().showMessage("连接已断开");
	}

	@Override
	protected AndroidIcc newIccInstance()
	{
		return new AndroidIcc()
		{
			@Override
			protected String getSessionId()
			{
				String ret = super.getSessionId();
				return ret == null ? "" : ret;
			}

			@Override
			protected Object onRequest(String tag, Object data)
			{
				return null;
			}

			@Override
			protected void sendText(final String text, final Set<Long> requestTimestamps)
			{
				// Text goes out as a file upload only when this is called on the upload worker
				// while a file is pending. Everything else is sent from the executor with just the
				// text field.
				if (Thread.currentThread().equals(uploadThread) && uploadTemp.size() > 0)
				{
					final OldWineFile upload = uploadTemp.get(0);
					App.getInfoHandler().debug(getClass(), "send file: " + text);
					try
					{
						// The picture is decoded from the upload's file with its width limited to
						// 1125 and sent as JPEG bytes under file_pic, named after the file.
						BitmapThumb bt = new BitmapThumb(new BitmapThumb.Decoder()
						{
							@Override
							public Bitmap decode(BitmapFactory.Options options) throws IOException
							{
								return BitmapFactory.decodeFile(upload.getFile().getAbsolutePath(), options);
							}
						}).limitWidth(1125);

						MultipartForm multipartForm = new MultipartForm(api(), "UTF-8")
							.addText("text", text)
							.addBytes("file_pic", bt.compress(0, Bitmap.CompressFormat.JPEG), upload.getFile().getName());

						handleResponse(requestTimestamps, multipartForm, upload);
					}
					catch (Exception e)
					{
						// On any failure the file leaves uploadTemp, and both the file listener
						// and the request timestamps receive the connection error.
						App.getInfoHandler().handleException(e);
						uploadTemp.remove(upload);
						upload.onConnectionError(e);
						onConnectionError(requestTimestamps, e);
					}
				}
				else
				{
					getExecutor().execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								App.getInfoHandler().debug(getClass(), "send text: " + text);

								MultipartForm multipartForm = new MultipartForm(api(), "UTF-8").addText("text", text);
								handleResponse(requestTimestamps, multipartForm, null);
							}
							catch (Exception e)
							{
								onConnectionError(requestTimestamps, e);
								App.getInfoHandler().handleException(e);
							}
						}
					});
				}
			}

			// Shared by both send paths; upload is null for plain text. A failed HTTP status and a
			// ret_code other than 200 are both reported as connection errors, to the request and
			// to the upload if there is one. On 200 the data array goes to processReceivedJson,
			// and the upload's onFinish receives the whole response.
			private void handleResponse(final Set<Long> requestTimestamps, MultipartForm multipartForm, final OldWineFile upload) throws IOException, JSONException
			{
				HttpResponse r = multipartForm.getResponse();
				if (!r.isSuccess())
				{
					onConnectionError(requestTimestamps, r.getConnection());
					if (upload != null)
						upload.onConnectionError(r.getConnection());
				}
				else
				{
					String receivedText = r.getString("UTF-8");
					App.getInfoHandler().debug(getClass(), "receive text: " + receivedText);

					JSONObject resp = new JSONObject(receivedText);
					int retCode = resp.getInt("ret_code");
					switch (retCode)
					{
					case 200:
						processReceivedJson(resp.getJSONArray("data"));

						if (upload != null)
							upload.onFinish(resp);
						break;

					default:
						App.getInfoHandler().error(getClass(), String.format("ret_code: %s(%s)", retCode, resp.getString("err")));
						onConnectionError(requestTimestamps, resp);
						if (upload != null)
							upload.onConnectionError(resp);
						break;
					}
				}
				App.getInfoHandler().debug(getClass(), "elapsed time: " + r.getElapsedTimeMillis());
				// remove(Object) does nothing if the common/upload handler has already taken this
				// entry off the head.
				if (upload != null)
					uploadTemp.remove(upload);
			}

			@Override
			protected void sendFile(FileRequestListener file)
			{
				OldWineFile f = (OldWineFile) file;
				try
				{
					// An interrupt while entering is only reported; no listener method of the file
					// is called.
					uploadTache.enter(f);
				}
				catch (InterruptedException e)
				{
					App.getInfoHandler().handleException(e);
				}
			}

			@Override
			protected void onReceiveBatch(JSONObject requestData, JSONObject responseData)
			{
			}

			// On ret_code 200 the data is routed by tag. Other codes are logged, and a failed
			// common/upload takes the head of uploadTemp and calls its onBusinessError on the main
			// thread. onSuccess, in contrast, is called directly on the thread running this
			// method.
			@Override
			protected void handleResponseInBackground(final String tag, Object resp, long responseTime)
			{
				final JSONObject jo = (JSONObject) resp;
				int code = jo.getInt("ret_code");
				switch (code)
				{
				case 200:
					Object data = jo.get("data");
					if (tag.equals("user/profile"))
					{
						// The profile is saved as text so that getMyInfo can rebuild it whenever
						// myInfo is null.
						getUserPreferences().edit().putString("oldwine.my.info", data.toString()).commit();
						myInfo = (JSONObject) data;
					}
					else if (tag.equals("user/im_profile"))
					{
						final JSONObject profile = (JSONObject) data;
						final String username = profile.getString("username");
						final String password = profile.optString("password");

						// IM login is tried only with a non-empty password. The callback stores
						// the account and checks consistency whatever the result code is.
						if (!TextUtils.isEmpty(password)) {
							JMessageClient.login(username, password,
									new BasicCallback(false) {
										@Override
										public void gotResult(int i, String s) {
											App.getInfoHandler().error(OldWineSuite.class, "#####JPUSH IM######## user login result code:" + i + " msg:" + s);
											JPushIMManager.get().setMChatAccount(username,password);
											JPushIMManager.get().checkInfoConsistency();
										}
									});
						}
					}
					else if ("posts/cate".equals(tag))
					{
						categories = (JSONArray) data;
					}
					else if (tag.equals("common/upload"))
					{
						JSONObject upload = (JSONObject) data;
						// Uploads are matched by order, so the head of uploadTemp is taken as the
						// file this answer belongs to.
						OldWineFile file = uploadTemp.remove(0);
						file.onSuccess(upload);
					}
					break;

				default:
					final String err = jo.getString("err");
					App.getInfoHandler().error(getClass(), String.format("%s response error: %s(%s)", tag, code, err));
					if (tag.equals("common/upload"))
					{
						final OldWineFile file = uploadTemp.remove(0);
						getMainHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								file.onBusinessError(code, err);
							}
						});
					}
					break;
				}

				// The publish tags fire a PublishEvent on the main thread whatever the ret_code
				// was.
				if (tag.equals("Auction/publish") || tag.equals("invite/publish") || tag.equals("posts/publish"))
				{
					getMainHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								App.getEventBus().post(new Event.PublishEvent(tag));
							}
							catch (Exception e)
							{
								App.getInfoHandler().handleException(e);
							}
						}
					});
				}
			}

			@Override
			protected Object getRandom(Object responseData)
			{
				return ((JSONObject) responseData).get("random");
			}

			// A null request becomes a new object holding only the random field.
			@Override
			protected Object addRandom(Object requestData, int random)
			{
				JSONObject req = (JSONObject) requestData;
				if (req == null)
					req = new JSONObject();
				return req.put("random", random);
			}
		};
	}

	/**
	 * Builds one TextRequest. user/im_profile is appended first, and only when
	 * JMessageClient.getMyInfo returns null. user/profile follows, and the batch is sent.
	 * ApplyHelper and Publisher are loaded after the send call.
	 */
	@Override
	protected void init(String username)
	{
		super.init(username);
		IntegratedCommunicationClient.TextRequest builder = getIcc().new TextRequest();

		if (JMessageClient.getMyInfo()==null){
			builder.append("user/im_profile",null,null);
		}
		builder.append("user/profile", null, null).send(true, null);
		ApplyHelper.load();
		Publisher.load();
	}

	/**
	 * Clears the IM login and the cached profile. It then drops the timeline cache entry from
	 * memory at once and from the database on the executor, and finally runs the base logout.
	 */
	@Override
	public void logout()
	{
		JMessageClient.logout();
		JPushIMManager.get().setMChatAccount(null, null);
		myInfo = null;
		// Cache keys are "tag@params" (Helper.getCacheDataKey); ListPageHandler adds page_limit 20.
		final String timelineKey = Helper.getCacheDataKey("user/timeline", new JSONObject().put("page_limit", 20));
		App.getDao().getCacheDataManager().removeMemCache(timelineKey);

		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				String[] whereArgs = new String[]{timelineKey};
				// Builds one placeholder per argument. With one key, "%s in(" becomes "%s in(?,".
				// Cutting the last comma and adding ")" gives "%s in(?)", which the format turns
				// into "KEY in(?)".
				StringBuilder sb = new StringBuilder("%s in(");
				for (int i = 0; i < whereArgs.length; ++i)
					sb.append("?,");
				String whereClause = String.format(sb.deleteCharAt(sb.length() - 1).append(")").toString(), "KEY");
				App.getDao().delete(TbCacheData.class, whereClause, whereArgs);
			}
		});
		super.logout();
	}

	/**
	 * Restores the profile from user preferences only when logged in and nothing is cached.
	 * Returns null if nothing is cached and either the user is logged out or no profile was saved.
	 */
	public JSONObject getMyInfo()
	{
		if (myInfo == null && isLogined())
		{
			String myInfoStr = getUserPreferences().getString("oldwine.my.info", null);
			myInfo = myInfoStr != null ? new JSONObject(myInfoStr) : null;
		}
		return myInfo;
	}

	/**
	 * False when logged out or when no profile is known; otherwise compares uId with the profile's
	 * u_id.
	 */
	public boolean isSelf(int uId)
	{
		return isLogined() && getMyInfo() != null && uId == getMyInfo().getInt("u_id");
	}

	/**
	 * Null until a posts/cate response has been handled.
	 */
	public JSONArray getCategories()
	{
		return categories;
	}
}
