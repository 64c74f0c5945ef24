/*
 * Preference dialog that creates a sync account. The create button checks, in this order, that the
 * lower-cased email is valid, that it matches its confirmation, that the password has at least
 * four characters, and that it matches its confirmation. It alerts on the first check that fails,
 * and only when all pass does CreateAccountTask call User.register off the UI thread. On success
 * the dialog closes and an alert asks for activation. The credentials are saved and the settings
 * screen reset only when that alert's OK is tapped.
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

public class SyncSignUpDialog extends DialogPreference {
	public SyncSignUpDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindDialogView(View v) {
		super.onBindDialogView(v);
		
		final EditText email = (EditText) v.findViewById(R.id.email);
		final EditText vemail = (EditText) v.findViewById(R.id.verifyemail);
		final EditText password = (EditText) v.findViewById(R.id.password);
		final EditText vpassword = (EditText) v.findViewById(R.id.verifypassword);
		
		final Button createAccountButton = (Button) v.findViewById(R.id.newaccount);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both emails are lower-cased, so a capital letter typed in only one field still
				// matches; passwords are compared exactly as typed.
				String str_email = email.getText().toString().toLowerCase(Locale.ENGLISH);
				String str_vemail = vemail.getText().toString().toLowerCase(Locale.ENGLISH);

				if (!User.validEmail(str_email)) {
					AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Email Doesn't Look Right", "Check to make sure you have entered a valid email.");
					alert.show();
				} else if (str_email.compareTo(str_vemail) != 0) {
					AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Emails Don't Match", "Your emails don't match. Check them and try again.");
					alert.show();
				} else if (password.getText().toString().length() < 4) {
					AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Password is Too Short", "Your password must be at least 4 characters.");
					alert.show();
				} else if (password.getText().toString().compareTo(vpassword.getText().toString()) != 0) {
					AlertDialog alert = AppSingleton.createAlertDialog(getContext(), "Passwords Don't Match", "Your passwords don't match. Check them and try again.");
					alert.show();
				} else {
					CreateAccountTask task = new CreateAccountTask(str_email, password.getText().toString());
					// Same executor choice as sign-in: the app's executor from Honeycomb on, plain
					// execute before.
					if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AppSingleton.getExecutor());
					} else {
						task.execute();
					}
				}
			}
		});
	}
	
	class CreateAccountTask extends AsyncTask<Void, Void, Integer> {
	    String	email, password;
	    
	    @Override
	    protected void onPreExecute() {
	    	AppSingleton.showBusyDialog(SyncSignUpDialog.this.getContext(), "Creating account...");
	    }
	    
	    public CreateAccountTask(String email, String password) {
	    	this.email = email;
	    	this.password = password;
	    }
	    @Override
	    protected Integer doInBackground(Void... params) {
	    	return User.register(email, password);
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	AppSingleton.dismissBusyDialog();
	    	if (result == Sync.SUCCESS) {
	    		SyncSignUpDialog.this.getDialog().dismiss();
	    		
	    		final AlertDialog dialog = AppSingleton.createAlertDialog(SyncSignUpDialog.this.getContext(), "Account Created", "We created your account but you must verify it before using it. Check your email for an activation link.");
	    	    dialog.show();
	    	    // The credentials are saved only through this replaced OK listener, not merely
	    	    // because registration succeeded.
	    	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	    	    	public void onClick(View v) {
	    	    		// The context below is cast to SettingsActivity, so this preference must
	    	    		// live in that activity.
	    	    		AppSingleton.prefsStringSet("email", email);
	    	    		AppSingleton.prefsStringSet("password", password);
	    	    		((SettingsActivity)SyncSignUpDialog.this.getContext()).reset();
	    	    		
	    	    		dialog.dismiss();
	    	    	}
	    	    });
	    	} else {
	    		// On failure the sign-up dialog stays open with the entered fields intact.
	    		AlertDialog alert = AppSingleton.createAlertDialog(SyncSignUpDialog.this.getContext(), "Can't Create Account", User.resultToString(result));
	    		alert.show();
	    	}
	    }
	}

}
