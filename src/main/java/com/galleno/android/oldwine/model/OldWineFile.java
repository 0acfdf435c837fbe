/*
 * Describes one picture upload (its type, file and uuid) and reacts to the server's answer. The
 * type decides who is told. That is a Publisher found by the type's tag and the uuid, a fresh
 * user/profile request for type 4, or the shared ApplyHelper for types 5 to 8. maxCount is
 * optional and goes with the upload request only when positive.
 */
package com.galleno.android.oldwine.model;

import com.galleno.android.oldwine.App;

import java.io.File;

import lib.android.model.suite.AndroidSuite;
import lib.common.model.communication.IntegratedCommunicationClient;
import lib.common.model.json.JSONObject;

public class OldWineFile extends IntegratedCommunicationClient.FileRequestListener
{
	private int type;
	private File file;
	private String uuid;
	/**
	 * Zero unless setMaxCount is called; the suite adds max_count to the request only when this is
	 * above zero.
	 */
	private int maxCount;

	public OldWineFile(AndroidSuite.AndroidIcc icc, int type, File file, String uuid)
	{
		icc.super();
		this.type = type;
		this.file = file;
		this.uuid = uuid;
	}

	public int getType()
	{
		return type;
	}

	public File getFile()
	{
		return file;
	}

	public String getUuid()
	{
		return uuid;
	}

	@Override
	public void onStartRequest()
	{
	}

	/**
	 * Publisher tags are checked first, so the type checks below run only when getTagByFileType
	 * returns null for this type. The matching Publisher child gets the file's absolute path with
	 * the server's pic_id, and a missing child is skipped.
	 */
	public void onSuccess(JSONObject data)
	{
		String publishTag = Publisher.getTagByFileType(type);
		if (publishTag != null)
		{
			Publisher p = Publisher.getTree(publishTag).getChild(uuid);
			if (p != null)
				p.setPictureId(file.getAbsolutePath(), data.getInt("pic_id"));
		}
		else if (type == 4)
		{
			// Sends user/profile so that the suite stores the refreshed profile when the answer
			// arrives.
			App.getSuite().getIcc().new TextRequest().append("user/profile", null, null).send(true, null);
		}
		else if (6 == type || 5 == type || 7 == type || 8 == type)
		{
			if (ApplyHelper.getApplyHelper() != null)
				ApplyHelper.getApplyHelper().doSendText(type);
		}
	}

	/**
	 * Types 5 to 8 go to ApplyHelper.fail. Any other type marks the file failed on its Publisher,
	 * but only when the type has a tag and the uuid matches a child.
	 */
	public void onBusinessError(int retCode, String err)
	{
		if (type != 5 && type != 6 && type != 7 && type != 8)
		{
			String publishTag = Publisher.getTagByFileType(type);
			if (publishTag != null)
			{
				Publisher p = Publisher.getTree(publishTag).getChild(uuid);
				if (p != null)
					p.fail(file);
			}
		}
		else
		{
			if (ApplyHelper.getApplyHelper() != null)
				ApplyHelper.getApplyHelper().fail();
		}
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onNoConnection()
	{
	}

	public int getMaxCount()
	{
		return maxCount;
	}

	public OldWineFile setMaxCount(int maxCount)
	{
		this.maxCount = maxCount;
		return this;
	}
}
