/*
 * Keeps the calorie diary in one SQLite table and offers the queries and edits the screens use. A
 * DiaryDatabase wraps an SQLiteOpenHelper: open must run before any instance query, and close
 * releases the connection through the helper, so open can be called again later. Dates go in and
 * out as zero-padded yyyy-MM-dd text through formatDate and parseDate, so comparing or sorting the
 * date column as text follows day order. The static isValidDatabase uses its own read-only
 * connection and leaves the open diary alone.
 */
package com.rarepebble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The diary: one row per entry, dated as yyyy-MM-dd text. Hidden rows stay in the diary but leave
 * the item lists.
 */
public class DiaryDatabase {
	private static final String DATABASE_NAME = "data";
	private static final String TABLE = "diary";

	private final DatabaseHelper helper;
	/**
	 * Set by open and null before it, so every instance query needs open to have run first.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 1 with no cursor factory.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			// Every commit goes straight into the "data" file, which DbAdmin copies and replaces.
			db.disableWriteAheadLogging();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With autoincrement, the ids of deleted rows are never reused. The hidden column
			// defaults to 0, so addItem and copyItem, which leave it unset, always make visible
			// rows.
			db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, "
				+ "date text not null, name text not null, value integer not null, hidden integer not null default 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}

	public DiaryDatabase(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DiaryDatabase open() {
		// On first use getWritableDatabase creates the table through onCreate.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public static String formatDate(Calendar date) {
		// Locale.US keeps the digits ASCII whatever the device locale, so stored dates still
		// compare and sort correctly as text.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
	}

	public static Calendar parseDate(String date) {
		// Starts from today at noon, so a string that fails to parse yields today instead of
		// throwing.
		Calendar result = SimpleCalorieCount.todayAtNoon();
		try {
			result.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			// Parsing gives midnight. Moving to noon matches todayAtNoon, so the same day from
			// either source gives the same instant.
			result.set(Calendar.HOUR_OF_DAY, 12);
		} catch (ParseException e) {}
		return result;
	}

	public Cursor getEntriesOn(Calendar day) {
		// Columns are 0 _id, 1 name and 2 value. Rows come in insertion order, and hidden rows are
		// included.
		return db.rawQuery("select _id, name, value from " + TABLE + " where date = ? order by _id",
			new String[] { formatDate(day) });
	}

	/**
	 * One row per visible item name starting with the constraint: the latest entry of that name.
	 */
	public Cursor searchItems(CharSequence constraint, boolean orderByDate) {
		// A null constraint becomes "%" and matches every name. SQLite's LIKE ignores ASCII case,
		// so "AP" matches both Apple and apricot.
		String prefix = (constraint == null ? "" : constraint.toString()) + "%";
		// For each name, the correlated subquery picks the newest visible row (latest date, then
		// highest _id), and the outer row is kept only if it is that row, which gives one row per
		// name. Once every row of a name is hidden, the subquery finds nothing and the name drops
		// out.
		return db.rawQuery("select _id, name, value from " + TABLE + " d where name like ? and _id = "
			+ "(select _id from " + TABLE + " where name = d.name and hidden = 0 order by date desc, _id desc limit 1) "
			+ (orderByDate ? "order by date desc, _id desc" : "order by name collate nocase"),
			new String[] { prefix });
	}

	public String getValueOfItem(long id) {
		// stringForQuery returns the first column of the first row, so the integer value comes
		// back as text.
		return DatabaseUtils.stringForQuery(db, "select value from " + TABLE + " where _id = ?",
			new String[] { Long.toString(id) });
	}

	public void hideItem(long id) {
		// Hides every entry with the same name as row id, not just that row.
		db.execSQL("update " + TABLE + " set hidden = 1 where name = (select name from " + TABLE + " where _id = ?)",
			new Object[] { id });
	}

	public Cursor getItemsWhere(String where) {
		// The where text goes into the SQL as given, so it must be empty or begin with "where".
		// Results run oldest date first, then by _id.
		return db.rawQuery("select _id, date, name, value from " + TABLE + " " + where + " order by date, _id", null);
	}

	public int countWhere(String clause) {
		// A null clause counts every row.
		return (int) DatabaseUtils.queryNumEntries(db, TABLE, clause);
	}

	public void deleteWhere(String clause) {
		// A null clause deletes every row.
		db.delete(TABLE, clause, null);
	}

	public Cursor getAllItems() {
		return getItemsWhere("");
	}

	public void addItem(Calendar day, String name, int value) {
		ContentValues values = new ContentValues();
		values.put("date", formatDate(day));
		values.put("name", name);
		values.put("value", value);
		db.insert(TABLE, null, values);
	}

	public void copyItem(long id, Calendar day) {
		// Copies the name and value of row id into a new row dated day. Because hidden keeps its
		// default, the copy is visible even when the source row is hidden. An id that matches no
		// row inserts nothing.
		db.execSQL("insert into " + TABLE + " (date, name, value) select ?, name, value from " + TABLE + " where _id = ?",
			new Object[] { formatDate(day), id });
	}

	public void updateItem(long id, String name, int value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// The date and hidden columns are left unchanged.
		db.update(TABLE, values, "_id = ?", new String[] { Long.toString(id) });
	}

	public void deleteItem(long id) {
		db.delete(TABLE, "_id = ?", new String[] { Long.toString(id) });
	}

	/**
	 * True only for a file that opens as SQLite and holds the diary table.
	 */
	public static boolean isValidDatabase(File file) {
		SQLiteDatabase database = null;
		try {
			// A file that is not SQLite throws SQLiteException when opened or queried, and the
			// catch below turns that into false.
			database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			return DatabaseUtils.longForQuery(database,
				"select count(*) from sqlite_master where type = 'table' and name = ?", new String[] { TABLE }) > 0;
		} catch (SQLiteException e) {
			return false;
		} finally {
			// Runs on every path, including the early returns.
			if (database != null) database.close();
		}
	}
}
