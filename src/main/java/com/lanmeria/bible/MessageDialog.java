/*
 * Shows a message in the app's dialog, with the text parsed by Html.fromHtml so markup formats it;
 * show() builds and displays one.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

public class MessageDialog extends LanmeriaDialog {

	public MessageDialog(Context context, String message) {
		super(context);
		setContentView(R.layout.message_dialog);
		((TextView)findViewById(R.id.msgText)).setText(Html.fromHtml(message));
	}

	public static void show(Context context, String message) {
		MessageDialog dialog=new MessageDialog(context, message);
		dialog.show();
	}
}
