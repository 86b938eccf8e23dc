package com.rarepebble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Diary entries and settings that tests start from, and the steps that carry intents between activities. */
final class TestData {
	static Calendar day(int offset) {
		Calendar day = SimpleCalorieCount.todayAtNoon();
		day.add(Calendar.DATE, offset);
		return day;
	}

	static DiaryDatabase database() {
		return new DiaryDatabase(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * Opens and closes its own connection for each entry, so tests hold no open database.
	 */
	static void add(int dayOffset, String name, int value) {
		DiaryDatabase database = database();
		database.addItem(day(dayOffset), name, value);
		database.close();
	}

	static SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/** Runs the main looper until the condition holds, as background tasks post their results to it. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 1000 rounds of 5 ms, about five seconds, without failing, so callers must
		// assert the condition themselves.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity that from started for a result, CrossPromoDialog passed over. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started;
		// When no started activity is left, started is null and the loop throws a
		// NullPointerException.
		do started = shadowOf(from).getNextStartedActivityForResult();
		while (started.intent.getComponent().getClassName().equals(CrossPromoDialog.class.getName()));
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	static void returnResult(Activity to, Activity from) {
		// receiveResult matches the pending request by this intent's component, so it names the
		// class of from.
		shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Each row's text views, joined by spaces. */
	static List<String> listed(ListActivity activity) {
		ListView list = activity.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row each time rather than reuse
			// one.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.value)).getText());
		}
		return rows;
	}

	/** The named column of every row, the cursor closed after. */
	static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		// Reads from the cursor's current position, so rows it has already passed are skipped.
		while (cursor.moveToNext())
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		cursor.close();
		return values;
	}

	static void pickRows(ItemPick pick, int... positions) {
		ListView list = pick.getListView();
		for (int position : positions)
			list.getAdapter().getView(position, null, list).performClick();
	}
}
