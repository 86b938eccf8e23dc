/*
 * Robolectric tests of the Preferences screen: how the calorie target's summary controls the
 * show_remaining checkbox, and how the remove_ads entry goes away after a purchase. Each test
 * builds a fresh screen through the controller. @After clears the purchase flag set through
 * PurchaseHelper, so every test starts unpaid.
 */
package com.rarepebble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.rarepebble.purchase.PurchaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
	Preferences preferences = controller.get();

	@After
	public void unpaid() {
		PurchaseHelper.setPurchased(false);
	}

	/** Types the target into the preference's dialog and confirms it. */
	private void enterTarget(String text) {
		EditTextPreference target = (EditTextPreference) preferences.findPreference("calorie_target");
		// The click opens the preference's edit dialog, which is then confirmed through the latest
		// AlertDialog.
		target.performClick(preferences.getPreferenceScreen());
		target.getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the summaries are updated before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void targetSummaryEnablesShowRemaining() {
		Preference target = preferences.findPreference("calorie_target");
		CheckBoxPreference showRemaining = (CheckBoxPreference) preferences.findPreference("show_remaining");
		assertEquals("No target", target.getSummary());
		assertFalse(showRemaining.isEnabled());
		assertEquals("Needs a calorie target", showRemaining.getSummary());

		// A positive target becomes the summary and enables show_remaining.
		enterTarget("1800");
		assertEquals("1800", target.getSummary());
		assertTrue(showRemaining.isEnabled());
		assertEquals("Shows the day's total", showRemaining.getSummary());

		showRemaining.performClick(preferences.getPreferenceScreen());
		assertTrue(showRemaining.isChecked());
		assertEquals("Shows the calories left to the target", showRemaining.getSummary());

		// A negative target counts as no target and disables show_remaining again.
		enterTarget("-5");
		assertEquals("No target", target.getSummary());
		assertFalse(showRemaining.isEnabled());
	}

	@Test
	public void removeAdsGoesOncePurchased() {
		assertNotNull(preferences.findPreference("remove_ads"));
		controller.pause().resume();
		// A pause and resume alone keep the entry while unpaid.
		assertNotNull(preferences.findPreference("remove_ads"));
		PurchaseHelper.setPurchased(true);
		controller.pause().resume();
		// After the purchase, resuming removes the entry.
		assertNull(preferences.findPreference("remove_ads"));
	}
}
