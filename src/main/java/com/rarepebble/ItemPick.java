/*
 * Lets the user tick rows and returns their ids as a long[] under idBatchExtra. With
 * groupByDayExtra set, it lists one day's entries chosen on a date selector, with select-all and
 * select-none buttons. Otherwise it lists all items with text filtering, ordered as
 * orderByDateExtra says. The ticked ids live in selectedIds, which PickListAdapter reads when
 * binding rows and updates on taps. They are saved with the chosen date across instance-state
 * saves.
 */
package com.rarepebble;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TreeSet;

public class ItemPick extends ListActivity
{
    private DiaryDatabase database;
    /**
     * Being a sorted set, it stores a twice-ticked id once, and getSelectedIds returns the ids in
     * ascending order.
     */
    private TreeSet<Long> selectedIds = new TreeSet<Long>();
    public static String orderByDateExtra = "orderByDate";
    public static String groupByDayExtra = "groupByDay";
    public static String messageIdExtra = "messageId";
    public static String idBatchExtra = "id_batch";

    private void setItemSelected (long id, boolean selected) {
        if (selected) selectedIds.add(id);
        else selectedIds.remove(id);
        updateSelectButtons();
    }

    private void restoreSelection (Bundle savedInstanceState) {
        // Null on a first launch, when there is nothing to restore.
        if (savedInstanceState == null) return;

        DateSelectorView dateselector = (DateSelectorView) findViewById(R.id.date_selector);
        String selectedDate = savedInstanceState.getString("selectedDate");
        // The date selector exists only in the day-picker layout, so this step is skipped in item
        // mode.
        if (selectedDate != null && dateselector != null)
            dateselector.setDate (DiaryDatabase.parseDate(selectedDate));

        long[] idArray = savedInstanceState.getLongArray(idBatchExtra);
        if (idArray != null)
            for (int i = 0; i < idArray.length; i++)
                selectedIds.add(idArray[i]);
    }

    /**
     * changeCursor closes the old cursor, so it is first released from activity management.
     * Rebinding also refreshes every checkbox from selectedIds.
     */
    private void swapCursor (PickListAdapter adapter, Cursor newCursor) {
        Cursor oldCursor = adapter.getCursor();
        if (oldCursor != null) stopManagingCursor (oldCursor);
        startManagingCursor (newCursor);
        adapter.changeCursor(newCursor);
    }

