package com.lanmeria.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.util.ArrayList;

/**
 * The search panel MainActivity slides over the chapters (root of R.layout.search): verse text
 * search in all books, the Old Testament (books below 47), the New Testament or the current book.
 * Tapping a result goes to that verse. Where the device can recognize speech, the speak button
 * takes a spoken reference and goes there.
 */
public class Search extends LinearLayout {
	static final int FILTER_ALL = 0;
	static final int FILTER_OT = 1;
	static final int FILTER_NT = 2;
	static final int FILTER_BOOK = 3;
	/**
	 * The filter buttons, in the order of the FILTER_ values.
	 */
	static final int[] FILTERS = { R.id.filter_all, R.id.filter_ot, R.id.filter_nt, R.id.filter_book };

	EditText _searchBox;
	ListView _results;
	int _filter = FILTER_ALL;
	SpeechRec _speechRec;

	public Search(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_searchBox = (EditText)findViewById(R.id.searchBox);
		_searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});

		// The chosen filter's button shows selected.
		View.OnClickListener filterClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < FILTERS.length; i++) {
					findViewById(FILTERS[i]).setSelected(FILTERS[i] == v.getId());
					if (FILTERS[i] == v.getId()) _filter = i;
				}
				if (_searchBox.getText().toString().trim().length() > 0) search();
			}
		};
		for (int id : FILTERS)
			findViewById(id).setOnClickListener(filterClick);
		findViewById(R.id.filter_all).setSelected(true);

		_results = (ListView)findViewById(R.id.listView);
		_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hideKeyboard();
				((ModeListener)getContext()).navigateTo((SearchResult)parent.getItemAtPosition(position), 0, true);
			}
		});

		// The speak button shows only when an activity can recognize speech.
		_speechRec = new SpeechRec(getContext());
		View speak = findViewById(R.id.speak_button);
		if (!_speechRec.isActive()) speak.setVisibility(View.GONE);
		speak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a book and chapter");
				((Activity)getContext()).startActivityForResult(intent, MainActivity.ACTIVITY_SPEECH);
			}
		});
	}

	/**
	 * Lists the verses whose text holds the search box's words, in book order, from the volume
	 * Volumes.getVolumeWithVerses() gives.
	 */
	void search() {
		String text = _searchBox.getText().toString().trim();
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		Reference ref = AppSingleton.getReference();
		Volume volume = Volumes.getVolumeWithVerses();
		if (text.length() > 0 && volume != null) {
			// Books from first up to, not including, end.
			int first = 0, end = 1000;
			switch (_filter) {
				case FILTER_OT: end = 47; break;
				case FILTER_NT: first = 47; break;
				case FILTER_BOOK: first = ref.book; end = ref.book + 1; break;
			}
			Cursor cursor = volume.rawQuery("select book, chapter, verse, text from verses where book >= ? and book < ? and text like ? order by book, chapter, verse",
				new String[] { first + "", end + "", "%" + text + "%" });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SearchResult result = SearchResult.referenceWithBookChapterVerseVolume(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), volume);
					result.verseText = cursor.getString(3);
					results.add(result);
				}
				cursor.close();
			}
			if (results.size() == 0)
				AppSingleton.toastMessage(getContext(), getContext().getString(R.string.no_entries_found));
		}
		_results.setAdapter(new ResultAdapter(results));
		hideKeyboard();
	}

	/**
	 * The search key was pressed while the panel shows: start over.
	 */
	public void reset() {
		_searchBox.setText("");
		_results.setAdapter(null);
		focus();
	}

	public void focus() {
		if (_searchBox.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_searchBox, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Labels the book filter with the current reference's book.
	 */
	public void updateFilterBookName() {
		Reference ref = AppSingleton.getReference();
		((TextView)findViewById(R.id.filter_book)).setText(ref.getBible().getBookName(ref.book));
	}

	/**
	 * The recognizer's answer, handed on by MainActivity.onActivityResult. A reference goes to
	 * that place (a chapter alone stays in the current book).
	 */
	public void speechResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) return;
		ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (heard == null || heard.size() == 0) return;
		_speechRec.book = 0;
		_speechRec.verse = 1;
		if (_speechRec.processResult(heard)) {
			Reference ref = AppSingleton.getReference();
			int book = _speechRec.book > 0 ? _speechRec.book : ref.book;
			((ModeListener)getContext()).navigateTo(Reference.referenceWithBookChapterVerseVolume(book, _speechRec.chapter, _speechRec.verse, ref.volume), 0, true);
		}
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_searchBox.getWindowToken(), 0);
	}

	/**
	 * Rows of R.layout.search_result_cell: the reference and the verse text.
	 */
	class ResultAdapter extends ArrayAdapter<SearchResult> {
		ResultAdapter(ArrayList<SearchResult> results) {
			super(Search.this.getContext(), 0, results);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.search_result_cell, parent, false);
			SearchResult result = getItem(position);
			((TextView)v.findViewById(R.id.reference)).setText(result.toBookChapterVerseString());
			((TextView)v.findViewById(R.id.textView)).setText(result.verseText);
			return v;
		}
	}
}
