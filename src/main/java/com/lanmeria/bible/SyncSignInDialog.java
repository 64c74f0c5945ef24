/*
 * Preference dialog that signs a user in for sync, or, once "forgot" is tapped, asks for a
 * password recovery email. The sign-in button checks the lower-cased email. It then starts
 * RecoverTask or LoginTask depending on whether the password field is still visible. Each task
 * shows a busy dialog, runs its User call off the UI thread, then reports the Sync result in an
 * alert. A successful login stores the credentials, closes this dialog, resets the settings
 * screen, and starts a sync when the confirmation's OK is tapped.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;

import java.util.Locale;

public class SyncSignInDialog extends DialogPreference {
	public SyncSignInDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onBindDialogView(View v) {
		super.onBindDialogView(v);
		
		final EditText email = (EditText) v.findViewById(R.id.email);
		final EditText password = (EditText) v.findViewById(R.id.password);
		final Button signInButton = (Button) v.findViewById(R.id.sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lower-casing with a fixed locale keeps the address the same whatever the device
				// language.
				String str_email = email.getText().toString().toLowerCase(Locale.ENGLISH);
				if (!User.validEmail(str_email)) {
					AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Email Doesn't Look Right", "Check to make sure you have entered a valid email.");
					alert.show();
				} else {
					// The forgot button hides the password field, so its visibility is what
					// switches this button from sign-in to recovery.
					if (password.getVisibility() == View.GONE) {
						RecoverTask task = new RecoverTask(str_email);
						// From Honeycomb on, tasks run on the app's executor; older versions use
						// plain execute.
						if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AppSingleton.getExecutor());
						} else {
							task.execute();
						}
					} else {
						// Same four-character minimum as sign-up.
						if (password.getText().toString().length() < 4) {
							AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Password is Too Short", "Your password must be at least 4 characters.");
							alert.show();
						} else {
							LoginTask task = new LoginTask(str_email, password.getText().toString());
							if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AppSingleton.getExecutor());
							} else {
								task.execute();
							}
						}
					}
				}
			}
		});
		
		final Button forgotButton = (Button) v.findViewById(R.id.forgot);
		forgotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The switch is one-way for this view: nothing here shows the password field
				// again.
				password.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				signInButton.setText("Recover Password");
			}
		});
	}
	
	class RecoverTask extends AsyncTask<Void, Void, Integer> {
	    String	email;
	    
	    protected void onPreExecute() {
	    	AppSingleton.showBusyDialog(SyncSignInDialog.this.getContext(), "Recovering password for you...");
	    }
	    
	    public RecoverTask(String email) {
	    	this.email = email;
	    }
	    protected Integer doInBackground(Void... params) {
	    	return User.recover(email);
	    }

	    protected void onPostExecute(Integer result) {
	    	AppSingleton.dismissBusyDialog();
	    	if (result == Sync.SUCCESS) {
	    		AlertDialog alert = AppSingleton.createAlertDialog(SyncSignInDialog.this.getContext(), "Password Reset Email Sent", "We sent you an email with instructions on how to reset your password. Click on the link in the email.");
	    	    alert.show();
	    	    // Only a successful request closes the sign-in dialog; every other result leaves
	    	    // it open for another try.
	    	    SyncSignInDialog.this.getDialog().dismiss();
	    	} else if (result == Sync.INCORRECT_LOGIN) {
	    		AlertDialog alert = AppSingleton.createAlertDialog(SyncSignInDialog.this.getContext(), "Can't Find That Email", "We don't have a user with that email address. Check it and try again.");
	    	    alert.show();
	    	} else {
	    		AlertDialog alert = AppSingleton.createAlertDialog(SyncSignInDialog.this.getContext(), "Can't Find That Email", User.resultToString(result));
	    	    alert.show();
	    	}
	    }
	}

	class LoginTask extends AsyncTask<Void, Void, Integer> {
	    String	email, password;
	    
	    protected void onPreExecute() {
	    	AppSingleton.showBusyDialog(SyncSignInDialog.this.getContext(), "Signing in...");
	    }
	    
	    public LoginTask(String email, String password) {
	    	this.email = email;
	    	this.password = password;
	    }
	    protected Integer doInBackground(Void... params) {
	    	return User.login(email, password);
	    }

	    protected void onPostExecute(Integer result) {
	    	AppSingleton.dismissBusyDialog();
	    	if (result == Sync.SUCCESS) {
	    		// Credentials are stored only after the server accepts them.
	    		AppSingleton.prefsStringSet("email", email);
	    		AppSingleton.prefsStringSet("password", password);

	    		if (SyncSignInDialog.this.getDialog() != null) {
	    			SyncSignInDialog.this.getDialog().dismiss();
	    		}
	    		// The context is cast to SettingsActivity, so this preference must be hosted by
	    		// that activity.
	    		if (SyncSignInDialog.this.getContext() != null) {
	    			((SettingsActivity)SyncSignInDialog.this.getContext()).reset();
	    		}
	    		final AlertDialog dialog = AppSingleton.createAlertDialog(SyncSignInDialog.this.getContext(), null, "Sign in successful.");
	    	    dialog.show();
	    	    // The OK listener is replaced after show(), so OK both closes the alert and starts
	    	    // a sync.
	    	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View v) { // When the person presses "OK", we go ahead and sync.
	    	    		dialog.dismiss();
	    	    		((SettingsActivity)SyncSignInDialog.this.getContext()).syncnow();
	    	    	}
	    	    });
	    	    
	    	} else {
	    		// User.resultToString turns the error code into the message shown.
	    		AlertDialog alert = AppSingleton.createAlertDialog(SyncSignInDialog.this.getContext(), "Sign in Failed", User.resultToString(result));
	    		alert.show();
	    	}
	    }
	}
}
