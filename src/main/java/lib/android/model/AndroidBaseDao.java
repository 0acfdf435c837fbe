package lib.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database; every table is named after the class that stands for it.
 */
public abstract class AndroidBaseDao extends SQLiteOpenHelper
{
	/**
	 * @param instantiateNow if the db objects are instantiated before this returns.
	 */
	public AndroidBaseDao(Context ctx, String dbName, SQLiteDatabase.CursorFactory factory, int version, boolean instantiateNow)
	{
		super(ctx, dbName, factory, version);
		if (instantiateNow)
			instantiateDbObjects();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		onDbCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onDbUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Deletes rows of the table that the class stands for.
	 * @return the number of rows deleted.
	 */
	public int delete(Class<?> table, String whereClause, String[] whereArgs)
	{
		return getWritableDatabase().delete(table.getSimpleName(), whereClause, whereArgs);
	}

	protected abstract void onDbCreate(SQLiteDatabase db);

	protected abstract void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/** Creates the table and manager objects, e.g. {@link lib.android.model.cache.TbCacheData}. */
	protected abstract void instantiateDbObjects();
}
