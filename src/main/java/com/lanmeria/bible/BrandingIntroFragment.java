/*
 * Shows the introduction of the current reference's book in a LinkView, with the user's font
 * percentage applied to the page body. onResume calls loadView every time the fragment resumes,
 * but loadView reloads only when the book or the font setting differs from the last attempt.
 * onCreateView resets the remembered book so that the first resume after a new view reloads. Link
 * navigation is passed to the hosting activity, which must implement ModeListener.
 */
package com.lanmeria.bible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;

/*
 * Reads the introduction file of the current book from the storage path and
 * loads its html directly into the link view.
 */
public class BrandingIntroFragment extends Fragment implements LinkViewListener {
	/**
	 * Book and font percent of the last load attempt. They are updated before the resource lookup,
	 * so a book with no introduction is not looked up again until the book or the font changes.
	 */
	int book;
	int lastFontSize;
	ResourceItem _item;

	public void loadView() {
		int newBook = AppSingleton.getReference().book;
		int fontSize = AppSingleton.prefsIntGet("font_percent");
		if (book == newBook && lastFontSize == fontSize)
			return;
		book = newBook;
		lastFontSize = fontSize;
		ResourceItem[] resources = (AppSingleton.getStudyVolume().getResources(book, 0,
				ResourceItemType.ResourceItemTypeIntroduction));
		if (resources.length == 0)
			return;
		// Only the first introduction resource is used. Its file sits in the data folder named
		// after its volume identifier, under the stored storage path.
		String path = AppSingleton.prefsStringGet("storagePath") + resources[0].volumeIdentifier + "/data/"
				+ resources[0].filename;
		String html = AppSingleton.readFile(path);
		LinkView lv = (LinkView) getView().findViewById(R.id.linkView);
		// Only a bare "<body>" tag is rewritten. A body tag that carries attributes is left as it
		// is, and the font size is then not applied.
		html = html.replace("<body>", "<body style=\"font-size: "
				+ AppSingleton.prefsIntGet("font_percent") + "%;\">");
		lv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), html, "text/html", "utf-8", null);
		lv.setListener(this);
		// Set only after a successful load, so getItem returns null until an introduction has been
		// shown.
		_item = resources[0];
	}

	@Override
	public ResourceItem getItem() {
		return _item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A book value of -1 makes the first loadView comparison fail for any nonnegative book,
		// which forces a reload into the fresh view.
		book = -1;
		View v = inflater.inflate(R.layout.linkview, null);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (AppSingleton.isTablet()) {
			// The cast assumes the parent is a FrameLayout.
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
			params.gravity = Gravity.LEFT;
			params.leftMargin = 13;
			view.setLayoutParams(params);
		}
	}

	public void scrollComplete(int verse) {

	}

	@Override
	public void modeNavigateTo(Reference reference) {
		((ModeListener) getActivity()).navigateToFromDrawer(reference);
	}

	@Override
	public boolean needScrollNotices() {
		return false;
	}

	@Override
	public void devoStatus(boolean isComplete) {
	}
}
