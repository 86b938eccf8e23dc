/*
 * Robolectric tests of DiaryDatabase queries and of the content provider that serves the diary and
 * the settings. The field opens a database through TestData for each test and @After closes it,
 * while entries are seeded with TestData.add.
 */
package com.rarepebble;

import static com.rarepebble.TestData.add;
import static com.rarepebble.TestData.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryDatabaseTest {
	DiaryDatabase database = TestData.database();

	@After
	public void close() {
		database.close();
	}

	@Test
	public void providerServesDiaryAndSettingsAndRefusesTheRest() {
		add(0, "Tea", 40);
		// The settings are stored as a string and a boolean. The provider reports them as a float
		// target and 0 or 1 flags.
		TestData.settings().putString("calorie_target", "1500").putBoolean("show_remaining", true).commit();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri diary = Uri.parse("content://com.rarepebble.scc.provider/diary");
		// The diary URI returns the table's rows, so the single seeded entry is listed.
		assertEquals(List.of("Tea"), column(resolver.query(diary, null, null, null, null), "name"));

		Cursor settings = resolver.query(Uri.parse("content://com.rarepebble.scc.provider/preferences"), null, null, null, null);
		settings.moveToFirst();
		assertEquals(1500, settings.getFloat(settings.getColumnIndexOrThrow("target")), 0);
		// target_is_minimum was never set, so it reads as 0.
		assertEquals(0, settings.getInt(settings.getColumnIndexOrThrow("targetIsMinimum")));
		assertEquals(1, settings.getInt(settings.getColumnIndexOrThrow("showRemaining")));
		settings.close();

		// Both an unknown path and an insert are refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
			() -> resolver.query(Uri.parse("content://com.rarepebble.scc.provider/other"), null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(diary, new ContentValues()));
	}

	@Test
	public void searchItemsFiltersByPrefixInBothOrdersAndLeavesHiddenOut() {
		add(-4, "Apple", 90);
		add(-3, "apricot", 50);
		add(-2, "Bread", 80);
		add(-1, "Apple", 95);
		// "AP" matches Apple and apricot regardless of case. Apple's newest row is day -1 with 95,
		// so it comes first and gives a count of 2.
		Cursor latestApple = database.searchItems("AP", true);
		latestApple.moveToFirst();
		assertEquals("Apple", latestApple.getString(1));
		assertEquals("95", latestApple.getString(2));
		assertEquals(2, latestApple.getCount());
		latestApple.close();
		// Date order, newest first: Apple (-1), Bread (-2), apricot (-3).
		assertEquals(List.of("Apple", "Bread", "apricot"), column(database.searchItems(null, true), "name"));
		// Case-insensitive name order puts apricot before Bread.
		assertEquals(List.of("Apple", "apricot", "Bread"), column(database.searchItems("", false), "name"));

		Cursor apple = database.searchItems("Apple", true);
		apple.moveToFirst();
		// Hiding through one Apple id hides both Apple rows.
		database.hideItem(apple.getLong(0));
		apple.close();
		assertEquals(List.of("Bread", "apricot"), column(database.searchItems("", true), "name"));
		// The hidden entry still appears on its own day.
		assertEquals(List.of("Apple"), column(database.getEntriesOn(TestData.day(-1)), "name"));
	}

	@Test
	public void itemsWhereComeInDateOrder() {
		add(0, "Tea", 40);
		add(-2, "Soup", 200);
		add(-1, "Stew", 300);
		// Ordered by date, oldest first, regardless of insertion order.
		assertEquals(List.of("Soup", "Stew", "Tea"), column(database.getItemsWhere(""), "name"));
		// The clause is passed with its leading "where".
		assertEquals(List.of(DiaryDatabase.formatDate(TestData.day(-2))), column(database.getItemsWhere("where name = 'Soup'"), "date"));
	}
}
