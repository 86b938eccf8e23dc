/*
 * Runs one database admin task chosen by the caller's "operationId" extra as a chain of alert
 * dialogs. Backup copies the database file to a numbered file in an external-storage folder.
 * Restore copies a chosen backup to a temporary database file and swaps it in once it passes
 * validation. Export writes an HTML table of items grouped by date, purge deletes old rows, and
 * the export-file id instead opens ItemPick and hides the picked items. Dialogs hand state to each
 * other through choices, selectedIndex and detail. File work runs in AsyncTasks whose
 * onPostExecute calls onOperationDone, which shows the success or fail dialog.
 */
package com.rarepebble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

/** export to a .html file
 * <table>
	<tr><th colspan="2">(Today)</th></tr>
	<tr><td>yesterday stuff</td><td>1</td></tr>
 * </table>
 */
public class DbAdmin extends Activity {
	
	/**
	 * Sorted backup file names listed for the restore dialog, indexed by selectedIndex.
	 */
	String[] choices;
	/**
	 * Text placed into the next dialog's message: a file path, an error text or a row count. It
	 * must be set before showDialog, because onCreateDialog reads it.
	 */
	String detail = "";
	/**
	 * Position in whichever single-choice list is showing, shared by the restore, export and purge
	 * dialogs and read again by their confirm actions.
	 */
	int selectedIndex;
	/**
	 * Date from the calling intent, used only for the export ranges; String.valueOf turns a null
	 * into the text "null".
	 */
	String selectedDate;
	
	// Each setup needs title, message and cancel.
	// Any function for handling confirmation/choice only.
	
	private static final int[] titleIds = new int[] {
		R.string.title_pre_backup
		, R.string.title_restore_files
		, R.string.title_restore_confirm
		, R.string.title_success
		, R.string.title_fail
		, R.string.title_success
		, R.string.title_fail
		, R.string.title_no_storage
		, R.string.title_pre_export
		, R.string.title_success
		, R.string.title_fail
		, 0 // none
		, R.string.title_pre_purge
		, R.string.title_purge_confirm
	};
	
	/**
	 * This array and titleIds are both indexed by the DIALOG_ constants below, so a new dialog
	 * needs a new constant and an entry at that same position in each array. A 0 marks a dialog
	 * whose case in onCreateDialog supplies its own message or null.
	 */
	private static final int[] messageIds = new int[] {
		R.string.message_pre_backup
		, 0 // none yet.
		, R.string.message_restore_confirm
		, R.string.message_backup_success
		, R.string.message_backup_fail
		, R.string.message_restore_success
		, R.string.message_restore_fail
		, R.string.message_no_storage
		, 0 // choices
		, R.string.message_export_success
		, R.string.message_export_fail
		, 0 // none
		, 0 // choices
		, R.string.message_purge_confirm
	};
	
	/**
	 * Each value is at once a showDialog id, an index into both arrays and, for
	 * DIALOG_EXPORT_FILE, a request code. For example, DIALOG_RESTORE_FAIL = 6 picks title_fail
	 * and message_restore_fail.
	 */
	static final int
		DIALOG_PRE_BACKUP = 0
		, DIALOG_RESTORE = 1
		, DIALOG_RESTORE_CONFIRM = 2
		, DIALOG_BACKUP_SUCCESS = 3
		, DIALOG_BACKUP_FAIL = 4
		, DIALOG_RESTORE_SUCCESS = 5
		, DIALOG_RESTORE_FAIL = 6
		, DIALOG_NO_STORAGE = 7
		, DIALOG_PRE_EXPORT = 8
		, DIALOG_EXPORT_SUCCESS = 9
		, DIALOG_EXPORT_FAIL = 10
		, DIALOG_EXPORT_FILE = 11
		, DIALOG_PRE_PURGE = 12
		, DIALOG_PURGE_CONFIRM = 13
		;

	// TODO: I could create a new table of item names & counts, and query the diariesTable, so it works nicer when picking items and allows sorting. Worth the effort?

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window is built with it.
		Preferences.applyTheme(this);//basic
		
		super.onCreate(savedInstanceState);
		
		Intent callingIntent = getIntent();
		// The caller picks the operation by passing one of the DIALOG_ constants.
		int operationId = callingIntent.getIntExtra("operationId", -1);
		selectedDate = callingIntent.getStringExtra("selectedDate");
		
