/*
 * Robolectric tests of the main screen and the screens it opens. They cover adding through the
 * ItemAddTabs tabs, copying picked items or a whole day, editing and deleting, name suggestions,
 * the calculator, the date buttons, the target bar, the upgrade message and the light theme. start
 * builds main only after a test has seeded its entries or settings, because onCreate and onResume
 * read them. tab builds a tab's activity from its TabHost intent and sets tabs as its parent, and
 * TestData.returnResult passes a finished activity's result back to the screen that started it.
 */
package com.rarepebble;

import static com.rarepebble.TestData.add;
import static com.rarepebble.TestData.listed;
import static com.rarepebble.TestData.next;
import static com.rarepebble.TestData.pickRows;
import static com.rarepebble.TestData.returnResult;
import static com.rarepebble.TestData.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleCalorieCountTest {
	ActivityController<SimpleCalorieCount> controller;
	SimpleCalorieCount main;
	ItemAddTabs tabs;

	private void start() {
		// setup creates, starts and resumes main, so the list already shows today.
		controller = Robolectric.buildActivity(SimpleCalorieCount.class).setup();
		main = controller.get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Add, then ItemAddTabs' tab, with the tabs activity as its parent, as the TabHost embeds it. */
	private <T extends Activity> T tab(int index, Class<T> type) {
		main.findViewById(R.id.add).performClick();
		tabs = next(main, ItemAddTabs.class);
		// Each tab's content intent is found by the tag prefix with the tab index appended.
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("com.rarepebble.scc.action.disambiguate" + index)).getContentAsIntent();
		T child = Robolectric.buildActivity(type, intent).setup().get();
		// With tabs as the parent, the child's result passes through tabs, which is why the
		// callers return results from tabs to main.
		shadowOf(child).setParent(tabs);
		return child;
	}

	private void addThroughEditTab(String name, String value) {
		ItemEdit edit = tab(0, ItemEdit.class);
		edit.nameInput.setText(name);
		edit.valueInput.setText(value);
		edit.findViewById(R.id.edit_confirm).performClick();
		returnResult(main, tabs);
	}

	@Test
	public void startsOnTodayWithTotal() {
		add(0, "Toast", 120);
		add(-1, "Soup", 200);
		start();
		// The day text starts with a relative label followed by a newline.
		assertTrue(text(main, R.id.dayText).startsWith("Today\n"));
		assertEquals(List.of("Toast 120"), listed(main));
		assertEquals("Total: 120", text(main, R.id.total));
		// No target is set, so refresh hides the bar.
		assertEquals(View.GONE, main.findViewById(R.id.bar).getVisibility());
	}

	@Test
	public void newEntryThroughEditTabGoesOnSelectedDay() {
		start();
		// Moves to yesterday; saveItem adds to the shown day, so the new entry is dated yesterday.
		main.findViewById(R.id.buttonPrev).performClick();
		assertTrue(text(main, R.id.dayText).startsWith("Yesterday\n"));
		addThroughEditTab("Apple", "95");
		assertEquals(List.of("Apple 95"), listed(main));
		assertEquals("Total: 95", text(main, R.id.total));
		main.findViewById(R.id.buttonToday).performClick();
		assertEquals(List.of(), listed(main));
	}

	@Test
	public void emptyNameOrValueAddsNothing() {
		start();
		// saveItem drops an empty name and a non-numeric value alike.
		addThroughEditTab("", "100");
		addThroughEditTab("Cake", "lots");
		assertEquals(List.of(), listed(main));
	}

	@Test
	public void pickedItemsByNameAreCopiedToSelectedDay() {
		add(-3, "Bread", 80);
		add(-2, "Apple", 95);
		add(-1, "Bread", 90);
		start();
		ItemPick pick = tab(2, ItemPick.class);
		// ItemPick lists Bread once, with its newest value of 90. Copying rows 0 and 1 adds both
		// names to today.
		pickRows(pick, 0, 1);
		pick.findViewById(R.id.edit_confirm).performClick();
		returnResult(main, tabs);
		assertEquals(List.of("Apple 95", "Bread 90"), listed(main));
	}

	@Test
	public void dayIsCopiedThroughByDayTabWithNoneAndAll() {
		// With this day_offset setting, the by-day tab lists the day -7 entries, which gives the
		// two rows counted below.
		settings().putString("day_offset", "_7").commit();
		add(-1, "Porridge", 150);
		add(-7, "Egg", 70);
		add(-7, "Juice", 110);
		start();
		ItemPick pick = tab(3, ItemPick.class);
		Button all = (Button) pick.findViewById(R.id.pick_select_all);
		Button none = (Button) pick.findViewById(R.id.pick_select_none);
		assertEquals(2, pick.getListAdapter().getCount());
		all.performClick();
		// Select all is disabled while everything is selected, and select none is disabled while
		// nothing is selected.
		assertFalse(all.isEnabled());
		none.performClick();
		assertFalse(none.isEnabled());
		all.performClick();
		pick.findViewById(R.id.edit_confirm).performClick();
		returnResult(main, tabs);
		assertEquals(List.of("Egg 70", "Juice 110"), listed(main));
	}

	@Test
	public void entryIsChangedAndDeletedThroughItemEdit() {
		add(0, "Pasta", 400);
		add(0, "Salad", 150);
		start();
		ListView list = main.getListView();
		// The adapter's item id is the entry's _id, which onListItemClick passes on to ItemEdit.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		ItemEdit edit = next(main, ItemEdit.class);
		assertEquals("Pasta", edit.nameInput.getText().toString());
		// Only the value changes; the name and the date stay as they were.
		edit.valueInput.setText("450");
		edit.findViewById(R.id.edit_confirm).performClick();
		returnResult(main, edit);
		assertEquals(List.of("Pasta 450", "Salad 150"), listed(main));

		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		edit = next(main, ItemEdit.class);
		// Delete returns a null name, which saveItem treats as deleteItem.
		edit.findViewById(R.id.edit_delete).performClick();
		returnResult(main, edit);
		assertEquals(List.of("Pasta 450"), listed(main));
		assertEquals("Total: 450", text(main, R.id.total));
	}

	@Test
	public void nameSuggestionFillsValue() throws Exception {
		add(-2, "Bread", 80);
		add(-1, "Banana", 105);
		start();
		ItemEdit edit = tab(0, ItemEdit.class);
		edit.nameInput.setText("ban");
		// Suggestions are filtered asynchronously, so this waits until the two seeded names narrow
		// to those matching "ban".
		TestData.idleUntil(() -> edit.nameInput.getAdapter().getCount() < 2);
		assertEquals(1, edit.nameInput.getAdapter().getCount());
		edit.nameInput.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		edit.nameInput.setListSelection(0);
		edit.nameInput.performCompletion();
		// The completion fills the name, and the value field takes that item's latest value.
		assertEquals("Banana", edit.nameInput.getText().toString());
		assertEquals("105", edit.valueInput.getText().toString());
	}

	private void press(Calculator calculator, String... keys) {
		// press clicks every button whose label equals each key; a key matching no button does
		// nothing.
		TableLayout table = (TableLayout) calculator.findViewById(R.id.buttonTable);
		for (String key : keys)
			for (int row = 0; row < table.getChildCount(); row++)
				for (int column = 0; column < ((TableRow) table.getChildAt(row)).getChildCount(); column++) {
					Button button = (Button) ((TableRow) table.getChildAt(row)).getChildAt(column);
					if (button.getText().toString().equals(key))
						button.performClick();
				}
	}

	@Test
	public void calculatorResultIsRoundedIntoValueField() {
		add(0, "Rice", 200);
		start();
		ListView list = main.getListView();
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		ItemEdit edit = next(main, ItemEdit.class);
		edit.findViewById(R.id.launchCalculatorButton).performClick();
		Calculator calculator = next(edit, Calculator.class);
		assertEquals("200", text(calculator, R.id.calculatorValue));
		// A long press on backspace clears the preset value of 200.
		calculator.findViewById(R.id.calculatorBackspace).performLongClick();
		// Pressing 6.3 × 2 = gives 12.6.
		press(calculator, "6", ".", "3", "\u00D7", "2", "=");
		assertEquals("12.6", text(calculator, R.id.calculatorValue));
		calculator.findViewById(R.id.calculatorUseResult).performClick();
		returnResult(edit, calculator);
		// Use result rounds 12.6 up to 13 in the value field.
		assertEquals("13", edit.valueInput.getText().toString());
	}

	@Test
	public void calculatorKeysFollowItsRules() {
		Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
		// A leading × with no operand is ignored. 2 + 3 × 4 gives 14, so multiplication binds
		// tighter than addition.
		press(calculator, "\u00D7", "2", "+", "3", "\u00D7", "4", "=");
		assertEquals("14", text(calculator, R.id.calculatorValue));
		// A digit after = starts a new number instead of appending.
		press(calculator, "5");
		assertEquals("5", text(calculator, R.id.calculatorValue));
		// The en-dash minus followed by + is replaced by +, giving "5+7".
		press(calculator, "\u2013", "+", "7");
		assertEquals("5+7", text(calculator, R.id.calculatorValue));
		calculator.findViewById(R.id.calculatorBackspace).performClick();
		// Backspace removed the 7, so 5 ÷ –2 = –2.5, shown with the en-dash minus.
		press(calculator, "\u00F7", "\u2013", "2", "=");
		assertEquals("\u20132.5", text(calculator, R.id.calculatorValue));
		// Backspace after a result clears the whole display.
		calculator.findViewById(R.id.calculatorBackspace).performClick();
		assertEquals("", text(calculator, R.id.calculatorValue));
		// Dividing by zero leaves the 6 on the display.
		press(calculator, "6", "\u00F7", "0", "=");
		assertEquals("6", text(calculator, R.id.calculatorValue));
		// A lone decimal point evaluates to 0.
		press(calculator, ".", "=");
		assertEquals("0", text(calculator, R.id.calculatorValue));
	}

	@Test
	public void dateButtonsChangeListedDay() {
		add(-8, "Stew", 300);
		add(-1, "Soup", 200);
		add(1, "Party", 900);
		start();
		Button today = (Button) main.findViewById(R.id.buttonToday);
		// Today is disabled while today is shown.
		assertFalse(today.isEnabled());
		main.findViewById(R.id.buttonNext).performClick();
		assertTrue(text(main, R.id.dayText).startsWith("Tomorrow\n"));
		assertEquals(List.of("Party 900"), listed(main));
		assertTrue(today.isEnabled());
		// The Today button's drawable level is 1 when the shown day is ahead of today and 0 when
		// it is behind.
		assertEquals(1, today.getCompoundDrawables()[0].getLevel());
		today.performClick();
		main.findViewById(R.id.buttonPrev).performClick();
		assertEquals(List.of("Soup 200"), listed(main));
		assertEquals(0, today.getCompoundDrawables()[0].getLevel());
		// One week back from day -1 is day -8. Days without a relative label show the date and
		// then the weekday.
		main.findViewById(R.id.buttonPrevWeek).performClick();
		Date date = TestData.day(-8).getTime();
		assertEquals(DateFormat.getDateFormat(main).format(date) + "\n" + DateFormat.format("EEEE", date), text(main, R.id.dayText));
		assertEquals(List.of("Stew 300"), listed(main));
	}

	private float weight(int id) {
		return ((LinearLayout.LayoutParams) main.findViewById(id).getLayoutParams()).weight;
	}

	private int level(int id) {
		return main.findViewById(id).getBackground().getLevel();
	}

	@Test
	public void barShowsProgressToTarget() {
		settings().putString("calorie_target", "2000").putBoolean("show_remaining", true).commit();
		add(0, "Feast", 2500);
		add(-1, "Snack", 500);
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bar).getVisibility());
		assertEquals("Remaining: -500", text(main, R.id.total));
		// 2500 against a maximum of 2000 gives progress 1.25: filled weight 100, overflow weight
		// 25, and level 1 because the maximum is exceeded.
		assertEquals(100, weight(R.id.barFilled), 0.01);
		assertEquals(25, weight(R.id.barOverflow), 0.01);
		assertEquals(1, level(R.id.barFilled));

		settings().putBoolean("target_is_minimum", true).commit();
		// With the target now a minimum, 2500 is on the right side, so the level is 0 after the
		// resume refresh.
		controller.pause().resume();
		assertEquals(0, level(R.id.barOverflow));
		main.findViewById(R.id.buttonPrev).performClick();
		// Yesterday's 500 against a minimum of 2000 gives 25 filled and 75 empty, with 1500
		// remaining. The level is 1 because the minimum is not reached.
		assertEquals("Remaining: 1500", text(main, R.id.total));
		assertEquals(25, weight(R.id.barFilled), 0.01);
		assertEquals(75, weight(R.id.barEmpty), 0.01);
		assertEquals(1, level(R.id.barEmpty));
	}

	@Test
	public void upgradeMessageStartsOnceAndOffersMarket() {
		start();
		Intent promo = shadowOf(main).getNextStartedActivity();
		assertEquals(CrossPromoDialog.class.getName(), promo.getComponent().getClassName());
		// The second start finds the countdown already reset, so it shows no message.
		start();
		assertNull(shadowOf(main).getNextStartedActivity());

		// The positive button opens the market link with ACTION_VIEW.
		CrossPromoDialog dialog = Robolectric.buildActivity(CrossPromoDialog.class, promo).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(main.getString(R.string.cross_promo_market_link), market.getDataString());

		// The negative button shows the later message and leaves the dialog activity open.
		dialog = Robolectric.buildActivity(CrossPromoDialog.class, promo).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.cross_promo_dialog_later_message),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void lightThemeAppliesToEveryScreen() {
		settings().putBoolean("light_theme", true).commit();
		// Each screen reports the light theme's resource id after create.
		for (Class<? extends Activity> type : List.of(SimpleCalorieCount.class, ItemAddTabs.class, ItemEdit.class,
				ItemPick.class, Calculator.class, Preferences.class, DbAdmin.class, CrossPromoDialog.class))
			assertEquals(type.getName(), R.style.Theme_myLight, Robolectric.buildActivity(type).create().get().getThemeResId());
	}
}
