/*
 * Builds a passage-navigation panel where the user either types a book chapter:verse reference
 * into an autocompleting search box or taps through a grid of buttons. onCreateView inflates the
 * layout, seeds book, chapter and verse from the app-wide current reference, wires the keyboard Go
 * action and the Go button to onGo, and posts sizeGrid. sizeGrid keeps retrying until the grid has
 * a measured size, then calls fill_data. fill_data uses the mode field to set the search box text
 * or hint and installs a fresh GridButtonAdapter, which receives every grid tap. A typed reference
 * goes through onGo, and tapGo builds one from the book, chapter and verse fields; both give it
 * the current volume and pass it to the registered listener, or show a toast when none is set.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Reference;

// This is the 3 Tap bible navigation widget.
public class ThreeTapFragment extends Fragment {
	
	// Variables applications looking to use you need to set so we know who needs to know when navigation happens
	ThreeTapListener _listener = null;
	/**
	 * Must be called before navigation is triggered; without a listener, tapGo and onGo only show
	 * a toast.
	 */
	public void setListener(ThreeTapListener listener) {
		this._listener = listener;
	}
	
	// Grid View To hold the navigation buttons
	GridView mGridView;
	
	// Button on the top to go
	Button goButton;
	
	// Box used for searching
	AutoCompleteTextView searchBox;
	
	// Selected navigation directions
	int book = 1;
	/**
	 * All three start at 1 so a reference can still be built if reading the current reference
	 * fails; onCreateView and fill_data overwrite them.
	 */
	int chapter = 1;
	int verse = 1;
	
	// What mode tapping in to determine tap behavior
	int mode = GridButtonAdapter.GRID_MODE_BOOKS;
	
	// Grid button tap size
	public int buttonSize = 0;
	
	// Some volumes force the use of one column in the grid view.
	public boolean singleColumn = false;
	
	/////////////////////////////////////////////////////////////////
	// Initialization of Activity Basics
	/////////////////////////////////////////////////////////////////
	private void sizeGrid() {
		// Measured size stays zero until the first layout pass, so this polls every 50 ms through
		// postDelayed; the grid adapter is built only once both dimensions are known.
		int width = mGridView.getMeasuredWidth();
		int height = mGridView.getMeasuredHeight();
		if( width == 0 || height == 0 ) {
			// Not laid out yet -- try again shortly
			mGridView.postDelayed(new Runnable() { public void run() { sizeGrid(); }}, 50);
		}
		else {
			// Any failure while filling the grid is only logged, and the grid keeps whatever
			// adapter it had.
			try {
				fill_data();
			}
			catch( Exception e ) {
				Log.d("Lanmeria", "Error trying to fill_data " + e.getMessage());
			}
		}
	}
	
	public void tapGo() {
		// Takes book, chapter and verse from this fragment's fields but the volume from the
		// app-wide current reference, so navigation stays in the current volume.
		Reference ref = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, AppSingleton.getReference().volume);
		if( _listener != null ) {
			_listener.navigateTo(ref);
		} else {
			AppSingleton.toastMessage(getActivity(), "Ugh! 3 Tap Listener not set!");
		}
	}
	
	// Handles the case when the user clicks the go button on the keyboard...
	private void onGo() {
		// An empty box does nothing. Otherwise the text is parsed by the Reference constructor,
		// and any exception from parsing or from the listener ends in the catch, which shows the
		// not-recognized dialog.
		if( searchBox.getText().length() > 0 ) {
			try {
				Reference ref = new Reference(searchBox.getText().toString());
				ref.volume = AppSingleton.getReference().volume;
				if( _listener != null ) {
					_listener.navigateTo(ref);
				} else {
					AppSingleton.toastMessage(getActivity(), "Ugh! 3 Tap Listener not set!");
				}
			}
			catch( Exception e ) {
				new AlertDialog.Builder(getActivity()).setMessage("Sorry :( '" + searchBox.getText() + "' is not recoginized as a book chapter:verse reference.  To search for text in the Bible top the magnifying glass icon")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();
			}
		}
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	// Asks AppSingleton for the navigation help screen each time the fragment resumes.
    	AppSingleton.showHelp(getActivity(), AppSingleton.HelpScreens.NAVIGATION);
	}
	
	private void hideKeyboard() {
		// Hides the keyboard only while the search box holds focus, using the box's window token.
		if( searchBox.hasFocus() ) {
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(null);
		
		// Inflated without a parent, so layout params from the container are not applied to the
		// root view.
		View tt = inflater.inflate(R.layout.search_tap, null);
		
		// Buttons used for the 3 tap grid
		mGridView = (GridView)tt.findViewById(R.id.grid);
		
		goButton = (Button) tt.findViewById(R.id.go_button);
		
		// Search Box
		searchBox = (AutoCompleteTextView) tt.findViewById(R.id.searchBox);
		
		// Suggestions come from Bible.enbooks; a threshold of 1 starts suggesting after the first
		// typed character.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.book_suggest, Bible.enbooks);
		searchBox.setAdapter(adapter);
		searchBox.setThreshold(1);
		searchBox.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		    	// After a book name is picked, a space is appended and the caret moved to the end
		    	// so the user can type the chapter straight away, with the keyboard requested
		    	// again.
		    	searchBox.setText(searchBox.getText() + " ");
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		        searchBox.setSelection(searchBox.getText().length());
			}
		});
		
		OnEditorActionListener goListener
		= new TextView.OnEditorActionListener() {
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        boolean handled = false;
    	        // Only the IME Go action is consumed; other actions return false so their default
    	        // handling still runs.
    	        if (actionId == EditorInfo.IME_ACTION_GO) {
    	        	onGo();
    	        	hideKeyboard();
    	        	handled = true;
    	        }
    	        return handled;
    	    }
    	};
    	
    	searchBox.setOnEditorActionListener(goListener);
		
		// Get the current verse
		try {
			// If the current reference cannot be read, the catch sets all three fields back to 1.
			book = AppSingleton.getReference().book;
			chapter = AppSingleton.getReference().chapter;
			verse = AppSingleton.getReference().verse;
		} catch( Exception e ) {
			verse = chapter = book = 1;
		}
		
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGo();
				hideKeyboard();
			}
		});
						
		
		try {
			// Volumes with identifier 20, 22 or 80 switch the grid to one column. A failure
			// reading the current volume is only logged and leaves singleColumn false.
			switch( AppSingleton.getReference().volume.identifier ) {
			case 20:
			case 22:
			case 80:
				singleColumn = true;
				break;
			}
		}
		catch( Exception e ) {
			Log.d("Lanmeria", "Error getting reference from 3 tap " + e.getMessage());
		}
		// Posted so that sizeGrid first runs after the view is attached; sizeGrid then reschedules
		// itself until the grid is measured.
		mGridView.post(new Runnable() { public void run() { sizeGrid(); }});
		return tt;
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Layout stuff
	/////////////////////////////////////////////////////////////////
	
	
	
	// Updates grid view and search button based on the mode we're currently in
	protected void fill_data() {
		// In books mode the fields are reloaded from the current reference. In chapter and verse
		// modes the box text shows the book, or the book and chapter, chosen so far: with chapter
		// 3 in verse mode it reads as the book name followed by " 3".
		switch (mode) {
		case GridButtonAdapter.GRID_MODE_BOOKS: // NEW - get current reference
			try {
				book = AppSingleton.getReference().book;
				chapter = AppSingleton.getReference().chapter;
				verse = AppSingleton.getReference().verse;
			}
			catch ( Exception e ) {
				verse = chapter = book =1;
			}
			// The current reference is set as a hint rather than as text, so the box stays empty
			// for typing.
			searchBox.setHint(AppSingleton.getReference().toBookChapterString());
			break;
		case GridButtonAdapter.GRID_MODE_CHAPTERS: // Choose chapter
			searchBox.setText(Bible.getBook(book));
			break;
		case GridButtonAdapter.GRID_MODE_VERSES: // Choose verse
			searchBox.setText(Bible.getBook(book) + " " + chapter);
			break;
		}
		
		// A new adapter is built on every call and is given this fragment; the click listener
		// forwards each tapped view to whichever adapter is current.
		mGridView.setAdapter(new GridButtonAdapter(this, mGridView));
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridButtonAdapter gridAdapter = (GridButtonAdapter) mGridView.getAdapter();
				gridAdapter.handleSelection(view);
			}
		});
	}
}
