/*
 * Shows the app's preference screen and links its entries to actions: resetting tutorials, showing
 * an about dialog, uploading the local user database to an S3 bucket for support, deleting local
 * content, and signing out or syncing. reset() rebuilds the whole screen from the preferences XML
 * and attaches the click handlers again. It runs at creation and again after sign-out and
 * deletion, so only the sign-in or the sign-out category is shown, matching the stored email and
 * password. The S3 transfer and SyncTask run off the UI thread and report through AppSingleton's
 * shared busy dialog, which they show at the start and dismiss on completion or failure.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Inside the anonymous listeners, this would be the listener, so dialogs and toasts use this
	 * reference to the activity instead.
	 */
	final SettingsActivity that = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means the framework restores no saved state, and reset() builds the screen
		// from scratch. AppSingleton.init runs before reset(), because reset() reads preferences
		// through AppSingleton.
		super.onCreate(null);
		AppSingleton.init(this);
		setContentView(R.layout.settings);
		reset();
	}


	String error;
	/**
	 * Handle of the running transfer. It stays null until tx.upload() returns, so the listener
	 * ignores progress events that arrive before then.
	 */
	Upload upload;

	/**
	 * Shows a busy dialog with a percentage and reads S3 credentials from a properties file in
	 * assets. It then starts an asynchronous upload of the user database file, and the listener
	 * below finishes the flow on the UI thread. An IOException while opening the credentials asset
	 * is only logged.
	 */
	void uploadUserData(){
		AppSingleton.showBusyDialog(that, "Uploading user data...", true);
		error = null;
		final File f = new File(AppSingleton.getUserDB().getPath());
		try {

			ProgressListener progressListener = new ProgressListener() {
				@Override
				public void progressChanged(final ProgressEvent progressEvent) {
					// The transfer reports on its own thread; the screen is changed on the UI thread,
					// where upload has been assigned once tx.upload() has returned.
					runOnUiThread(new Runnable() { public void run() {
					if (upload == null) return;
					// The transfer reports its percentage as a fraction, and the cast truncates
					// it, so 99.7 shows as 99. On completion the dialog is set to 100 explicitly.
					AppSingleton.updateDialogPercent((int)upload.getProgress().getPercentTransfered());
					switch (progressEvent.getEventCode()) {
					case ProgressEvent.COMPLETED_EVENT_CODE:
						AppSingleton.updateDialogPercent(100);
						AppSingleton.dismissBusyDialog();
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "User data uploaded");
						// The body names the uploaded object with the same
						// device_guid-plus-file-name key built for the request below, so support
						// can match the email to the file.
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "User data file ("+AppSingleton.prefsStringGet("device_guid")+"-"+f.getName()+") has been uploaded.  Please describe the problems you're having:\n\n");
						startActivity(Intent.createChooser(emailIntent, "Email Support"));
						break;
					case ProgressEvent.FAILED_EVENT_CODE:
						// waitForException returns the exception that ended this transfer, and its
						// message is shown in the alert.
						AmazonClientException e = upload.waitForException();
						AppSingleton.dismissBusyDialog();
						AlertDialog.Builder builder = new AlertDialog.Builder(that);
						builder.setTitle("Update error!");
						builder.setMessage("Unable to upload file: "+e.getMessage());
						builder.show();
						break;
					}
					}});
				}};

			PropertiesCredentials credentials = new PropertiesCredentials(getAssets().open("AwsCredentials.properties"));

			TransferManager tx = new TransferManager(credentials);
			// The object key is the device_guid preference, a dash and the database file name. For
			// example, guid "abc" and file "user.db" give "abc-user.db".
			PutObjectRequest request = new PutObjectRequest("vellum-user-dbs", AppSingleton.prefsStringGet("device_guid")+"-"+f.getName(), f).withProgressListener(progressListener);
			upload = tx.upload(request);
		} catch (IOException e) {
			Log.d("Vellum", "Error uploading user db - "+e.getMessage());
		}


	}

	//
	// Restore scroll position after changing preference activity items
	//
	public void reset() {

	    // The first visible row and its pixel offset are captured before the list items are
	    // replaced. The runnable at the end uses them to put the user back where they were.
	    int index = getListView().getFirstVisiblePosition();
	    View cv = getListView().getChildAt(0);
	    final int top = (cv == null) ? 0 : cv.getTop();
	    // addPreferencesFromResource adds entries to the current screen. Clearing the screen first
	    // keeps a rebuild from appending a second copy of every entry.
	    setPreferenceScreen(null);
	    addPreferencesFromResource(R.xml.preferences);

	    PreferenceScreen tutorialPref = (PreferenceScreen)findPreference("tutorial");
	    // Each click handler returns true, which tells the framework the click was handled.
	    tutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppSingleton.resetTutorials();
				AppSingleton.toastMessage(that, "All tutorial screens will be shown again");
				return true;
			}
		});

	    PreferenceScreen aboutPref = (PreferenceScreen)findPreference("about");
	    aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AboutDialog d = new AboutDialog(that);
				d.show();
				return true;
			}
		});

	    PreferenceScreen uploadPref = (PreferenceScreen)findPreference("upload_db");
	    uploadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(that);
				builder.setTitle("Upload Database");
				builder.setMessage("Upload all of your local content to Vellum for tech support?");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The upload starts only from the Ok button. Cancel just closes the
						// dialog.
						uploadUserData();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});

	    PreferenceScreen clearPref = (PreferenceScreen)findPreference("clear");
	    clearPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(that);
				builder.setTitle("Delete all data");
				builder.setMessage("Are you SURE you want to remove ALL YOUR DATA (notes, highlights, bookmarks, etc.) from this device?  Any un-synced data will be lost. This cannot be undone!");
				builder.setNegativeButton("Leave Local Data", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("Delete Local Data", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Runs on the UI thread. It clears highlights, notes and storage nodes,
						// then runs SQLite VACUUM to shrink the database file. Next it sets the
						// last-sync time to 0, clears the stored credentials and sets the folder
						// to the root. reset() then sees no email or password and shows the
						// sign-in category.
						AppSingleton.showBusyDialog(that, "Deleting local content...");
						Highlights.clear();
						MarginNotes.clear();
						StorageNodes.clear();
						AppSingleton.getUserDB().execSQL("vacuum;");
						AppSingleton.prefsLongSet("time_last_sync", 0L);
						AppSingleton.prefsStringSet("email", null);
						AppSingleton.prefsStringSet("password", null);
						AppSingleton.prefsLongSet("folderid", Folder.FOLDERID_ROOT);
						AppSingleton.dismissBusyDialog();
						reset();
					}
				});
				builder.show();
				return true;
			}
		});

	    PreferenceCategory cat = null;
	    final String email = AppSingleton.prefsStringGet("email");
	    final String password = AppSingleton.prefsStringGet("password");

	    // Both email and password must be stored to count as signed in. In that case the sign-in
	    // category is removed and the sign-out category is wired up; otherwise the sign-out
	    // category is removed. Exactly one of the two stays on screen.
	    if(email != null && password != null){
		    cat = (PreferenceCategory) findPreference("sync_signin_cat");
		    getPreferenceScreen().removePreference(cat);

		    cat = (PreferenceCategory) findPreference("sync_signout_cat");
		    final PreferenceScreen signOutPref = (PreferenceScreen)cat.findPreference("sync_signout");
		    signOutPref.setTitle("Sign Out ("+AppSingleton.prefsStringGet("email")+")");
		    signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					User.logout();
					AlertDialog alert = AppSingleton.createAlertDialog(that, "Signed Out", "You signed out. If you'd like to remove your notes, bookmarks, etc. from this device, use the Clear Local Data button under the Advanced settings.");
					alert.show();
					// The screen is rebuilt after logout so the categories and the sign-out title
					// reflect the preferences as they now stand.
					reset();
					return true;
				}
		    });

		    final PreferenceScreen syncNowPref = (PreferenceScreen)cat.findPreference("sync_now");
		    syncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final SyncTask task = new SyncTask();
				    // From Honeycomb on, the task runs on AppSingleton's executor rather than
				    // through plain execute(). Older versions only offer execute().
				    if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
				    	task.executeOnExecutor(AppSingleton.getExecutor());
				    }
				    else{
				    	task.execute();
				    }
					return true;
				}
		    });
	    }
	    else{
		    cat = (PreferenceCategory) findPreference("sync_signout_cat");
		    getPreferenceScreen().removePreference(cat);
	    }

	    // Posting delays the scroll restore until the new items are laid out. For example, if row
	    // 5 was first visible at offset -20, the list returns to row 5 at -20.
	    getListView().post(new Runnable() {
	                    @Override
	                    public void run() {
	                        getListView().setSelectionFromTop(index, top);
	                    }
	    });
	}


	@Override
	public void onDestroy(){
		// AppSingleton is torn down before the framework's own destroy steps.
		AppSingleton.finis();
		super.onDestroy();
	}

	/**
	 * Starts a SyncTask with the same executor choice as the Sync Now entry.
	 */
	public void syncnow(){
		final SyncTask task = new SyncTask();
	    if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
	    	task.executeOnExecutor(AppSingleton.getExecutor());
	    }
	    else{
	    	task.execute();
	    }
	}

	/**
	 * onPreExecute runs on the UI thread: it shows the dialog and zeroes the last-sync time before
	 * sync_all(true) runs in the background. The returned string is empty on success and otherwise
	 * holds the error text to show.
	 */
	class SyncTask extends AsyncTask<Void, Void, String>{

	    protected void onPreExecute(){
	    	AppSingleton.showBusyDialog(that, "Checking for changes...");
	    	AppSingleton.prefsLongSet("time_last_sync", 0L);
	    }

	    // run a full sync in the background
	    protected String doInBackground(Void... v) {
	    	return Sync.sync_all(true);
	    }

	    /**
	     * A non-empty result dismisses the dialog at once and shows the text as a failure. An
	     * empty result shows "Sync complete.", parses products again and dismisses the dialog 3000
	     * ms later, so the message stays readable for three seconds.
	     */
	    protected void onPostExecute(String s){
			if (s.length() > 0){
				AppSingleton.dismissBusyDialog();
				AlertDialog alert = AppSingleton.createAlertDialog(that, "Sync Failed", s);
				alert.show();
			} else{
				//dismiss after a delay
				AppSingleton.updateBusyDialogMessage("Sync complete.");
				AppSingleton.parseProducts(getApplication(), true);
				findViewById(android.R.id.content).postDelayed(new Runnable() {
					public void run() {
						AppSingleton.dismissBusyDialog();
					}
				}, 3000L);
			}
	    }
	}

}
