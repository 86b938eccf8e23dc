/*
 * Edits one diary item's name and value, or adds a new one when the launch intent carries no "_id"
 * (itemId 0). onCreate opens the database and fills the fields from intent extras. It wires the
 * name box to suggestions, and picking one also copies that item's value. Confirm and delete both
 * pass the outcome through ItemAddTabs.setResultWithParent, and a calculator's rounded result
 * comes back through onActivityResult. The database opened in onCreate is closed in onDestroy.
 */
package com.rarepebble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

public class ItemEdit extends Activity {
    long itemId;
    DiaryDatabase database;

    AutoCompleteTextView nameInput;
    EditText valueInput;

    /**
     * Must run after database.open(), because the empty-string search fills the adapter's first
     * cursor.
     */
    void setupNameAutocomplete (final AutoCompleteTextView autoComplete, final TextView textView) {
        boolean orderByDate = Preferences.isOrderByDate(this);
        Cursor cursor = database.searchItems("", orderByDate);
        startManagingCursor (cursor);

        autoComplete.setAdapter(new NameSuggestionAdapter(this, cursor, database, orderByDate));
        // A threshold of 1 starts suggesting after the first typed character.
        autoComplete.setThreshold (1);
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // CursorAdapter ids come from the rows' _id column, so id is the chosen item's
            // database id, and its stored value replaces the value field's text.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = database.getValueOfItem(id);
                textView.setText (value);
                autoComplete.dismissDropDown();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any other result, such as backing out of the calculator, leaves the value field as it
    	// was.
    	if (resultCode == RESULT_OK) {
    		String result = data.getStringExtra("result");
    		try {
    			// The calculator returns text, which is rounded to a whole number: "12.6" becomes
    			// 13 and "-3.5" becomes -3. Text that is not a number is ignored.
    			int value = Math.round(Float.parseFloat(result));
    			valueInput.setText(Integer.toString(value));
    		} catch (NumberFormatException e) {}
    	}
    }

	@Override
    protected void onCreate (Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        Preferences.applyTheme(this);
        super.onCreate (savedInstanceState);
        setContentView (R.layout.item_edit);

        nameInput = (AutoCompleteTextView) findViewById (R.id.name_autocomplete);
        valueInput = (EditText) findViewById (R.id.value);

        database = new DiaryDatabase(this);
        database.open();

        Intent i = getIntent();
        // 0 is both the default when no id is passed and the marker for a new item; it picks the
        // title, hides delete and enables the hint below.
        itemId = i.getLongExtra("_id", 0);
        nameInput.setText(i.getStringExtra("name"));
        valueInput.setText(i.getStringExtra("value"));

        setTitle (itemId == 0 ? R.string.title_add_item : R.string.title_edit_item);

        setupNameAutocomplete(nameInput, valueInput);
        
        // Leaving by the back button therefore reports cancellation; only the two buttons replace
        // this with RESULT_OK.
        setResult(RESULT_CANCELED);
        findViewById(R.id.edit_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = SimpleCalorieCount.newItemIntent(nameInput.getText().toString(), valueInput.getText().toString(), itemId);
				ItemAddTabs.setResultWithParent(ItemEdit.this, RESULT_OK, intent);
				finish();
			}
		});
        findViewById(R.id.edit_delete).setVisibility(itemId == 0 ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.edit_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null name and value with the existing id is how a deletion is sent back.
				Intent intent = SimpleCalorieCount.newItemIntent(null, null, itemId);
				ItemAddTabs.setResultWithParent(ItemEdit.this, RESULT_OK, intent);
				finish();
			}
		});
        if (itemId == 0) {
	        // Each time the value field gains focus, a long toast at the top says negative values
	        // are for exercise.
	        valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						Toast toast = Toast.makeText(ItemEdit.this, R.string.label_negative_for_exercise, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				}
			});
        }
	    findViewById(R.id.launchCalculatorButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ItemEdit.this, Calculator.class).
						putExtra("initialValue", ItemEdit.this.valueInput.getText().toString());
				startActivityForResult(intent, 0);
			}
		});
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    /**
     * Each suggestion row shows column 1 as the name and column 2 as the value. convertToString
     * puts the name into the box when a row is picked.
     */
    public static class NameSuggestionAdapter extends CursorAdapter implements Filterable {
        DiaryDatabase database;
        boolean orderByDate;

        public NameSuggestionAdapter(Context context, Cursor cursor, DiaryDatabase database, boolean orderByDate) {
            super(context, cursor);
            this.database = database;
            this.orderByDate = orderByDate;
        }

        public String getNameFromCursor(Cursor cursor) {
            return cursor.getString(1);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(cursor.getString(1));
            TextView value = (TextView) view.findViewById(R.id.value);
            value.setText(cursor.getString(2));
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return getNameFromCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(
                    R.layout.autocomplete_item, parent, false);
        }

        /**
         * Runs as the typed text changes. A FilterQueryProvider set on the adapter takes
         * precedence; otherwise the database is searched with the same ordering as the first
         * cursor.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            return database.searchItems(constraint, orderByDate);
        }
    }

    @Override
    protected void onPause() {
        // Writes the current field text back into the launch intent under the same keys that
        // onCreate reads.
        Intent i = getIntent();
        i.putExtra("name", nameInput.getText().toString());
        i.putExtra("value", valueInput.getText().toString());
        super.onPause();
    }
}
