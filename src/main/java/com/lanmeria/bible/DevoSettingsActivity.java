/*
 * Settings screen for a devotional. It is built from the devopreferences XML, and its entries show
 * an about dialog, upload the user database to S3 for support, wipe local user data, or clear the
 * current devotional's checkmarks. reset() loads the screen and attaches every click handler. It
 * runs again after a wipe, so the list is rebuilt but keeps its scroll position. An upload goes
 * from a confirmation dialog to uploadUserData(), whose progress listener drives the shared busy
 * dialog and, when done, offers an email to support. AppSingleton is set up in onCreate and
 * released in onDestroy.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.StorageNodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DevoSettingsActivity extends PreferenceActivity {

	/**
	 * Lets the anonymous listeners and dialogs reach the activity, where `this` would mean the
	 * listener itself.
	 */
	final DevoSettingsActivity that = this;
	String error;
	/**
	 * Transfer handle from TransferManager, null until tm.upload() returns; the progress handler
	 * checks for null and reads its progress and failure cause.
	 */
	Upload upload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		// Must run before reset(), whose handlers and dialogs all go through AppSingleton.
		AppSingleton.init(this);
		setContentView(R.layout.settings);
		reset();
	 }

	/**
	 * Shows the busy dialog, then starts an asynchronous S3 upload of the user database file and
	 * returns at once. Completion and failure are handled only in the progress listener. If the
	 * credentials asset cannot be opened, the IOException is just logged.
	 */
	void uploadUserData(){
		AppSingleton.showBusyDialog(that, "Uploading user data...", true);
		error = null;
		
		File f = new File(AppSingleton.getUserDB().getPath());
		
		try{
			
			ProgressListener progressListener = new ProgressListener() {
				public void progressChanged(final ProgressEvent progressEvent) {
					// Progress arrives on the transfer's thread; it is handled on the UI thread,
					// where upload has been set once tm.upload() has returned.
					runOnUiThread(new Runnable() { public void run() {
					if (that.upload == null) return;
					// The transfer percent is truncated to an int, so 42.7 shows as 42.
					AppSingleton.updateDialogPercent((int)that.upload.getProgress().getPercentTransfered());

					switch (progressEvent.getEventCode()) {
						case ProgressEvent.COMPLETED_EVENT_CODE:
							// Set to 100 on completion, because the truncated percent can stop
							// short of it.
							AppSingleton.updateDialogPercent(100);
							AppSingleton.dismissBusyDialog();
							
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"androidsupport@bibleapp.example"});
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User data uploaded");
							// The name in the message is built like the object key below
							// (device_guid, a dash, the file name), so support can match the mail
							// to the uploaded object.
							String msg = "User data file (" + AppSingleton.prefsStringGet("device_guid") + "-" + f.getName() + ") has been uploaded.  Please describe the problems you're having:\n\n";
							emailIntent.putExtra(Intent.EXTRA_TEXT,msg);
							startActivity(Intent.createChooser(emailIntent, "Email Support"));

							break;
						case ProgressEvent.FAILED_EVENT_CODE:
							// Gets the exception that ended the transfer, to show its message in
							// the alert.
							AmazonClientException e = that.upload.waitForException();
							AppSingleton.dismissBusyDialog();
							AlertDialog.Builder builder = new AlertDialog.Builder(that);
							builder.setTitle("Update error!");
							builder.setMessage("Unable to upload file: " + e.getMessage());
							builder.show();

							break;
					}
					}});
				}
			};

			InputStream in = getAssets().open("AwsCredentials.properties");
			AWSCredentials cred = new PropertiesCredentials(in);
			TransferManager tm = new TransferManager(cred);
			// The object key is the device_guid preference, a dash and the database file name,
			// e.g. "abc-user.db" for guid "abc" and file "user.db".
			PutObjectRequest pu = new PutObjectRequest("bibleapp-user-dbs", AppSingleton.prefsStringGet("device_guid") + "-" + f.getName(), f).withProgressListener(progressListener);
			that.upload = tm.upload(pu);
			
		}catch(IOException err){
			Log.d("BibleApp", "Error uploading user db - " + err.getMessage());
		}
	}

	public void reset(){
		//save scroll position
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		final int top = (v == null) ? 0 : v.getTop();

		// add the XML preference file and get reference to objects
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.devopreferences);

		// These casts need "about", "upload_db", "clear" and "reset" to exist in the XML as
		// PreferenceScreen entries.
		PreferenceScreen pref = (PreferenceScreen)findPreference("about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
				AboutDialog ad = new AboutDialog(that);
				ad.show();
	        	return true;
	        }
	    });
		
		pref = (PreferenceScreen)findPreference("upload_db");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(that);
				builder.setTitle("Upload Database");
				builder.setMessage("Upload all of your local content to BibleApp for tech support?");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The confirmation is dismissed before the upload, which then opens its
						// own busy dialog.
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

		pref = (PreferenceScreen)findPreference("clear");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(final Preference preference) {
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
    					AppSingleton.showBusyDialog(that, "Deleting local content...");
    					
    					// Removes highlights, margin notes and storage nodes, then resets the
    					// last-sync time to 0, clears the stored email and password, and sets the
    					// folder back to root.
    					Highlights.clear();
    					MarginNotes.clear();
    					StorageNodes.clear();
    					// VACUUM rebuilds the SQLite file, giving back space freed by the deletes.
    					AppSingleton.getUserDB().execSQL("vacuum;");
    					AppSingleton.prefsLongSet("time_last_sync", 0);
    					AppSingleton.prefsStringSet("email", null);
    					AppSingleton.prefsStringSet("password", null);
    					AppSingleton.prefsLongSet("folderid", Folder.FOLDERID_ROOT);
    					
    					AppSingleton.dismissBusyDialog();

    					// Rebuilds the screen so its preferences show the cleared values.
    					reset();
					}
				});
    			builder.show();
	        	return true;
	        }
	    });
		
		pref = (PreferenceScreen)findPreference("reset");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(final Preference preference) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(that);
	        	builder.setTitle("Clear checkmarks");
	        	builder.setMessage("Clear all completed checkmarks in this devotional?");
    			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    				}
    			});
    			
    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    					AppSingleton.showBusyDialog(that, "Resetting checkmarks...");
    					
    					// Assumes the current reference's volume is a Devo; the cast fails for any
    					// other volume type.
    					Devo d = (Devo)AppSingleton.getReference().volume;
    					d.resetCompleted();
    					AppSingleton.dismissBusyDialog();
					}
				});
    			builder.show();
	        	return true;
	        }
	    });
		
		// Posting waits until the rebuilt list has been laid out, so the saved row and offset can
		// be restored.
		getListView().post(new Runnable() {
            public void run() {
            	//restore scroll position
                getListView().setSelectionFromTop(index, top);
            }
          });
	}

	@Override
	public void onDestroy() {
		// Matches AppSingleton.init in onCreate.
		AppSingleton.finis();
		super.onDestroy();
	}
}
