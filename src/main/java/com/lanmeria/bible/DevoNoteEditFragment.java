/*
 * Edits the user's note for the devotional day in AppSingleton's current reference. The note view
 * is inflated once and reused across onCreateView() calls. navigateToNote() runs on every
 * onStart(): when the day has changed it saves the previous note, then loads or creates the note
 * stored under the negated volume identifier and the day number. A TextWatcher sets _changed, and
 * save() writes only when that flag is set; onPause() saves and records whether the keyboard was
 * up, so the next navigateToNote() can reopen it for the same day.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.StorageNodes;

public class DevoNoteEditFragment extends Fragment {
	/**
	 * Set by any text change and cleared after loading or saving; save() writes only while it is
	 * true.
	 */
	boolean _changed = false;
	View _noteView = null;
	Note _note = null;
	TextView _noteLabel = null;
	EditText _noteContent = null;
	/**
	 * Day whose note had the keyboard open at the last onPause(), or -1; consumed and reset by
	 * navigateToNote().
	 */
	int _noteFocusDay = -1;
	
	/**
	 * Fixed width of 360 DIPs in device pixels.
	 */
	public int getWidth() {
		return AppSingleton.getRealPixels(360);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The view is built once and kept; a view returned earlier is detached from its old parent
    	// so it can be attached to the new container.
    	if (_noteView == null) {
    		_noteView = inflater.inflate(R.layout.devo_note_edit, null);
    		initNoteView(_noteView);
    		_changed = false;
    	} else 	if (_noteView.getParent() != null) {
    		((ViewGroup)_noteView.getParent()).removeView(_noteView);
    	}
    	
    	return _noteView;
    }

	/**
	 * Same scaling as the devo text: 16 times font_percent over 100, so 100 percent gives 16.
	 */
	public void setFontSize() {
		EditText body = (EditText)getView().findViewById(R.id.noteContent);

		try {
			body.setTextSize(AppSingleton.prefsIntGet("font_percent") * 16 / 100);
		} catch (Exception e) {
			Log.d("Lanmeria", "Unable to set devo font!" + e.getMessage());
		}
	}

    @Override
    public void onResume() {
    	super.onResume();
    	
    	setFontSize();
    }
    
	/**
	 * Notes are keyed by parent identifier, the negated volume identifier, and position, the day
	 * number; a new note is made only when the day or volume differs from the note already loaded.
	 */
	public void navigateToNote() {
		Reference ref = AppSingleton.getReference();
    	int parentID = -ref.volume.identifier;
		Devo devo = (Devo)ref.volume;
		if (_note == null || _note.parentIdentifier != parentID || _note.position != ref.day) {
			if (_note != null) {
				// Writes the previous day's text before replacing _note, and only if it was
				// edited.
				save();
			}
			_note = (Note)StorageNodes.nodeWithParentAndPosition(-ref.volume.identifier, ref.day);
			if (_note == null) {
				// A new note is not stored here; it is saved only after the user types into it.
				_note = new Note();
				_note.parentIdentifier = parentID;
				_note.position = ref.day;
				_note.title = "0";
				_note.description = "";
			}
			// setText fires the text watcher; loading is no change, so save() writes this note
			// only once the user edits it.
			_noteContent.setText(_note.text!=null?_note.text:"");
			_changed = false;
			if (_noteLabel != null) {
				_noteLabel.setText(devo.dateForDay(ref.day));
			}
		}

		// In full-screen note mode the keyboard is brought up when the note is empty or when it
		// was open on this same day at the last pause.
		if (((DevoActivity)getActivity()).isNoteFullScreen() && ((_note.text == null || _note.text.length()==0) || (_noteFocusDay == ref.day))) {
			// Delayed by 250 ms and checked against a null activity, so the focus request is
			// skipped if the fragment was detached in the meantime.
			_noteContent.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null && _noteContent.requestFocus()) {
						
						  InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					}
				}
				
			}, 250);
		}
		// Reset after every call, so a remembered keyboard state applies only to the first
		// navigation after a pause.
		_noteFocusDay = -1;
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	navigateToNote();
    }

    /**
     * Builds the notes toolbar when the layout has one, otherwise styles the side shadow; in both
     * cases it then wires the text field that marks changes.
     */
    void initNoteView(View view) {
		// Image names use "iphone" or "ipad" by device, with "-night" added in night mode.
		String device = "iphone";
		String night = "";
		Devo devo = (Devo)AppSingleton.getReference().volume;
		if (AppSingleton.prefsBoolGet("night_mode")) {
			night="-night";
		}
		BitmapDrawable topbg = devo.getImage(getResources(),"toolbar-ipad-background-image"+night);
		StateListDrawable shareDrawables;
		ImageButton shareButton;
    	if (AppSingleton.isTablet()) {
    		device = "ipad";
		}

		BitmapDrawable content = devo.getImage(getResources(),"toolbar-ipad-content-button-image"+night);
		BitmapDrawable share = devo.getImage(getResources(),"toolbar-"+device+"-share-button-image"+night);
		LinearLayout.LayoutParams param;

		LinearLayout notesToolbar = (LinearLayout)view.findViewById(R.id.notesToolbar);
		if (notesToolbar != null) {
			notesToolbar.setBackgroundDrawable(topbg);
    		BitmapDrawable tapped;
    		shareDrawables = new StateListDrawable();
    		tapped = devo.getImage(getResources(),"toolbar-"+device+"-share-button-image-tapped"+night);
    		if (tapped != null) {
    			// The pressed image is added before the wildcard state, because a
    			// StateListDrawable uses the first state that matches.
    			shareDrawables.addState(new int[]{android.R.attr.state_pressed}, tapped);
    		}
    		shareDrawables.addState(StateSet.WILD_CARD, share);
    		shareButton = new ImageButton(getActivity());
    		shareButton.setImageDrawable(shareDrawables);
    		shareButton.setBackgroundResource(R.drawable.transparent);
    		shareButton.setScaleType(ImageButton.ScaleType.CENTER_CROP);
    		shareButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				((DevoActivity)getActivity()).showShare(_noteContent.getText().toString().trim());
    			}
    		});
    		param = new LinearLayout.LayoutParams(AppSingleton.getRealPixels(50), AppSingleton.getRealPixels(40));
    		param.gravity=Gravity.CENTER_VERTICAL;
    		// Share is added first, content is then inserted at index 0 and the label and done
    		// button are appended, so the final order is content, share, label, done.
    		notesToolbar.addView(shareButton, param);
    		StateListDrawable contentDrawables = new StateListDrawable();
    		tapped = devo.getImage(getResources(),"toolbar-ipad-content-button-image-tapped"+night);
    		if (tapped != null) {
    			contentDrawables.addState(new int[]{android.R.attr.state_pressed}, tapped);
    		}
    		contentDrawables.addState(StateSet.WILD_CARD, content);
    		ImageButton contentButton = new ImageButton(getActivity());
    		contentButton.setImageDrawable(contentDrawables);
    		contentButton.setBackgroundResource(R.drawable.transparent);
    		contentButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    	        	// Opens a dialog listing the calendar folder's days together with the stored
    	        	// notes; picking one navigates the activity there and closes the dialog.
    	        	final LanmeriaDialog dialog = new LanmeriaDialog(getActivity());
    	        	dialog.useFullWidthOnTablet = true;
        			LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			View notesView = layoutInflater.inflate(R.layout.devo_list, null);
        			View button = notesView.findViewById(R.id.todayButton);
        			button.setVisibility(View.GONE);
        			TextView label = (TextView)notesView.findViewById(R.id.label);
        			label.setText("Notes List");
        			final ListView listView = (ListView)notesView.findViewById(R.id.listView);
        			ResourceItem calendarFolder = devo.getResource(DevoActivity.CALENDAR_FOLDER_ID);
        			Note[] notes = StorageNodes.notesWithParent(-devo.identifier);
        			DevoNotesAdapter devoAdapter = new DevoNotesAdapter(getActivity(), devo, devo.getResourcesFromFolderOrderById(calendarFolder), notes);
        			listView.setAdapter(devoAdapter);
        			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        				@Override
        				public void onItemClick(AdapterView<?> parent, View v,
        						int position, long id) {
        					DevoNotesAdapter adapter = (DevoNotesAdapter)parent.getAdapter();
        			        String itemLink = adapter.getLink(position);
        			        ((DevoActivity)getActivity()).navigateTo(Reference.referenceWithUri(itemLink), true);
    		                dialog.dismiss();
        				}
        			});		            
        			dialog.setContentView(notesView);
        	        dialog.show();
    			}
    		});
    		contentButton.setScaleType(ImageButton.ScaleType.CENTER_CROP);
    		param = new LinearLayout.LayoutParams(AppSingleton.getRealPixels(50), AppSingleton.getRealPixels(40));
    		param.gravity=Gravity.CENTER_VERTICAL;
    		notesToolbar.addView(contentButton, 0, param);
    		_noteLabel = new TextView(getActivity());
    		_noteLabel.setText("Note");
    		_noteLabel.setTextSize(20);
    		_noteLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    		_noteLabel.setTextColor(Color.WHITE);
    		int height = AppSingleton.getRealPixels(50);
    		int width = 0;
    		// Zero width with weight 1 makes the label fill whatever room the buttons leave.
    		param = new LinearLayout.LayoutParams(width,height);
    		param.weight=1;
    		notesToolbar.addView(_noteLabel, param);
    		
    		BitmapDrawable done = devo.getImage(getResources(),"notes-iphone-done-button-image");
    		AlphaButtonDrawable alphaDone = new AlphaButtonDrawable(getResources(), done.getBitmap());
    		StateListDrawable doneDrawables = new StateListDrawable();
    		// The pressed state draws the same done image through AlphaButtonDrawable; other
    		// states use the plain image.
    		doneDrawables.addState(new int[]{android.R.attr.state_pressed}, alphaDone);
    		doneDrawables.addState(StateSet.WILD_CARD, done);
    		ImageButton doneButton = new ImageButton(getActivity());
    		doneButton.setImageDrawable(doneDrawables);
    		doneButton.setBackgroundResource(R.drawable.transparent);
    		doneButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				((DevoActivity)getActivity()).toggleNote();
    			}
    		});
    		doneButton.setScaleType(ImageButton.ScaleType.CENTER_CROP);
    		doneButton.setPadding(AppSingleton.getRealPixels(25), AppSingleton.getRealPixels(5), 0,AppSingleton.getRealPixels(5));
    		param = new LinearLayout.LayoutParams(AppSingleton.getRealPixels(100), AppSingleton.getRealPixels(40));
    		param.gravity=Gravity.CENTER_VERTICAL;
    		notesToolbar.addView(doneButton, param);
		} else {
			ImageView noteShadow = (ImageView)view.findViewById(R.id.noteShadow);
			if (noteShadow != null) {
				BitmapDrawable shadow = devo.getImage(getResources(), "notes-ipad-separator-image");
				if(shadow != null) {
					shadow.setTileModeY(Shader.TileMode.REPEAT);
					noteShadow.setImageDrawable(shadow);
					noteShadow.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		}

		_noteContent = (EditText)view.findViewById(R.id.noteContent);
        // Keeps the editor at least the display height minus 80 DIPs in device pixels tall, so the
        // whole area is tappable.
        _noteContent.setMinimumHeight(AppSingleton.getDisplayHeight() - AppSingleton.getRealPixels(80));
        _noteContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit, including the setText() in navigateToNote(), sets the flag;
				// navigateToNote() clears it after loading.
				_changed = true;
			}
		});
	}
    /**
     * Hides the keyboard only when some view in the activity holds focus, then clears that focus.
     */
    private void hideKeyboard(){
        //Method to hide keyboard 
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if(v!=null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        }
    }
    
    @Override
    public void onPause() {
    	save();

    	// check to see if keyboard is up -- if so, see if we need to remember until next time
    	if (AppSingleton.getDisplayHeight() - getView().getMeasuredHeight() > AppSingleton.getRealPixels(200)) {
    		_noteFocusDay = AppSingleton.getReference().day;
    	}
    	hideKeyboard();
    	
    	super.onPause();
    }

	/**
	 * Copies the editor text into the current note and stores it only after an edit, so unchanged
	 * or never-typed notes are not written.
	 */
	void save() {
    	if (_changed) {
    		_note.text = _noteContent.getText().toString();
    		_note.save();
    		_changed = false;
    	}
	}
}
