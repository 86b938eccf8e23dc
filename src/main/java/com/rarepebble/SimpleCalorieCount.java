/*
 * Main activity: lists the entries for the day chosen in a DateSelectorView, with their total and
 * a bar measured against the calorie target. It opens DiaryDatabase in onCreate and closes it in
 * onDestroy. refresh requeries the day on resume, on selector clicks and after each successful
 * result. The add button and list clicks start other activities for a result, and onActivityResult
 * turns each returned intent into a copy, add, update or delete. A DbAdmin result reopens the
 * database instead. The options menu offers preferences and the DbAdmin operations, and passes the
 * shown day along.
 */
package com.rarepebble;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The diary's main screen: the selected day's entries, their total and the progress to the target.
 */
public class SimpleCalorieCount extends ListActivity {
	/**
	 * Request codes separate the results in onActivityResult; only REQUEST_ADMIN gets its own
	 * branch.
	 */
	private static final int REQUEST_ADD = 1, REQUEST_EDIT = 2, REQUEST_ADMIN = 3;
	private static final int MENU_PREFERENCES = 100;
	/** The DbAdmin operations that the menu offers; each item's id is its "operationId". */
	private static final int[] operationIds = { DbAdmin.DIALOG_PRE_BACKUP, DbAdmin.DIALOG_RESTORE,
		DbAdmin.DIALOG_PRE_EXPORT, DbAdmin.DIALOG_EXPORT_FILE, DbAdmin.DIALOG_PRE_PURGE };
	/**
	 * Parallel to operationIds: label i belongs to operation i, so the two arrays must keep the
	 * same length and order.
	 */
	private static final int[] operationLabels = { R.string.title_pre_backup, R.string.title_restore_files,
		R.string.title_pre_export, R.string.menu_hide, R.string.title_pre_purge };

	private DiaryDatabase database;
	private DateSelectorView dateSelector;

	/**
	 * Today with the time fixed at 12:00:00.000, the same time parseDate sets, so both give equal
	 * instants for the same day.
	 */
	public static Calendar todayAtNoon() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 12);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	/**
	 * The result of ItemEdit: an itemId of 0 adds an entry; a null name and value delete the entry.
	 */
	public static Intent newItemIntent(String name, String value, long itemId) {
		return new Intent().putExtra("name", name).putExtra("value", value).putExtra("_id", itemId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the layout is inflated
		// with it.
		Preferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		database = new DiaryDatabase(this);
		database.open();
		// Starts with no cursor; the refresh in onResume supplies the first one. The name and
		// value columns fill the row's two text views.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.autocomplete_item, null,
			new String[] { "name", "value" }, new int[] { R.id.name, R.id.value }));

		dateSelector = (DateSelectorView) findViewById(R.id.date_selector);
		dateSelector.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(SimpleCalorieCount.this, ItemAddTabs.class), REQUEST_ADD);
			}
		});

		// The countdown is reset before the message starts, so each countdown shows the message
		// only once.
		if (Preferences.shouldShowUpgradeMessage(this)) {
			Preferences.resetUpgradeCountdown(this);
			startActivity(new Intent(this, CrossPromoDialog.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		((CursorAdapter) getListAdapter()).changeCursor(null);
		// Runs after the adapter has given up its cursor, so no open cursor is left on the closed
		// database.
		database.close();
		super.onDestroy();
	}

	private void refresh() {
		// Cursor columns are 0 _id, 1 name and 2 value.
		Cursor cursor = database.getEntriesOn(dateSelector.date);
		int total = 0;
		// Sums the values in one pass before the adapter takes the cursor.
		while (cursor.moveToNext())
			total += cursor.getInt(2);
		((CursorAdapter) getListAdapter()).changeCursor(cursor);

		float target = Preferences.getCalorieTarget(this);
		BarView bar = (BarView) findViewById(R.id.bar);
		// A target of 0 or less hides the bar.
		bar.setVisibility(target > 0 ? View.VISIBLE : View.GONE);
		if (target > 0) {
			// wrongSide is true when a minimum target is not reached or a maximum target is
			// exceeded. For example, a maximum of 2000 with a total of 2500 gives progress 1.25 at
			// level 1.
			boolean wrongSide = Preferences.isTargetMinimum(this) ? total < target : total > target;
			bar.setProgress(total / target, wrongSide ? 1 : 0);
		}
		TextView totalText = (TextView) findViewById(R.id.total);
		// For example, a target of 2000 and a total of 2500 round to "-500".
		if (Preferences.shouldShowRemaining(this))
			totalText.setText(getString(R.string.remaining, Math.round(target - total)));
		else
			totalText.setText(getString(R.string.total, total));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The adapter's item is its cursor moved to position, so columns 1 and 2 hold the clicked
		// row's name and value, passed on as text.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		startActivityForResult(new Intent(this, ItemEdit.class).putExtra("_id", id)
			.putExtra("name", cursor.getString(1)).putExtra("value", cursor.getString(2)), REQUEST_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed activities change nothing and skip the refresh.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_ADMIN) {
			// A restore replaces the database file, so the diary is opened again.
			database.close();
			database.open();
		} else if (data.getLongArrayExtra(ItemPick.idBatchExtra) != null) {
			for (long id : data.getLongArrayExtra(ItemPick.idBatchExtra))
				database.copyItem(id, dateSelector.date);
		} else {
			// Otherwise the intent has the newItemIntent shape; a missing _id reads as 0, which
			// adds an entry.
			saveItem(data.getLongExtra("_id", 0), data.getStringExtra("name"), data.getStringExtra("value"));
		}
		refresh();
	}

	private void saveItem(long id, String name, String valueText) {
		// A null name means delete. This is checked before parsing because the value is then null
		// too.
		if (name == null) {
			database.deleteItem(id);
			return;
		}
		int value;
		try {
			// The value must be a whole number that fits in an int. Text such as "lots", an empty
			// value or an overflow saves nothing.
			value = Integer.parseInt(valueText);
		} catch (NumberFormatException e) {
			return;
		}
		if (name.length() == 0)
			return;
		// An id of 0 adds the entry to the shown day; any other id updates in place and keeps the
		// entry's date.
		if (id == 0)
			database.addItem(dateSelector.date, name, value);
		else
			database.updateItem(id, name, value);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences);
		// Each operation id doubles as its menu item id, which lets onOptionsItemSelected forward
		// it.
		for (int i = 0; i < operationIds.length; i++)
			menu.add(Menu.NONE, operationIds[i], Menu.NONE, operationLabels[i]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every other item is a DbAdmin operation. Its id and the shown day as yyyy-MM-dd go as
		// extras, and REQUEST_ADMIN makes a successful result reopen the database.
		if (item.getItemId() == MENU_PREFERENCES)
			startActivity(new Intent(this, Preferences.class));
		else
			startActivityForResult(new Intent(this, DbAdmin.class).putExtra("operationId", item.getItemId())
				.putExtra("selectedDate", DiaryDatabase.formatDate(dateSelector.date)), REQUEST_ADMIN);
		return true;
	}
}
