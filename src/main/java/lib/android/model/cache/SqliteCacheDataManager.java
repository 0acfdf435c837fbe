/*
 * Stores cache entries as text rows in the TbCacheData table of getDao()'s database. Rows saved at
 * or before now minus the table's expireMillis count as absent, and cleanExpireCache purges them.
 */
package lib.android.model.cache;

import android.content.ContentValues;
import android.database.Cursor;

import lib.android.model.AndroidBaseDao;
import lib.common.model.communication.CacheDataManager;

/**
 * Keeps the local cache in {@link TbCacheData}.
 */
public abstract class SqliteCacheDataManager extends CacheDataManager
{
	private TbCacheData table;

	public SqliteCacheDataManager(TbCacheData table)
	{
		this.table = table;
	}

	@Override
	protected String getLocalCache(String key)
	{
		// The cutoff is bound as text, and SQLite converts it to a number to compare it with the
		// integer TIME column.
		Cursor c = getDao().getReadableDatabase().rawQuery("select DATA from " + TbCacheData.NAME + " where KEY=? and TIME>?", new String[]{key, expireTime()});
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	@Override
	protected void saveToLocalCache(String key, Object data)
	{
		ContentValues cv = new ContentValues();
		cv.put("KEY", key);
		cv.put("DATA", data.toString());
		cv.put("TIME", System.currentTimeMillis());
		// replace upserts on the KEY primary key, so saving a key again overwrites its data and
		// resets its time.
		getDao().getWritableDatabase().replace(TbCacheData.NAME, null, cv);
	}

	/** Deletes the expired rows. */
	public void cleanExpireCache()
	{
		getDao().delete(TbCacheData.class, "TIME<=?", new String[]{expireTime()});
	}

	private String expireTime()
	{
		// With expireMillis 60000 at now 1000000, the cutoff is 940000; only rows with TIME above
		// it are read.
		return String.valueOf(System.currentTimeMillis() - table.expireMillis);
	}

	protected abstract AndroidBaseDao getDao();
}
