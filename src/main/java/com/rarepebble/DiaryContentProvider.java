/*
 * A read-only content provider under the authority "com.rarepebble.scc.provider". The "diary" URI
 * returns a cursor over all diary items, and "preferences" returns a one-row cursor with the
 * calorie target and two flags given as 1 or 0. Insert, update and delete always throw, and query
 * throws for any URI it does not match.
 */
package com.rarepebble;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DiaryContentProvider extends ContentProvider {
	/**
	 * Created in onCreate but only opened by a diary query.
	 */
	private DiaryDatabase diaryDatabase;

	private static final UriMatcher uriMatcher;
    private static final int
    	DIARY = 1,
    	PREFERENCES = 2;
    
    static {
        // URIs that match neither path give NO_MATCH, so getType returns null for them and query
        // throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.rarepebble.scc.provider", "diary", DIARY);
        uriMatcher.addURI("com.rarepebble.scc.provider", "preferences", PREFERENCES);
    }

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new IllegalArgumentException("com.rarepebble.scc.provider is read-only."); }
	@Override public String getType(Uri uri) {
		switch(uriMatcher.match(uri)) {
		    // "dir" marks the diary as a list of rows, and "item" marks the preferences as a
		    // single row.
		    case DIARY: return "vnd.android.cursor.dir/vnd.com.rarepebble.scc.provider.diary";
		    case PREFERENCES: return "vnd.android.cursor.item/vnd.com.rarepebble.scc.provider.preferences";
		}
		return null;
	}
	@Override public Uri insert(Uri uri, ContentValues values) { throw new IllegalArgumentException("com.rarepebble.scc.provider is read-only."); }

	@Override
	public boolean onCreate() {
		// No database is opened here; opening waits for the first diary query.
		diaryDatabase = new DiaryDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result;
		// Neither branch uses projection, selection, selectionArgs or sortOrder.
		switch (uriMatcher.match(uri)) {
	    	case DIARY:
	    		result = queryDiary();
	    		break;
	    	case PREFERENCES:
	    		result = queryPreferences();
	    		break;
	    	default:
	    		throw new IllegalArgumentException(uri.toString());
		}
		return result;
	}

	private Cursor queryDiary() {
    	diaryDatabase.open();
		return diaryDatabase.getAllItems();
	}

	private Cursor queryPreferences() {
		// Three named columns, with room for one row.
		MatrixCursor cursor = new MatrixCursor(new String[] {"target", "targetIsMinimum", "showRemaining"}, 1);
		Context context = getContext();
		// The boolean settings are stored as 1 or 0 so callers can read them as ints.
		cursor.addRow(new Object[] {
			Preferences.getCalorieTarget(context)
			, Preferences.isTargetMinimum(context) ? 1 : 0
			, Preferences.shouldShowRemaining(context) ? 1 : 0
		});
		return cursor;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new IllegalArgumentException("com.rarepebble.scc.provider is read-only."); }
}
