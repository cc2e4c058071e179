package kx.com.app.equalizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.bandelapps.bassboost.pay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the named equalizer presets in SQLite. The name is UNIQUE, so adding or renaming onto a
 * name that exists throws SQLiteConstraintException, whose message starts with "UNIQUE".
 */
public class DBManager
{
	private static final String DB_NAME = "equalizer.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "preset";

	/**
	 * Curves of the built-in presets, in the order of R.array.preset_valune: Normal, Classical,
	 * Dance, Flat, Folk, Heavy Metal, Hip Hop, Jazz, Pop, Rock.
	 */
	private static final int[][] DEFAULT_CURVES = {
			{ 3, 0, 0, 0, 3 },
			{ 5, 3, -2, 4, 4 },
			{ 6, 0, 2, 4, 1 },
			{ 0, 0, 0, 0, 0 },
			{ 3, 0, 0, 2, -1 },
			{ 4, 1, 9, 3, 0 },
			{ 5, 3, 0, 1, 3 },
			{ 4, 2, -2, 2, 5 },
			{ -1, 2, 5, 1, -2 },
			{ 5, 3, -1, 3, 5 } };

	private final DBHelper helper;

	public DBManager(Context context)
	{
		helper = new DBHelper(context);
	}

	/**
	 * All presets in the order they were added.
	 */
	public List<PresetEqualizer> query()
	{
		List<PresetEqualizer> list = new ArrayList<PresetEqualizer>();
		Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
		try
		{
			while (c.moveToNext())
			{
				PresetEqualizer p = new PresetEqualizer();
				p.setName(c.getString(c.getColumnIndexOrThrow("name")));
				p.setArg1(c.getInt(c.getColumnIndexOrThrow("arg1")));
				p.setArg2(c.getInt(c.getColumnIndexOrThrow("arg2")));
				p.setArg3(c.getInt(c.getColumnIndexOrThrow("arg3")));
				p.setArg4(c.getInt(c.getColumnIndexOrThrow("arg4")));
				p.setArg5(c.getInt(c.getColumnIndexOrThrow("arg5")));
				list.add(p);
			}
		}
		finally
		{
			c.close();
		}
		return list;
	}

	public void add(PresetEqualizer p)
	{
		insert(helper.getWritableDatabase(), p);
	}

	/**
	 * Writes name and p's levels into the row named p.getName(); serves overwrite and rename.
	 */
	public void update(PresetEqualizer p, String name)
	{
		ContentValues values = values(p);
		values.put("name", name);
		helper.getWritableDatabase().update(TABLE, values, "name=?", new String[] { p.getName() });
	}

	public void delete(PresetEqualizer p)
	{
		helper.getWritableDatabase().delete(TABLE, "name=?", new String[] { p.getName() });
	}

	private static void insert(SQLiteDatabase db, PresetEqualizer p)
	{
		ContentValues values = values(p);
		values.put("name", p.getName());
		db.insertOrThrow(TABLE, null, values);
	}

	private static ContentValues values(PresetEqualizer p)
	{
		ContentValues values = new ContentValues();
		values.put("arg1", p.getArg1());
		values.put("arg2", p.getArg2());
		values.put("arg3", p.getArg3());
		values.put("arg4", p.getArg4());
		values.put("arg5", p.getArg5());
		return values;
	}

	private static class DBHelper extends SQLiteOpenHelper
	{
		private final Context mContext;

		DBHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL UNIQUE, arg1 INTEGER, arg2 INTEGER, arg3 INTEGER, "
					+ "arg4 INTEGER, arg5 INTEGER)");
			// The table starts with the built-in presets, so the bars open matching one of them.
			String[] names = mContext.getResources().getStringArray(R.array.preset_valune);
			for (int i = 0; i < names.length; i++)
			{
				PresetEqualizer p = new PresetEqualizer();
				p.setName(names[i]);
				p.setArg1(DEFAULT_CURVES[i][0]);
				p.setArg2(DEFAULT_CURVES[i][1]);
				p.setArg3(DEFAULT_CURVES[i][2]);
				p.setArg4(DEFAULT_CURVES[i][3]);
				p.setArg5(DEFAULT_CURVES[i][4]);
				insert(db, p);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
