/*
 * An activity with no layout of its own that opens managed dialog 0 as soon as it is created, and
 * lets onCreateDialog build each dialog from its id. Dialog 0 asks the question. Its yes button
 * closes the activity and opens the link string through an ACTION_VIEW intent, and its no button
 * brings up dialog 1. Cancelling either dialog, or pressing OK on dialog 1, finishes the activity,
 * so the user never sees an empty screen behind them.
 */
package com.rarepebble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CrossPromoDialog extends Activity {

	private Dialog createPromoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cross_promo_dialog_title);
		builder.setMessage(R.string.cross_promo_dialog_message);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.cross_promo_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Id 1 takes the non-zero branch of onCreateDialog, so declining shows the
				// follow-up message instead of closing straight away.
				showDialog(1);
			}
		});
		builder.setPositiveButton(R.string.cross_promo_dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cross_promo_market_link))));
			}
		});
		return builder.create();
	}

	private Dialog createLaterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.cross_promo_dialog_later_message);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Preferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		showDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		// Only id 0 gives the promo dialog. Every other id, including the 1 passed by the no
		// button, gives the later dialog.
		return (id == 0) ? createPromoDialog() : createLaterDialog();
	}
}
