/*
 * Base for request hooks that turn a raw response into a business result on the main thread.
 * onResponse posts to the main handler and reads ret_code. Code 200 passes the data field to the
 * subclass's onBusinessSuccess. Any other code shows the mapped error message and, if a
 * BusinessErrorListener was set, hands it the code and the err text.
 */
package com.galleno.android.oldwine.model;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.common.Helper;
import com.galleno.android.oldwine.interfaces.BusinessErrorListener;

import lib.common.model.communication.interfaces.RequestDataHook;
import lib.common.model.json.JSONObject;

public abstract class OldWineRequestDataHook implements RequestDataHook
{
	private BusinessErrorListener bel;

	/**
	 * Returns this so the setter can be chained where the hook is built.
	 */
	public OldWineRequestDataHook setBusinessErrorListener(BusinessErrorListener bel)
	{
		this.bel = bel;
		return this;
	}

	@Override
	public void onResponse(final Object responseData)
	{
		App.getSuite().getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The cast requires the response to be a JSONObject carrying ret_code.
				JSONObject jo = (JSONObject) responseData;
				int code = jo.getInt("ret_code");
				switch (code)
				{
				case 200:
					onBusinessSuccess(jo.get("data"));
					break;
					
				default:
					App.getInfoHandler().showError(Helper.getBusinessErrorMessage(code));
					if (bel != null)
						bel.onBusinessError(code, jo.getString("err"));
					break;
				}
			}
		});
	}

	protected abstract void onBusinessSuccess(Object data);
}
