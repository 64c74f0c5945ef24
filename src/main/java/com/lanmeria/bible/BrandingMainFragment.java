/*
 * Builds the main branding tab by loading a volume-level introduction page into a LinkView. It
 * picks the first file that exists in a three-step chain. When the page has a top-spacer block
 * before a preface block, it removes the part between them, widens the wrapper and unhides the
 * rest. The user's font percentage is then applied to the body.
 */
package com.lanmeria.bible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;

import java.io.File;

public class BrandingMainFragment extends Fragment {

	public BrandingMainFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.branding_tab_main, null);

		LinkView wv = (LinkView) v.findViewById(R.id.introView);

		String html = null;
		File introHtml = null;
		ResourceItem[] resources = AppSingleton.getStudyVolume().getResources(0, 0,
				ResourceItemType.ResourceItemTypeIntroduction);
		// A resource file is tried only when exactly one introduction exists at book 0, chapter 0.
		// With zero or several, the lookup goes straight to the fallbacks.
		if (resources != null && resources.length == 1) {
			introHtml = new File(AppSingleton.prefsStringGet("storagePath") + resources[0].volumeIdentifier + "/data/"
					+ resources[0].filename);
		}

		// Fallback order is intro.html, then branding.html, both in the study volume's own data
		// folder.
		if (introHtml == null || !introHtml.exists()) {
			introHtml = new File(AppSingleton.prefsStringGet("storagePath") + AppSingleton.getStudyVolume().identifier
					+ "/data/intro.html");
		}
		if (introHtml == null || !introHtml.exists()) {
			introHtml = new File(AppSingleton.prefsStringGet("storagePath") + AppSingleton.getStudyVolume().identifier
					+ "/data/branding.html");
		}

		// If none of the candidates exists, html stays null and the LinkView is left empty.
		if (introHtml.exists()) {
			html = AppSingleton.readFile(introHtml.getPath());
		}

		if (html != null) {

			// drop the part between the top spacer and the preface, make the
			// wrapper full width and show the hidden remainder
			int begin = html.indexOf("<div id=\"top-spacer\"");

			// A match at index 0 is not trimmed, because begin must be greater than zero. The
			// preface is searched only after the spacer.
			if (begin > 0) {
				int end = html.indexOf("<div id=\"preface\"", begin);
				if (end > 0) {
					// The wrapper width is added only in the kept prefix. In the kept suffix, text
					// such as "display: none;" becomes "display: block;".
					html = html.substring(0, begin).replace("id=\"wrapper\"", "id=\"wrapper\" style=\"width:100%\" ")
							+ html.substring(end).replace(" none;", " block;");
				}
			}

			// we'll have to support the fontsize setting for the user
			html = html.replace("<body>", "<body style=\"font-size: "
					+ AppSingleton.prefsIntGet("font_percent") + "%;\">");
			wv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), html, "text/html", "utf-8", null);
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
