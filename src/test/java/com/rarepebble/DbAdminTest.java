/*
 * Robolectric tests of the DbAdmin operations, started from the main screen's menu: backup and
 * restore, refusing a file that is not a diary, HTML export, purge, missing storage and hiding
 * items. Each test seeds entries with TestData.add. It then steps through the dialogs with helpers
 * that read and click the latest AlertDialog, and checks the files written under CalorieDiary in
 * external storage or the rows left in the diary. Storage is marked mounted before each test, and
 * main is built on the first operation call.
 */
package com.rarepebble;

import static com.rarepebble.TestData.add;
import static com.rarepebble.TestData.column;
import static com.rarepebble.TestData.day;
import static com.rarepebble.TestData.listed;
import static com.rarepebble.TestData.next;
import static com.rarepebble.TestData.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdminTest {
	/**
	 * Built lazily by operation and shared by every later operation in the same test.
	 */
	SimpleCalorieCount main;

	@Before
	public void mountStorage() {
		// Backup, restore and export use external storage; withoutStorageBackupShowsNoStorage
		// overrides this state afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the main screen and chooses its menu item for the DbAdmin operation. */
	private DbAdmin operation(int operationId) {
		if (main == null)
			main = Robolectric.buildActivity(SimpleCalorieCount.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// The menu must be populated before findItem can locate the operation's item.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(operationId));
		// Returns the DbAdmin activity that the menu click started from main.
		return next(main, DbAdmin.class);
	}

	private AlertDialog dialog() {
		// The helpers always act on the most recently shown AlertDialog, which is the one the last
		// step opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
	}

	/** Confirms the dialog and waits until any background task has shown its outcome. */
	private void ok() throws InterruptedException {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits while a ProgressDialog is the latest dialog, then runs the queued main-thread work
		// so the outcome dialog exists before anything is asserted.
		TestData.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File exported(String name) {
		// Resolves against the external storage directory, matching the paths shown in the
		// messages.
		return new File(Environment.getExternalStorageDirectory(), "CalorieDiary/" + name);
	}

	private List<String> allEntries() {
		// Opens a separate connection so it reads the rows as DbAdmin left them, then closes it.
		DiaryDatabase database = TestData.database();
		List<String> names = column(database.getItemsWhere(""), "name");
		database.close();
		return names;
	}

	@Test
	public void backupIsRestoredAfterDiaryChanged() throws Exception {
		add(0, "Tea", 40);
		DbAdmin admin = operation(DbAdmin.DIALOG_PRE_BACKUP);
		// With an empty folder, the first backup is numbered 001.
		assertEquals("Back up the diary to CalorieDiary/backup_001.db?", message());
		ok();
		assertEquals("Done", title());
		assertTrue(exported("backup_001.db").isFile());
		// Hands DbAdmin's result to main, so main reopens the diary.
		returnResult(main, admin);

		add(0, "Cake", 400);
		admin = operation(DbAdmin.DIALOG_RESTORE);
		// The first ok confirms the offered backup file and the second confirms the replacement.
		ok();
		assertEquals("Replace the diary with backup_001.db?", message());
		ok();
		assertEquals("The diary was restored.", message());
		assertEquals(Activity.RESULT_OK, shadowOf(admin).getResultCode());
		returnResult(main, admin);
		// Cake was added after the backup, so the restore removes it.
		assertEquals(List.of("Tea 40"), listed(main));
	}

	@Test
	public void fileThatIsNotADiaryIsRefused() throws Exception {
		add(0, "Tea", 40);
		exported("").mkdirs();
		// A plain text file inside the restore folder.
		Files.writeString(exported("notes.db").toPath(), "not a diary");
		DbAdmin admin = operation(DbAdmin.DIALOG_RESTORE);
		ok();
		ok();
		assertEquals("Failed", title());
		assertTrue(message().endsWith("The file is not a diary."));
		// A cancelled result keeps main from reopening the diary, which keeps its single entry.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(admin).getResultCode());
		assertEquals(List.of("Tea"), allEntries());
	}

	@Test
	public void selectedDayAndItsWeekAreExported() throws Exception {
		add(-8, "Gruel", 1);
		// The name contains & and < so that HTML escaping can be checked below.
		add(-2, "Fish & <chips>", 600);
		add(0, "Tea", 40);
		add(0, "Scone", 250);
		operation(DbAdmin.DIALOG_PRE_EXPORT);
		ok();
		assertEquals("The diary was exported to CalorieDiary/diary_001.html.", message());
		String html = Files.readString(exported("diary_001.html").toPath(), StandardCharsets.UTF_8);
		assertTrue(html.startsWith("<html>"));
		// The default export covers only the selected day: its two rows in insertion order and a
		// total row of 40 + 250 = 290.
		assertTrue(html.contains("<tr><td>Tea</td><td align=\"right\">40</td></tr>\n<tr><td>Scone</td><td align=\"right\">250</td></tr>\n"
			+ "<tr><th></th><th align=\"right\">290</th></tr>\n"));
		// The day -2 entry lies outside the selected day.
		assertFalse(html.contains("chips"));

		operation(DbAdmin.DIALOG_PRE_EXPORT);
		// Choice 1 widens the export to the selected day's week, which covers day -2 but not day
		// -8, as the checks below show.
		choose(1);
		ok();
		html = Files.readString(exported("diary_002.html").toPath(), StandardCharsets.UTF_8);
		Date fishDay = day(-2).getTime();
		// The day header shows the weekday and locale date, and the name is escaped to &amp;, &lt;
		// and &gt;.
		assertTrue(html.contains("<tr><th colspan=\"2\">" + DateFormat.format("EEEE", fishDay) + "<br>"
			+ DateFormat.getDateFormat(main).format(fishDay) + "</th></tr>\n"
			+ "<tr><td>Fish &amp; &lt;chips&gt;</td><td align=\"right\">600</td></tr>\n"
			+ "<tr><th></th><th align=\"right\">600</th></tr>\n"));
		assertTrue(html.contains("Scone"));
		assertFalse(html.contains("Gruel"));
	}

	@Test
	public void purgeConfirmsCountAndRemovesOlderEntries() throws Exception {
		add(-40, "Stale", 100);
		add(-10, "Older", 100);
		add(0, "Tea", 40);
		DbAdmin admin = operation(DbAdmin.DIALOG_PRE_PURGE);
		// Choice 3 reaches back far enough to cover both the -40 and -10 entries, so the
		// confirmation counts 2.
		choose(3);
		ok();
		assertEquals("Delete 2 entries?", message());
		ok();
		// A completed purge finishes DbAdmin.
		assertTrue(admin.isFinishing());
		assertEquals(List.of("Tea"), allEntries());
	}

	@Test
	public void withoutStorageBackupShowsNoStorage() {
		// This runs after mountStorage, so it replaces the mounted state for this test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		operation(DbAdmin.DIALOG_PRE_BACKUP);
		assertEquals("No storage", title());
	}

	@Test
	public void hiddenItemsLeaveItemLists() {
		add(-2, "Crisps", 180);
		add(-1, "Apple", 95);
		add(-1, "Beer", 200);
		// In the main menu this operation carries the menu_hide label. It opens ItemPick with the
		// hide usage text shown.
		DbAdmin admin = operation(DbAdmin.DIALOG_EXPORT_FILE);
		ItemPick pick = next(admin, ItemPick.class);
		TextView message = (TextView) pick.findViewById(R.id.message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(pick.getString(R.string.hide_usage), message.getText().toString());
		// Picks two of the three rows; Beer is the unpicked one, as the search result below shows.
		TestData.pickRows(pick, 0, 2);
		pick.findViewById(R.id.edit_confirm).performClick();
		returnResult(admin, pick);
		assertEquals(Activity.RESULT_OK, shadowOf(admin).getResultCode());

		DiaryDatabase database = TestData.database();
		// Hidden names disappear from searchItems.
		assertEquals(List.of("Beer"), column(database.searchItems("", true), "name"));
		database.close();
		// Hiding keeps the rows themselves, so all three entries remain.
		assertEquals(3, allEntries().size());
	}
}
