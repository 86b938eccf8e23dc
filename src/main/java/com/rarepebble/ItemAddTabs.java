package com.rarepebble;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

// Tabs for adding an item: a new-item editor and item lists by date, name and day.
public class ItemAddTabs extends TabActivity {

	/**
	 * Each tab needs a distinct action: intents that differ only in extras count as equal, and the
	 * action also serves as the tab tag.
	 */
	private void addTab(Class<?> activity, int iconId, int labelId, boolean orderByDate, boolean groupByDay, String intentAction) {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(intentAction)
			.setClass(this, activity)
			.putExtra(ItemPick.orderByDateExtra, orderByDate)
			.putExtra(ItemPick.groupByDayExtra, groupByDay)
		;
		tabHost.addTab(tabHost.newTabSpec(intentAction)
			.setIndicator(getString(labelId), getResources().getDrawable(iconId))
			.setContent(intent)
		);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Preferences.applyTheme(this);//basic
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_item_tabs);
		
		addTab(ItemEdit.class, R.drawable.ic_tab_add_new, R.string.tab_edit, true, false, "com.rarepebble.scc.action.disambiguate0");
		addTab(ItemPick.class, R.drawable.ic_tab_by_date, R.string.tab_by_date, true, false, "com.rarepebble.scc.action.disambiguate1");
		// The by-name tab opens with orderByDate set to false, so its list is ordered by name.
		addTab(ItemPick.class, R.drawable.ic_tab_alpha, R.string.tab_by_name, false, false, "com.rarepebble.scc.action.disambiguate2");
		addTab(ItemPick.class, R.drawable.ic_tab_by_day, R.string.tab_by_day, true, true, "com.rarepebble.scc.action.disambiguate3");
		
		// TODO: the keyboard shouldn't be required when there are items listed, but in the ItemEdit tab it should be brought back automatically.
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String action) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View focus = ItemAddTabs.this.getCurrentFocus();
				if (focus != null) {
					// The keyboard is hidden when switching tabs; with no focused view there is
					// nothing to hide.
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			}
		});

		setResult(RESULT_CANCELED);// until the tab results provide overrides.
	}
	
	/**
	 * Inside a TabActivity the child's own result is not returned to the caller, so the result is
	 * also set on the parent when there is one.
	 */
	public static void setResultWithParent(Activity activity, int result, Intent intent) {
		activity.setResult(result, intent);
		if (activity.getParent() != null) {
			activity.getParent().setResult(result, intent);
		}
	}
}
