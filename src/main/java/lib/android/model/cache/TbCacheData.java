package lib.android.model.cache;

import lib.android.model.AndroidBaseDao;

/**
 * Table of cached data: KEY (cache key), DATA (serialized data), TIME (save time in millis).
 * Rows older than the expire time count as absent.
 */
public class TbCacheData
{
	static final String NAME = TbCacheData.class.getSimpleName();

	final long expireMillis;

	public TbCacheData(AndroidBaseDao dao, long expireMillis)
	{
		this.expireMillis = expireMillis;
		dao.getWritableDatabase().execSQL("create table if not exists " + NAME + " (KEY text primary key, DATA text, TIME integer)");
	}
}