		setTitle(R.string.title_manage_db);
		
		// onOperationDone and purgeDiary later replace this with RESULT_OK.
		setResult(RESULT_CANCELED);//default, in case of error.
		
		// Hiding items only touches the database, so this path skips the storage checks.
		if (operationId == DIALOG_EXPORT_FILE) {
			pickItems();
		} else if (!isStorageReadable() || (operationId == DIALOG_PRE_BACKUP && !isStorageMounted())) {
			showDialog(DIALOG_NO_STORAGE);
		} else {
			showDialog(operationId);
		}
	}
	
	/**
	 * ItemPick is opened ordered by name, and its chosen ids come back in onActivityResult under
	 * this request code.
	 */
	private void pickItems() {
		startActivityForResult(new Intent(this, ItemPick.class)
			.putExtra(ItemPick.orderByDateExtra, false)
			.putExtra(ItemPick.messageIdExtra, R.string.hide_usage)
			, DIALOG_EXPORT_FILE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the export-file request does any work, and only on RESULT_OK. Whatever the result,
		// it is passed on to the caller and the activity closes.
		super.onActivityResult(requestCode, resultCode, data);
		// TODO: only RESULT_OK is supported from the sub-activity at the moment.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case DIALOG_EXPORT_FILE:
					long[] itemIds = data.getLongArrayExtra(ItemPick.idBatchExtra);
					// A null or empty batch hides nothing.
					if (itemIds != null && itemIds.length > 0) {
						DiaryDatabase database = new DiaryDatabase(this);
						database.open();
						for (long itemId : itemIds) {
							database.hideItem(itemId);
						}
						database.close();
					}
					break;
				// TODO what about backup/restore etc?
			}
		}
		setResult(resultCode);// copy if anything other than the default.
		finish();// return to caller.
	}
	
	private void backupDatabase() {
		if (isStorageMounted()) {
			ensureExportDirectory();
			// The live database file "data" is the copy source.
			String databasePath = getDatabasePath("data").getPath();
			// The name is worked out again here, so it matches the one shown in the pre-backup
			// dialog as long as the folder hasn't changed in between.
			String backupPath = new File(exportDirectory(), nextBackupFileName()).getPath();
			new FileCopyTask(DIALOG_BACKUP_SUCCESS, DIALOG_BACKUP_FAIL).execute(databasePath, backupPath);
		}
		else {
			showDialog(DIALOG_NO_STORAGE);
		}
	}

	private void exportDiary(int index) {
		// may as well do it in one handler
		if (isStorageMounted()) {
			ensureExportDirectory();
			String where = "";
			// sqlEscapeString wraps the value in single quotes and doubles any quotes inside it,
			// so it can be placed inline as an SQL literal.
			String quotedDate = DatabaseUtils.sqlEscapeString(String.valueOf(selectedDate));
			// Index 0 selects only date D. Index 1 selects date <= D and date > D minus 7 days,
			// which is exactly the seven days D-6 through D. Any other index leaves where empty.
			switch (index) {
				case 0:
					where = String.format("where date=%s", quotedDate);
					break;
				case 1:
					where = String.format("where date<=%1$s and date > date(%1$s, '-7 days')", quotedDate);
					break;
				// TODO: more of different lengths??? or do I let the user use a filter on the list to pick?
			}
			
			String exportFileName = nextDiaryFileName();
			// This is the path relative to the storage root, kept for the success message. It is
			// set before the task starts so the success dialog can read it.
			detail = new File(getString(R.string.sd_export_dir), exportFileName).getPath();
			File file = new File(exportDirectory(), exportFileName);
			new HtmlExportTask(DIALOG_EXPORT_SUCCESS, DIALOG_EXPORT_FAIL, where).execute(file);
		}
		else {
			showDialog(DIALOG_NO_STORAGE);
		}
	}

	// TODO: try as a subclass to see if it can access the setResult() stuff properly.
	private class FileCopyTask extends AsyncTask<String, Void, Exception> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both of which run on the UI
		 * thread.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(DbAdmin.this);
		/**
		 * Dialog ids handed to onOperationDone once the copy finishes.
		 */
		private final int successId, failId;

		public FileCopyTask(int successId, int failId) {
			this.successId = successId;
			this.failId = failId;
		}

		/**
		 * Copies the whole file through channels, starting at offset 0 and running for the source
		 * size. Both channels are closed in finally, even if the transfer throws.
		 */
		private void copyFile(File from, File to) throws IOException {
			FileChannel inChannel = new FileInputStream(from).getChannel();
			FileChannel outChannel = new FileOutputStream(to).getChannel();
			try
			{
			    inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			finally
			{
			    if (inChannel != null) inChannel.close();
			    if (outChannel != null) outChannel.close();
			}
		}
		
		@Override
		protected Exception doInBackground(String... paths) {
			// paths[0] is the source and paths[1] is the destination.
			File from = new File(paths[0]);
			File to = new File(paths[1]);
			Exception error = null;
			try {
				// Deleting and then creating leaves an empty target. An IOException is returned
				// rather than thrown, so onPostExecute can report it on the UI thread.
				to.delete();
				to.createNewFile();
				copyFile(from, to);
			}
			catch (IOException ex) {
				error = ex;
			}
			return error;
		}
		@Override
		protected void onPostExecute(Exception error) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// The error text ends up in detail and is shown in the fail dialog.
			onOperationDone(successId, failId, error == null ? null : error.toString());
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.message_working));
			progressDialog.show();			
		}
	}

	// TODO: try as a subclass to see if it can access the setResult() stuff properly.
	private class HtmlExportTask extends AsyncTask<File, Integer, Exception> {
		/**
		 * Horizontal style with a max of 1 until the first progress update replaces it with the
		 * item count.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(DbAdmin.this);
		private final int successId, failId;
		/**
		 * WHERE clause built in exportDiary and passed straight to getItemsWhere.
		 */
		private final String rangeWhere;

		/**
		 * Created in onPreExecute, then opened and closed in doInBackground.
		 */
		DiaryDatabase database;
		private String htmlHeader = getString(R.string.html_start, getString(R.string.html_title));
		private String htmlFooter = getString(R.string.html_end, getString(R.string.html_footer));
		/**
		 * Short date format taken from the user's locale settings.
		 */
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(DbAdmin.this);

		public HtmlExportTask(int successId, int failId, String rangeWhere) {
			this.successId = successId;
			this.failId = failId;
			this.rangeWhere = rangeWhere;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(1);
		}

		/**
		 * For example, buildRow("td", "Tea & toast", 2) gives a row with "Tea &amp; toast" and a
		 * right-aligned 2. When called with "th" and an empty label, it writes a date's total row.
		 */
		private String buildRow(String columnType, String label, int count) {
			return String.format("<tr><%1$s>%2$s</%1$s><%1$s align=\"right\">%3$d</%1$s></tr>\n",
				columnType
				, escapeHtml(label)
				, count
			);
		}

		// TODO: escape data not so easy here
		private String escapeHtml(String string) {
			// The ampersand is replaced first, so the entities added by the later replacements are
			// not escaped a second time.
			return string
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				;
		}
		
		@Override
		protected Exception doInBackground(File... files) {
			File targetFile = files[0];
			Exception result = null;
			try {
				// Deleting and then creating the file clears out any earlier content.
				targetFile.delete();
				targetFile.createNewFile();

				Cursor itemCursor = null;
				BufferedOutputStream bufferedWriter = null;
				try {
					bufferedWriter =new BufferedOutputStream(new FileOutputStream(targetFile));
					bufferedWriter.write(htmlHeader.getBytes("UTF8"));
					bufferedWriter.write("<table>".getBytes("UTF8"));

					database.open();
					String lastDate = "";
					itemCursor = database.getItemsWhere(rangeWhere);
					// maxItems is at least 1, so the progress bar never gets a zero maximum when
					// the cursor is empty.
					int dateCount = 0, currentItem = 0, maxItems = Math.max(1, itemCursor.getCount());
					publishProgress(currentItem, maxItems);
					// A new date section starts whenever a row's date differs from the previous
					// one, so rows must arrive grouped by date. Columns 1, 2 and 3 hold date, name
					// and count.
					while (itemCursor.moveToNext()) {
						String date = itemCursor.getString(1);
						String name = itemCursor.getString(2);
						int count = itemCursor.getInt(3);
						
						// A change of date first closes the previous section with its total row,
						// then writes a spacer row and a header with the weekday name and the
						// localized date.
						if (!date.equals(lastDate)) {
							if (dateCount > 0) {
								bufferedWriter.write(buildRow("th", "", dateCount).getBytes("UTF8"));
								dateCount = 0;
							}
							// creating the date here for x counts of columns is only mildly hackish.
							bufferedWriter.write("<tr><td>&nbsp;</td><td></td></tr>\n".getBytes("UTF8"));
							String[] split = date.split("-");
							// The date is read as year-month-day. The month has one taken off
							// because GregorianCalendar months start at 0, so "03" becomes 2.
							Date date1 = new GregorianCalendar(Integer.parseInt(split[0]), Integer.parseInt(split[1]) -1, Integer.parseInt(split[2])).getTime();
							String dateString = dateFormat.format(date1);
							bufferedWriter.write(String.format("<tr><th colspan=\"2\">%s<br>%s</th></tr>\n",
								android.text.format.DateFormat.format("EEEE", date1),
								dateString
							).getBytes("UTF8"));
							lastDate = date;
						}
						bufferedWriter.write(buildRow("td", name, count).getBytes("UTF8"));
						// Running total for the current date, written as the section's th row and
						// reset when the date changes.
						dateCount += count;
						++currentItem;
						publishProgress(currentItem, maxItems);

					}
					// The last date's total is written after the loop, because no later change of
					// date triggers it.
					if (dateCount > 0)
						bufferedWriter.write(buildRow("th", "", dateCount).getBytes("UTF8"));
					bufferedWriter.write("</table>\n".getBytes("UTF8"));

					bufferedWriter.write(htmlFooter.getBytes("UTF8"));

				} finally {
					// Closing the buffered stream flushes its remaining bytes to the file.
					if (bufferedWriter != null) bufferedWriter.close();
					if (itemCursor != null) itemCursor.close();
					database.close();
				}

				
			}
			catch (Exception ex) {
				// On any failure the partial file is deleted and the exception is returned for the
				// fail dialog.
				result = ex;
				targetFile.delete();
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			// progress[1] is the maximum and progress[0] is the current item.
			progressDialog.setMax(progress[1]);
			progressDialog.setProgress(progress[0]);
		}
		protected void onPostExecute(Exception error) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			onOperationDone(successId, failId, error == null ? null : error.toString());
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.message_working));
			progressDialog.show();
			// Built here on the UI thread, before doInBackground uses it.
			database = new DiaryDatabase(DbAdmin.this);
		}
	};
	
	private void onOperationDone(int successId, int failId, String errorMessage) {
		// A restore copies into "data_temp". Only a copy that passes isValidDatabase replaces
		// "data" (the old file is deleted and the copy renamed into its place). Otherwise the
		// restore is reported as failed.
		if (errorMessage == null && successId == DIALOG_RESTORE_SUCCESS) { // this is a restore, move it into place.
			File destination = getDatabasePath("data_temp");
			if (DiaryDatabase.isValidDatabase(destination)) {
				File original = getDatabasePath("data");
				original.delete();
				destination.renameTo(original);
			} else {
				errorMessage = getString(R.string.message_restored_db_invalid);
			}
		}
		
		// On success, RESULT_OK tells the caller something changed. On failure, the message goes
		// into detail for the fail dialog.
		if (errorMessage == null) {
			setResult(RESULT_OK); // TODO: if I care, I need to know what activity to pass on to parent, because both pref dialog and choices use ok. This was only to make sure I cleanup the dialog.
			showDialog(successId);
		}
		else {
			detail = errorMessage;
			showDialog(failId);
		}
	}
	
	private void restoreBackup(String fileName) {
		if (isStorageReadable()) {
			String backupPath = new File(exportDirectory(), fileName).getPath();
			// The copy goes to a temporary file, so the live database stays in place until
			// onOperationDone validates the copy.
			String destinationPath = getDatabasePath("data_temp").getPath();
			new FileCopyTask(DIALOG_RESTORE_SUCCESS, DIALOG_RESTORE_FAIL).execute(backupPath, destinationPath);
		}
		else {
			showDialog(DIALOG_NO_STORAGE);
		}
	}
	
	private boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Read-only media also counts, since restore only needs to read.
		return state.equals(Environment.MEDIA_MOUNTED)
			|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}

	private File exportDirectory() {
		// Folder named by sd_export_dir, directly under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), getString(R.string.sd_export_dir));
	}

	private void ensureExportDirectory() {
		File directory = exportDirectory();
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	private String[] listBackupFiles() {
		// Any name ending in ".db" counts as a backup.
		return listMatchingFiles(".*?\\.db");
	}

	private String[] listMatchingFiles(final String regex) {
		File directory = exportDirectory();
		if (directory.exists()) {
			String[] result = directory.list(new FilenameFilter() {
				public boolean accept(File dir, String fileName) {
					return fileName.matches(regex);
				}
			});
			// The sort is by text. Zero-padded numbers like backup_002.db and backup_010.db still
			// come out in number order up to 999, so the newest backup ends up last.
			Arrays.sort(result);
			return result;
		} else {
			return new String[0];
		}
	}

	private String nextBackupFileName() {
		// For example, with backup_001.db and backup_007.db present the max is 7, giving
		// backup_008.db. An empty folder gives backup_001.db.
		return String.format("backup_%03d.db", maxFileNumber("backup_\\d+\\.db", "[_\\.]")+1);
	}

	// TODO: seems really naive, but works for now. Could do with stricter name formatting.
	private int maxFileNumber(String regex, String splitRegex) {
		int maxNumber = 0;
		String[] fileNames = listMatchingFiles(regex);
		for (String fileName : fileNames) {
			// Splitting on "_" or "." turns "backup_007.db" into ["backup", "007", "db"], and
			// index 1 parses as 7.
			int number = Integer.parseInt(fileName.split(splitRegex)[1]);
			maxNumber = Math.max(maxNumber, number);
		}
		return maxNumber;
	}

	private String nextDiaryFileName() {
		// Numbered the same way as backups, for example diary_003.html after diary_002.html.
		return String.format("diary_%03d.html", maxFileNumber("diary_\\d+\\.html", "[_\\.]")+1);
	}
	
	/**
	 * The id selects the title. Both OK and cancel close the activity.
	 */
	private AlertDialog.Builder buildMessageDialog(int id, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleIds[id]);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { finish(); }
		});
		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder;
	}
	
	private AlertDialog.Builder buildConfirmDialog(int id, String message, OnClickListener listener) {
		// OK is replaced by the caller's listener. The added Cancel and the inherited cancel
		// listener still close the activity.
		AlertDialog.Builder builder = buildMessageDialog(id, message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder;
	}

	private AlertDialog.Builder buildRestoreDialog(int id) {
		assert (id == DIALOG_RESTORE);
		// OK copies the chosen file name into detail for the confirm message.
		AlertDialog.Builder builder = buildConfirmDialog(id, null,
			new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					detail = choices[selectedIndex];
					showDialog(DIALOG_RESTORE_CONFIRM);
				}
			});
		builder.setSingleChoiceItems(
			choices
			, selectedIndex
			, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			}
		);
		return builder;
	}

	/**
	 * rangeId is the position in purge_ranges: 0 means older than a year and 4 means up to
	 * yesterday. For example, 3 gives "date <= date('now', '-7 days')". Any other id gives "0",
	 * which SQLite treats as false, so no rows match.
	 */
	private String rangeClause(int rangeId) {
		String date;
		switch (rangeId) {
			case 4: date = "date('now', '-1 day')"; break;
			case 3: date = "date('now', '-7 days')"; break;
			case 2: date = "date('now', '-1 month')"; break;
			case 1: date = "date('now', '-6 months')"; break;
			case 0: date = "date('now', '-1 year')"; break;
			default: return "0";
		}
		return "date <= "+date;
	}

	/**
	 * Deletes the rows, reports RESULT_OK and closes, with no result dialog.
	 */
	private void purgeDiary(int rangeId) {
		DiaryDatabase database = new DiaryDatabase(DbAdmin.this);
		database.open();
		database.deleteWhere(rangeClause(rangeId));
		database.close();
		setResult(RESULT_OK);
		finish();
	}

	private AlertDialog.Builder buildPurgeDialog(int id) {
		assert (id == DIALOG_PRE_PURGE);
		// The list restarts at its first range each time the dialog is built.
		selectedIndex = 0;
		AlertDialog.Builder builder = buildConfirmDialog(id, null,
			new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DiaryDatabase database = new DiaryDatabase(DbAdmin.this);
					database.open();
					// The count of matching rows goes into detail, so the confirm message can show
					// how many rows would be deleted.
					detail = Integer.toString(database.countWhere(rangeClause(selectedIndex)));
					database.close();
					showDialog(DIALOG_PURGE_CONFIRM);
				}
			});
		builder.setSingleChoiceItems(
			R.array.purge_ranges
			, selectedIndex
			, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			}
		);
		return builder;
	}

	private AlertDialog.Builder buildExportRangeDialog(int id) {
		assert (id == DIALOG_PRE_EXPORT);
		// The list restarts at its first range, so index 0 (the selected date) is the default.
		selectedIndex = 0;
		AlertDialog.Builder builder = buildConfirmDialog(id, null,
			new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exportDiary(selectedIndex);
				}
			});
		builder.setSingleChoiceItems(
			R.array.export_ranges
			, selectedIndex
			, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			}
		);
		return builder;
	}

	@Override
	/*
	 * TODO: this all needs to be separated into build and display. Then I can use event dispatch properly to update this stuff onAttachFrom... etc.
	 */
	protected Dialog onCreateDialog(int id) {
		// Activity builds each id's dialog once and reuses it on later showDialog calls. Messages
		// built from detail therefore keep the value it had when that dialog was first created.
		Dialog result = super.onCreateDialog(id);
		assert (result == null);
		
		AlertDialog.Builder builder;
		
		switch (id) {
			case DIALOG_PRE_BACKUP:
				// detail is set here, so the confirmation names the same file that backupDatabase
				// will write.
				detail = new File(getString(R.string.sd_export_dir), nextBackupFileName()).getPath();
				builder = buildConfirmDialog(id, String.format(getString(messageIds[id]), detail), new OnClickListener() { public void onClick(DialogInterface dialog, int which) { backupDatabase(); } });
				break;
			case DIALOG_RESTORE:
				choices = listBackupFiles();
				if (choices.length == 0) {
					// With no backups there is nothing to choose, so a plain message dialog is
					// shown under the restore-fail title.
					builder = buildMessageDialog(DIALOG_RESTORE_FAIL, getString(R.string.message_no_backups));// so it uses an ID that is in the constants
				} else {
					// Because of the sort, the last entry is the highest-numbered backup.
					selectedIndex = choices.length - 1; // default to newest.
					builder = buildRestoreDialog(id);
				}
				break;
			case DIALOG_RESTORE_CONFIRM:
				builder = buildConfirmDialog(id, String.format(getString(messageIds[id]), detail), new OnClickListener() { public void onClick(DialogInterface dialog, int which) { restoreBackup(choices[selectedIndex]); } });
				break;
			case DIALOG_BACKUP_SUCCESS:
			case DIALOG_EXPORT_SUCCESS:
				builder = buildMessageDialog(id, String.format(getString(messageIds[id]), detail));
				break; 
			case DIALOG_BACKUP_FAIL:
			case DIALOG_RESTORE_FAIL:
			case DIALOG_EXPORT_FAIL:
				// The fixed failure message, then a blank line, then the error text from detail.
				builder = buildMessageDialog(id, getString(messageIds[id])+"\n\n"+detail);
				break; 
			// TODO: export needs a confirm/cancel - when it's single option I will do this, but for now I'm going to pass the builder to the sub-activity ItemPick.
			case DIALOG_PRE_EXPORT:
				builder = buildExportRangeDialog(id);
				break;
			case DIALOG_PRE_PURGE:
				builder = buildPurgeDialog(id);
				break;
			case DIALOG_PURGE_CONFIRM:
				// Uses the range still held in selectedIndex from the purge list.
				builder = buildConfirmDialog(id, String.format(getString(messageIds[id]), detail), new OnClickListener() { public void onClick(DialogInterface dialog, int which) { purgeDiary(selectedIndex); } });
				break;
			default:
				// Covers dialogs with fixed messages, such as no storage and restore success.
				builder = buildMessageDialog(id, getString(messageIds[id]));
				break; 
		}
		result = builder.create();
		return result;
	}
}
