/*
 * Dialog to write, change or delete the margin note of one verse, where _mnID 0 means no note yet.
 * With id 0, the constructor looks up a note at the chapter's last selected reference, or the app
 * reference when none is selected, and switches to it if found. Otherwise it loads the note by id
 * and closes when there is none. Both the Done button and Back run done(), which saves, updates or
 * deletes depending on the trimmed text.
 */
package com.lanmeria.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;

public class MarginNoteDialog  extends LanmeriaDialog{
	EditText _body;
	ChapterListener _chapter;
	/**
	 * Zero until a note exists; the constructor may set it to an existing note's id.
	 */
	long _mnID;

	private void done(){
		String body=_body.getText().toString().trim();
		// For a new note, blank text saves nothing. Existing notes are deleted when blanked and
		// saved again only when their text changed.
		if(_mnID==0){
			if(body.length()>0){ // if blank no empty note should be saved
				MarginNote mn=new MarginNote();
				mn.identifier=0;
				mn.reference=_chapter.getLastSelectedReference();
				mn.text=body;
				MarginNotes.add(mn);
				_chapter.drawMarginNote(mn);
			}
			// Selections are cleared whether or not a note was saved.
			_chapter.clearSelections();
		}else{
			if(body.length()==0)_chapter.deleteMarginNote(_mnID);
			else{
				MarginNote mn=MarginNotes.get(_mnID);
				if(body.compareTo(mn.text)!=0){
					mn.text=body;
					MarginNotes.add(mn);
				}
			}
		}
		dismiss();
	}
	
	public MarginNoteDialog(Context context, long id, ChapterListener chapter){
		super(context);
		setContentView(R.layout.margin_note_dialog);
		_mnID=id;
		_chapter=chapter;

		_body=(EditText)findViewById(R.id.body);
		// Outside touches do not close the dialog, so Back or a button is the only way out.
		setCanceledOnTouchOutside(false);
		if(_mnID==0){
			Reference ref=_chapter.getLastSelectedReference();
			if(ref==null)ref=AppSingleton.getReference();
			MarginNote mn = null; 
			// A lookup failure is logged and treated as no note.
			try{ mn = MarginNotes.get(ref.volume.identifier, ref.book, ref.chapter, ref.verse); }
			catch(Exception e){ Log.d("BibleReader","Error getting margin note - "+e.getMessage()); }
			((TextView)findViewById(R.id.title)).setText(ref.toBookChapterVerseString());
			if(mn!=null){
				// Taking the existing id makes done and delete act on that note instead of adding
				// a second one.
				_mnID=mn.identifier;
				((EditText)findViewById(R.id.body)).setText(mn.text);
			}
		}else{
			MarginNote mn=MarginNotes.get(_mnID);
			if(mn==null){
				AppSingleton.toastMessage(getContext(), "Margin note is unavailable...");
				_body.getRootView().setVisibility(View.INVISIBLE);
				// The dismiss is posted so it runs after the constructor returns; the view stays
				// hidden meanwhile, and the return skips wiring the buttons.
				_body.post(new Runnable(){ public void run() { dismiss(); }});
				return;
			}
			((TextView)findViewById(R.id.title)).setText(mn.reference.toBookChapterString()+":"+mn.reference.verse);
			((EditText)findViewById(R.id.body)).setText(mn.text);
		}
		
		findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// With no saved note, delete just closes, and the typed text is dropped.
				if(_mnID>0){
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setMessage("Delete this margin note?");
					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							_chapter.deleteMarginNote(_mnID);
							dismiss();
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				}else dismiss();
			}
		});
		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
					done();
			}
		});
	}
	
	/**
	 * Back saves like Done rather than cancelling.
	 */
	public void onBackPressed() {
		done();
	}
	
	public static void show(Context context, long id, ChapterListener chapter){
		MarginNoteDialog dialog= new MarginNoteDialog(context,id, chapter);
		dialog.show();	
	}
	
}
