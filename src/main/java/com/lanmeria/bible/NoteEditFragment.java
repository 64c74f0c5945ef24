package com.lanmeria.bible;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNodes;

/**
 * Editor for a My Content note, shown over the notes list in R.id.noteContent. Note.save() takes
 * the title from the first line. The text is saved when the host pauses and when Done closes the
 * editor.
 */
public class NoteEditFragment extends Fragment {
	MyContentListener _listener = null;
	/**
	 * 0 means a new note.
	 */
	long _noteId = 0;
	Note _note = null;
	EditText _body = null;
	boolean _changed = false;

	public void setListener(MyContentListener listener) {
		_listener = listener;
	}

	public void setListener(long noteId, MyContentListener listener) {
		_noteId = noteId;
		_listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_edit, container, false);
		if (_note == null && _noteId > 0)
			_note = (Note)StorageNodes.nodeWithIdentifier(_noteId);
		if (_note == null) {
			// New notes go to the top folder, so the Notes tab (parent > 0) lists them.
			_note = new Note();
			_note.parentIdentifier = Folder.FOLDERID_ROOT;
		}
		((TextView)view.findViewById(R.id.title)).setText(_note.title != null ? _note.title : "New Note");
		_body = (EditText)view.findViewById(R.id.body);
		_body.setText(_note.text != null ? _note.text : "");
		// Added after setText, so only the user's edits mark the note changed.
		_body.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				_changed = true;
			}
		});
		view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, _body.getText().toString().trim());
				startActivity(Intent.createChooser(shareIntent, "Share Note"));
			}
		});
		view.findViewById(R.id.btn_paste).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The clipboard text replaces the selection, or goes in at the cursor.
				ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				if (cm.hasText()) {
					int start = _body.getSelectionStart(), end = _body.getSelectionEnd();
					_body.getText().replace(Math.min(start, end), Math.max(start, end), cm.getText());
				}
			}
		});
		if (_noteId == 0 && _body.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_body, InputMethodManager.SHOW_IMPLICIT);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setFontSize();
	}

	/**
	 * 16 scaled by font_percent, so 150 gives 24.
	 */
	public void setFontSize() {
		if (_body != null)
			_body.setTextSize(AppSingleton.prefsIntGet("font_percent") * 16 / 100);
	}

	/**
	 * Called from the host's onResume.
	 */
	public void resume() {
		setFontSize();
	}

	/**
	 * Called from the host's onPause.
	 */
	public void pause() {
		save();
	}

	/**
	 * Writes only when the text changed since the last save. Note.save() skips blank text.
	 */
	void save() {
		if (_changed && _body != null) {
			_note.text = _body.getText().toString();
			_note.save();
			_changed = false;
		}
	}

	/**
	 * Done: saves, brings the list up to date and takes the editor away.
	 */
	void close() {
		save();
		if (_listener != null) {
			_listener.hideKeyboard();
			_listener.resetAdapter(true);
		}
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
		ft.remove(this);
		ft.commit();
	}
}