    /**
     * Replaces the selection with every entry id on the given day; this cursor is not managed, so
     * it is closed here.
     */
    private void selectDay (Calendar day) {
        Cursor cursor = database.getEntriesOn(day);
        int idIndex = cursor.getColumnIndex("_id");
        selectedIds.clear();
        // A fresh cursor sits before the first row, so the first moveToNext lands on row 0.
        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext())
            selectedIds.add(cursor.getLong(idIndex));
        cursor.close();
    }

    private void loadItems (final boolean orderByDate) {
        setContentView(R.layout.pick);
        Cursor cursor = this.database.searchItems("", orderByDate);
        startManagingCursor (cursor);

        PickListAdapter adapter = new PickListAdapter(ItemPick.this, cursor);
        setListAdapter(adapter);
        getListView().setTextFilterEnabled(true);

        // Each typed constraint becomes a new database search with the same ordering.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                return database.searchItems(constraint, orderByDate);
            }
        });
    }

    private long[] getSelectedIds () {
        Long[] boxedArray = selectedIds.toArray(new Long[] {});
        long[] ids = new long[boxedArray.length];
        for (int n = 0; n < ids.length; n++) ids[n] = boxedArray[n];
        return ids;
    }

    private void setupDayPicker ()
    {
        setContentView (R.layout.pick_from_day);

        final DateSelectorView dayPicker = (DateSelectorView) findViewById(R.id.date_selector);
        // The date is cloned so shifting it leaves the selector's Calendar untouched until
        // setDate. The day-offset preference is subtracted: an offset of 1 starts one day earlier
        // than the initial date.
        Calendar today = (Calendar) dayPicker.date.clone();
        today.add(Calendar.DAY_OF_MONTH, -Preferences.getDayOffset(this));
        dayPicker.setDate (today);

        Cursor cursor = database.getEntriesOn (dayPicker.date);
        startManagingCursor (cursor);
        final PickListAdapter adapter = new PickListAdapter(ItemPick.this, cursor);
        setListAdapter(adapter);

        updateSelectButtons();
        dayPicker.setOnClickListener (new View.OnClickListener() {
            public void onClick (View v) {
                // A new day's entries carry other ids, so the selection is cleared.
                swapCursor(adapter, database.getEntriesOn(dayPicker.date));
                selectedIds.clear();
                updateSelectButtons();
            }
        });

        findViewById(R.id.pick_select_none).setVisibility (View.VISIBLE);
        findViewById(R.id.pick_select_none).setOnClickListener (new View.OnClickListener() {
            public void onClick (View v) {
                selectedIds.clear();
                swapCursor(adapter, database.getEntriesOn (dayPicker.date));
                updateSelectButtons();
            }
        });

        findViewById(R.id.pick_select_all).setVisibility (View.VISIBLE);
        findViewById(R.id.pick_select_all).setOnClickListener (new View.OnClickListener() {
            public void onClick (View v) {
                // selectDay fills the set before swapCursor rebinds the rows, so every checkbox
                // shows ticked.
                selectDay (dayPicker.date);
                swapCursor(adapter, database.getEntriesOn (dayPicker.date));
                updateSelectButtons();
            }
        });
    }

    private void updateSelectButtons()
    {
        findViewById(R.id.pick_select_none).setEnabled(!selectedIds.isEmpty());
        // Select-all stays enabled while fewer ids are ticked than rows listed: 2 of 3 enables it,
        // 3 of 3 disables it.
        findViewById(R.id.pick_select_all).setEnabled(selectedIds.size() < getListAdapter().getCount());
    }

	@Override
    public void onCreate (Bundle savedInstanceState)
    {
        Preferences.applyTheme (this);
        super.onCreate (savedInstanceState);

        database = new DiaryDatabase(this);
        database.open();

        boolean groupByDay = getIntent().getBooleanExtra(groupByDayExtra, false);
        if (groupByDay)
            setupDayPicker();
        else {
            boolean orderByDate = getIntent().getBooleanExtra(orderByDateExtra, true);
            loadItems(orderByDate);
        }

        // The default 0 shows no message; a positive value is a string resource to display.
        int messageId = getIntent().getIntExtra(messageIdExtra, 0);
        if (messageId > 0) {
            TextView message = (TextView) findViewById (R.id.message);
            message.setText(messageId);
            message.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.edit_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent().putExtra(idBatchExtra, getSelectedIds());
                ItemAddTabs.setResultWithParent(ItemPick.this, RESULT_OK, intent);
                finish();
            }
        });

        // Runs after the layout exists, because the saved date is written into the date selector
        // found in it.
        restoreSelection (savedInstanceState);
    }

    @Override
    protected void onDestroy () {
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        outState.putLongArray (idBatchExtra, getSelectedIds());
        DateSelectorView dateselector = (DateSelectorView) findViewById(R.id.date_selector);
        if (dateselector != null)
            outState.putString ("selectedDate", DiaryDatabase.formatDate (dateselector.date));
        super.onSaveInstanceState (outState);
    }

    private class PickListAdapter extends ResourceCursorAdapter
    {
        public PickListAdapter (Context context, Cursor cursor) {
            super (context, R.layout.pick_list_item, cursor);
        }

        @Override
        public void bindView (View view, Context context, Cursor cursor) {
            TextView itemName = (TextView) view.findViewById (R.id.item_name);
            itemName.setText (cursor.getString (cursor.getColumnIndex ("name")));

            final CheckBox checkBox = (CheckBox) view.findViewById (R.id.item_check);
            final long itemId = cursor.getLong (cursor.getColumnIndex ("_id"));
            // Rows are recycled, so the checkbox is reset from selectedIds on every bind rather
            // than keeping an old row's state.
            checkBox.setChecked (selectedIds.contains(itemId));

            view.setOnClickListener (new View.OnClickListener() {
                public void onClick (View v) {
                    // A tap anywhere on the row flips the checkbox and the set together, keeping
                    // them in step.
                    boolean selected = !checkBox.isChecked();
                    checkBox.setChecked (selected);
                    setItemSelected (itemId, selected);
                }
            });
        }

        @Override
        public View newView (Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate (R.layout.pick_list_item, parent, false);
        }
    }
}
