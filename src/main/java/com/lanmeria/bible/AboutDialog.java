package com.lanmeria.bible;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;

public class AboutDialog extends LanmeriaDialog {
	public AboutDialog(Context context) {
		super(context);
		Volume v = AppSingleton.getReference().volume;
		if (v.isDevo()) {
			useFullWidthOnTablet = true;
			setContentView(R.layout.settings_devo_about);
			// Any failure loading the logo or HTML is only logged; the layout is already set, so
			// the dialog still shows without those parts.
			try {
				BitmapDrawable bd = v.getImage(context.getResources(), "settings-about-logo-image");
				if (bd != null) {
					ImageView logo = (ImageView) findViewById(R.id.logo);
					logo.setImageDrawable(bd);
					// Fixed 240x240 size, centred, with 20 above and below.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(240, 240);
					llp.gravity = Gravity.CENTER_HORIZONTAL;
					llp.bottomMargin = 20;
					llp.topMargin = 20;
					logo.setLayoutParams(llp);
				}
				TextView copyright = (TextView)findViewById(R.id.copyright);
				copyright.setText(Html.fromHtml(AppSingleton.readFile(v.pathFor("settings-about-html"))));
			}
			catch (Exception e) {
				Log.d("BibleApp","Error readying about dialog info for volume " + v.identifier);
			}
		} else { // normal, non-devo-related about dialog
			setContentView(R.layout.settings_about);
		}
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			TextView vInfo = (TextView)findViewById(R.id.version_info);
			vInfo.setText("Version " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
}
