/*
 * Reads the app's settings from the default SharedPreferences through static helpers that other
 * screens call. As an activity, it shows the settings and keeps the calorie-target and
 * show-remaining summaries in step with edits. The show-remaining option is enabled only while the
 * target counts as positive. A stored counter, decremented on each check and refilled with a
 * doubling timeout, paces an upgrade message.
 */
package com.rarepebble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.rarepebble.purchase.PurchaseHelper;

public class Preferences extends PreferenceActivity {
	public static float getCalorieTarget (final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		float target = 0;
		try {
			// Unset, empty or non-numeric text all yield 0, which callers treat as no target.
			target = Float.parseFloat(sharedPreferences.getString("calorie_target", "0"));
		} catch (NumberFormatException e) {}
		return target;
	}

	private void updateCalorieSummary (String targetText) {
		boolean isGood = false;
		String summary = getString(R.string.pref_no_target);
		try {
			// Text such as "abc", "0" or "-5" leaves the no-target summary in place and disables
			// show-remaining.
			isGood = Integer.parseInt(targetText) > 0;
			if (isGood) summary = targetText;
		} catch (NumberFormatException e) {}
		findPreference("calorie_target").setSummary(summary);
		// The checked state is read on its own, as the stored target may still be the old one.
		updateShowRemainingSummary(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_remaining", false), isGood);
	}
	
	private void hideRemoveAdsPreference(boolean hidden) {
		Preference removeAdsPreference = findPreference("remove_ads");
		// The entry is removed only when hidden is true; the null check covers a screen where it
		// is absent.
		if (removeAdsPreference != null && hidden)
			getPreferenceScreen().removePreference(removeAdsPreference);
	}
	
	private void updateShowRemainingSummary(boolean isChecked, boolean isTargetGood) {
		findPreference("show_remaining").setEnabled(isTargetGood);
		int summaryId;
		if (isTargetGood) summaryId = isChecked ?
			R.string.pref_show_remaining_summary_checked : 
			R.string.pref_show_remaining_summary_unchecked;
		else
			summaryId = R.string.pref_show_remaining_summary_disabled;
		findPreference("show_remaining").setSummary(getString(summaryId));
	}
	
	public static boolean shouldShowRemaining (final Context context) {
		// Both conditions must hold, so a ticked box with no positive target still returns false.
		return getCalorieTarget(context) > 0 &&
			PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_remaining", false);
	}

	public static boolean isOrderByDate(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("order_by_date", true);
	}

	public static int getDayOffset(final Context context) {
		String value=PreferenceManager.getDefaultSharedPreferences(context).getString("day_offset", "_1");
		// Stored values carry one leading character before the number, so the default "_1" gives
		// an offset of 1.
		return Integer.parseInt(value.substring(1));
	}

	public static boolean isTargetMinimum(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("target_is_minimum", false);
	}

	public static void applyTheme(final Context context) {
		boolean isLightTheme = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("light_theme", false);
		// Without the flag, nothing is set and the current theme stays.
		if (isLightTheme) context.setTheme(R.style.Theme_myLight);
	}
	
	public static boolean shouldShowUpgradeMessage(final Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			return false;
		
		if (!context.getResources().getConfiguration().locale.getLanguage().equals("en"))
			return false;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The counter starts at 0, so the first check returns true. Each call stores count minus
		// 1, so it keeps returning true until resetUpgradeCountdown refills it.
		int count = sp.getInt("show_upgrade_message_countdown", 0);
		sp.edit()
			.putInt("show_upgrade_message_countdown", count-1)
			.commit();

		return count <= 0;
	}

	public static void resetUpgradeCountdown(final Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The timeout doubles on each reset: 16 first, then 32. After a refill to 16, the next 16
		// checks return false and the 17th returns true.
		int timeout = sp.getInt("last_show_upgrade_message_countdown_timeout", 8) * 2;
		sp.edit().putInt("show_upgrade_message_countdown", timeout).commit();
		sp.edit().putInt("last_show_upgrade_message_countdown_timeout", timeout).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_more_apps);
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Sets the first summary from the stored text, before any change arrives.
		updateCalorieSummary(sp.getString("calorie_target", "0"));
		findPreference("calorie_target").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateCalorieSummary((String) newValue);
				// Returning true lets the new value be stored.
				return true;
			}
		});
		findPreference("show_remaining").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This gets the new box state but reads the target already stored.
				updateShowRemainingSummary((Boolean) newValue, getCalorieTarget(Preferences.this) > 0);
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume; a reported purchase removes the remove-ads entry.
		PurchaseHelper.registerListener(this, new PurchaseHelper.PurchaseListener() {
			public void onPurchaseStatus(boolean hasPurchased) {
				hideRemoveAdsPreference(hasPurchased);
			}
		});
	}
}
