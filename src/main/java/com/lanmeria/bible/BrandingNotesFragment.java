/*
 * Shows per-chapter study content for the current reference. When the study volume identifier is
 * 1013, it shows a list of question resources; for any other volume, it shows study notes rendered
 * as HTML in a LinkView. _reference holds the chapter last loaded, so loadQuestions and loadNotes
 * reload only on a chapter change. The same field supplies the volume for the question labels and
 * the verse to scroll to after a page loads. setBrandingFragment must be called before a question
 * is tapped or shown, because both go through _brandingFragment.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;

import java.util.ArrayList;

public class BrandingNotesFragment extends Fragment implements LinkViewListener {
	Reference _reference;
	BrandingFragment _brandingFragment;

	class QuestionAdapter extends ArrayAdapter<ResourceItem> {
		public QuestionAdapter(Context context, ResourceItem[] objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.question_cell, null);
			}
			ResourceItem item = getItem(position);
			((TextView) v.findViewById(R.id.question)).setText(item.title);
			((TextView) v.findViewById(R.id.reference)).setText(Reference.referenceWithBookChapterVerseVolume(
					item.book, item.chapter, item.verse, _reference.volume).toBookChapterVerseString());
			return v;
		}
	}

	public void setBrandingFragment(BrandingFragment bFragment) {
		_brandingFragment = bFragment;
	}

	class QuestionListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ListView lv = (ListView) getView().findViewById(R.id.question_list);
			QuestionAdapter qa = (QuestionAdapter) lv.getAdapter();
			_brandingFragment.showQuestion((ViewGroup) getView(), qa.getItem(position));
		}
	}

	@Override
	public ResourceItem getItem() {
		return null;
	}

	private void scrollToVerse(int verse) {
		LinkView lv = ((LinkView) getView().findViewById(R.id.linkView));
		lv.gotoVerse(verse);
	}

	void hideQuestion() {
		View v = getView().findViewById(R.id.questionFrame);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

	}

	void loadQuestions() {
		// same chapter already loaded: only show a pending resource, if any
		Reference ref = AppSingleton.getReference();
		// A resource ID above zero in "branding_resource" is a pending request. It is shown and
		// then reset to 0, so it is consumed only once.
		if (_reference != null && _reference.book == ref.book && _reference.chapter == ref.chapter) {
			int resourceID = AppSingleton.prefsIntGet("branding_resource");
			if(resourceID>0) {
				showResource(resourceID);
				AppSingleton.prefsIntSet("branding_resource",0);
			}
			return;
		}
		// If the new chapter has no questions, the list keeps its old adapter, and any pending
		// resource ID stays stored.
		hideQuestion();
		_reference = AppSingleton.getReference();
		ResourceItem[] resources = (AppSingleton.getStudyVolume().getResources(_reference.book, _reference.chapter,
				ResourceItemType.ResourceItemTypeQuestion));

		if (resources.length > 0) {
			ListView lv = (ListView) getView().findViewById(R.id.question_list);
			QuestionAdapter qa = new QuestionAdapter(getActivity(), resources);
			lv.setAdapter(qa);
			lv.setOnItemClickListener(new QuestionListener());
			int resourceID = AppSingleton.prefsIntGet("branding_resource");
			if(resourceID>0){
				showResource(resourceID);
				AppSingleton.prefsIntSet("branding_resource",0);
			}
		}
	}

	void loadNotes() {
		Reference ref = AppSingleton.getReference();
		// The comparison ignores the verse. Moving to another verse in the same chapter does not
		// rebuild the page, and the scroll comes through syncScroll instead.
		if(_reference == null || _reference.book != ref.book || _reference.chapter != ref.chapter){
			_reference = AppSingleton.getReference();
			ResourceItem[] resources = (AppSingleton.getStudyVolume().getResources(_reference.book, _reference.chapter,
					ResourceItemType.ResourceItemTypeStudyNote));
						
			if (resources.length > 0) {
				StringBuilder html = new StringBuilder();
				for (int i = 0; i < resources.length; i++) {
					html.append("<hr>");
					// Each note becomes a div whose id is its start verse and whose end attribute
					// is its end verse. gotoVerse presumably locates notes by these ids; no other
					// lookup is shown. Notes are separated by hr rules.
					html.append("<div id=\"" + resources[i].verse + "\" end=\"" + resources[i].endVerse + "\">"
							+ resources[i].textData + "</div>");
				}
				ArrayList<String> cssFiles = new ArrayList<String>();
				// noxref.css is added on top of studynotes.css only when the "xrefs" preference is
				// off.
				if (!AppSingleton.prefsBoolGet("xrefs")) {
					cssFiles.add("studynotes.css");
					cssFiles.add("noxref.css");
				} else
					cssFiles.add("studynotes.css");
	
				String htmlText = AppSingleton.htmlForString(html.toString(), cssFiles.toArray(new String[0]), true,AppSingleton.getStudyVolume());
	
				LinkView lv = ((LinkView) getView().findViewById(R.id.linkView));
				String left_margin = "";
				double margin;
				if (AppSingleton.isTablet())
					margin = 1.5;
				else {
					margin = 1.0;
					// On phones, a media query raises the left margin to 1.25em when the screen is
					// no wider than the DIP value of 45% of the display width. For example, a 1080
					// pixel display gives getDIPs(486).
					int width = AppSingleton.getDIPs((AppSingleton.getDisplayWidth() * 45) / 100);
					left_margin = "@media only screen and (max-width: " + width + "px) { body { margin-left: 1.25em !important; margin-right: 0.5em !important; } }";
				}
	
				// The margins are injected by rewriting the first " body{" rule in the generated
				// CSS. If that exact text is absent, neither the margins nor the media query are
				// added.
				htmlText = htmlText.replace(" body{", left_margin + " body{margin-left:" + margin + "em;"
						+ "margin-right:" + margin + "em;");
	
				lv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), htmlText, "text/html", "utf-8", null);
	
				lv.setListener(this);
	
				lv.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true cancels every URL load inside this view.
						return true;
					}
	
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						Log.d("Lanmeria", description);
						builder.setMessage("Unexpected WebView Error.");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						builder.show();
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						// Scrolls to the verse of the reference current when the page finishes
						// loading.
						scrollToVerse(_reference.verse);
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// The layout chosen here decides which view IDs exist. The question list methods and the
		// LinkView methods each assume their own layout.
		if (AppSingleton.getStudyVolume().identifier == 1013)
			v = inflater.inflate(R.layout.question_list, null);
		else
			v = inflater.inflate(R.layout.linkview, null);

		return v;
	}

	public void syncScroll(int verse) {
		if (AppSingleton.getStudyVolume().identifier == 1013) {
			final ListView lv = (ListView) getView().findViewById(R.id.question_list);
			QuestionAdapter qa = (QuestionAdapter) lv.getAdapter();
			int i = 0;
			// Counts the leading questions whose verse is at or before the given verse. For
			// example, with question verses 1, 5 and 9 and verse 5, i ends at 2, and the item for
			// verse 9 is selected.
			while (qa != null && i < qa.getCount() && qa.getItem(i).verse <= verse) {
				i++;
			}
			final int finalPosition = i;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					lv.setSelection(finalPosition);
				}
			});
		} else {
			scrollToVerse(verse);
		}
	}

	public void showResource(int resourceID) {
		if (AppSingleton.getStudyVolume().identifier == 1013) {
			final ListView lv = (ListView) getView().findViewById(R.id.question_list);
			QuestionAdapter qa = (QuestionAdapter) lv.getAdapter();
			int i = 0;
			boolean found = false;
			// Linear search by identifier. If nothing matches, or there is no adapter yet, nothing
			// is selected or shown.
			while (qa != null && i < qa.getCount()) {
				if (qa.getItem(i).identifier == resourceID) {
					found = true;
					break;
				}
				i++;
			}

			if (found) {
				lv.setSelection(i);
				_brandingFragment.showQuestion((ViewGroup) getView(), qa.getItem(i));
			}
		}
	}

	void loadContent() {
		if (AppSingleton.getStudyVolume().identifier == 1013) {
			loadQuestions();
		} else {
			loadNotes();
		}
	}

	public void navigateTo(Reference ref) {
		loadContent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (AppSingleton.isTablet()) {
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
			params.gravity = Gravity.LEFT;
			params.leftMargin = 10;
			view.setLayoutParams(params);
		}
		// Content loads here and again on every navigateTo. The reference check then decides
		// whether anything is rebuilt.
		loadContent();
	}

	@Override
	public void scrollComplete(int verse) {
		// The verse reached by scrolling is forwarded to the activity's Bible view, when the
		// fragment is still attached.
		ModeListener listener = (ModeListener) getActivity();
		if (listener != null) {
			listener.syncBible(verse);
		}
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
