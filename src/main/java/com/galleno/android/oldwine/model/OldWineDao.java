/*
 * Opens the app's SQLite database, oldwine.db at version 1, and builds the cache-data manager
 * backed by a TbCacheData table owned by this DAO. The create and upgrade hooks do nothing.
 */
package com.galleno.android.oldwine.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.galleno.android.oldwine.App;

import lib.android.model.AndroidBaseDao;
import lib.android.model.cache.SqliteCacheDataManager;
import lib.android.model.cache.TbCacheData;

public class OldWineDao extends AndroidBaseDao
{
	/**
	 * Null until instantiateDbObjects has run; getCacheDataManager returns it as is.
	 */
	private SqliteCacheDataManager cdm;

	public OldWineDao()
	{
		super(App.getCtx(), "oldwine.db", null, 1,true);
	}

	public SqliteCacheDataManager getCacheDataManager()
	{
		return cdm;
	}

	@Override
	protected void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override
	protected void onDbCreate(SQLiteDatabase db)
	{

	}

	@Override
	protected void instantiateDbObjects()
	{
		// cached data expires after one week
		cdm = new SqliteCacheDataManager(new TbCacheData(this, DateUtils.WEEK_IN_MILLIS))
		{
			// Points the manager back at this same DAO instance, the one also passed to
			// TbCacheData.
			@Override
			protected AndroidBaseDao getDao()
			{
				return OldWineDao.this;
			}

			@Override
			protected boolean bypassCache()
			{
				return false;
			}
		};
	}
}
