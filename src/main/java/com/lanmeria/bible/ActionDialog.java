/*
 * Builds a menu of actions on the verses selected in a ChapterListener: four highlight colours,
 * clearing highlights, underline, copy, email, SMS, two social shares, margin note and bookmark.
 * Each action has an icon view and a text view wired to the same handler, and every handler
 * dismisses the dialog. Most sharing handlers clear the selection after reading its text, while
 * the highlight handlers do not. The copy views are hidden when getDeviceType returns 2, and the
 * SMS rows when isMobileConnected is false.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;

import java.net.URLEncoder;

public class ActionDialog extends LanmeriaDialog {
   
   /**
    * facebookShare casts this to MainActivity, so that action needs the dialog to be created from
    * a MainActivity.
    */
   private Context mContext;
   /**
    * Source of the selection, labels and verse text; every action reads or changes selection state
    * through it.
    */
   private ChapterListener _chapter;

   /**
    * Builds a share link from the volume identifier, the URL-encoded trimmed selection label and
    * the package name, and hands it with the verse text to TwitterDialog; the selection is not
    * cleared here.
    */
   void twitterShare() {
      String ref = _chapter.getSelectedBookChapterVerseLabel().trim();
      String location = "http://www.verse-share.example/share?volume=" + AppSingleton.getReference().volume.identifier + "&reference=" + URLEncoder.encode(ref) + "&product=" + mContext.getPackageName();
      TwitterDialog.show(mContext, _chapter.getSelectedVerses(true,true,false,false), location, false);
   }
   void facebookShare() {
      Intent facebookIntent = new Intent(mContext,FBActivity.class);
        // The extra is pipe-separated: the literal "verseref", then book-chapter and coalesced
        // selections joined by a colon, then the verse text; the result returns to MainActivity
        // under ACTIVITY_FACEBOOK.
        facebookIntent.putExtra("facebookMessage","verseref|"+_chapter.getLastSelectedReference().toBookChapterString()+":"+_chapter.coalescedSelections()+"|"+_chapter.getSelectedVerses(false,true,true,true));
      ((MainActivity)mContext).startActivityForResult(facebookIntent, MainActivity.ACTIVITY_FACEBOOK);
      // Cleared only after the message is built, because building it reads the selection.
      _chapter.clearSelections();
   }

   public ActionDialog(final Context context, ChapterListener chapter) {
      super(context);
      mContext = context;
      setContentView(R.layout.action_dialog);
      
      _chapter = chapter;
      
      // Longer titles are cut so the result is at most 30 characters; e.g. a 33-character label
      // keeps its first 27 characters plus "...".
      String titleString = _chapter.getLastSelectedReference().toBookChapterString()+":"+_chapter.coalescedSelections();
      if (titleString.length() > 30)
         titleString = titleString.subSequence(0, 27) + "...";
      
      ((TextView) findViewById(R.id.title)).setText(titleString);
         
      findViewById(R.id.blue_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // Highlight codes 1 to 4 map to blue, yellow, red and green in that order.
              _chapter.setHighlight(1);
              dismiss();
          }
      });
      findViewById(R.id.yellow_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.setHighlight(2);
              dismiss();
          }
      });
      findViewById(R.id.red_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.setHighlight(3);
              dismiss();
          }
      });
      findViewById(R.id.green_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.setHighlight(4);
              dismiss();
          }
      });
      findViewById(R.id.off_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.clearSelectedHighlights();
              dismiss();
          }
      });
      Button underline = (Button) findViewById(R.id.underline_button);
      // The underline span covers the button's whole label, so the button shows the effect it
      // applies.
      SpannableString contentUnderline = new SpannableString(underline.getText());
      contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
      underline.setText(contentUnderline);
      underline.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.setHighlight(StudyModeChapter.UNDERLINE);
              dismiss();
          }
      });
      
      // Both copy views are hidden and get no listeners.
      if (AppSingleton.getDeviceType() == 2) {
			findViewById(R.id.copy).setVisibility(View.GONE);
			findViewById(R.id.copy_text).setVisibility(View.GONE);
      }
      else {
    	  findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
    		  @SuppressWarnings("deprecation")
    		  @Override
    		  public void onClick(View arg0) {
    			  // Uses the older text ClipboardManager, hence the deprecation suppression; the
    			  // copied text uses the same flags as email.
    			  ClipboardManager cm = (ClipboardManager)(getContext().getSystemService(Context.CLIPBOARD_SERVICE)); 
    			  cm.setText(_chapter.getSelectedVerses(false, true, true, true));
    			  _chapter.clearSelections();
    			  ActionDialog.this.dismiss();
    		  }
    	  });
    	  findViewById(R.id.copy_text).setOnClickListener(new View.OnClickListener() {
    		  @SuppressWarnings("deprecation")
    		  @Override
    		  public void onClick(View arg0) {
    			  ClipboardManager cm = (ClipboardManager)(getContext().getSystemService(Context.CLIPBOARD_SERVICE)); 
    			  cm.setText(_chapter.getSelectedVerses(false, true, true, true));
    			  _chapter.clearSelections();
    			  ActionDialog.this.dismiss();
    		  }
    	  });
      }
      findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // The message/rfc822 type limits the chooser to apps accepting that type; only the
              // body is set, with no subject or recipient.
              Intent emailIntent = new Intent(Intent.ACTION_SEND);
              emailIntent.setType("message/rfc822");
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, _chapter.getSelectedVerses(false, true, true, true));
                    getContext().startActivity(Intent.createChooser(emailIntent, "Share as Email"));
                _chapter.clearSelections();
                    ActionDialog.this.dismiss();
            }
         });
      findViewById(R.id.email_text).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              Intent emailIntent = new Intent(Intent.ACTION_SEND);
              emailIntent.setType("message/rfc822");
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, _chapter.getSelectedVerses(false, true, true, true));
                    getContext().startActivity(Intent.createChooser(emailIntent, "Share as Email"));
                _chapter.clearSelections();
                    ActionDialog.this.dismiss();
            }
         });
      // When isMobileConnected is false, both SMS rows are hidden and never wired.
      if (!AppSingleton.isMobileConnected(mContext)) {
		  findViewById(R.id.sms_row_1).setVisibility(View.GONE);
		  findViewById(R.id.sms_row_2).setVisibility(View.GONE);
		  } else {
		      findViewById(R.id.sms).setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View arg0) {
		              Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		                     // The text goes under both EXTRA_TEXT and sms_body; unlike copy and
		                     // email, the last getSelectedVerses flag is false, and the result is
		                     // trimmed.
		                     smsIntent.putExtra(Intent.EXTRA_TEXT, _chapter.getSelectedVerses(false, true, true, false).trim());
		                     smsIntent.putExtra("sms_body",_chapter.getSelectedVerses(false, true, true, false).trim()); 
		                     smsIntent.setType("vnd.android-dir/mms-sms");
		                    getContext().startActivity(smsIntent);
		                _chapter.clearSelections();
		                    ActionDialog.this.dismiss();
		            }
		         });
		      findViewById(R.id.sms_text).setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View arg0) {
		              Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		                     smsIntent.putExtra(Intent.EXTRA_TEXT, _chapter.getSelectedVerses(false, true, true, false).trim());
		                     smsIntent.putExtra("sms_body",_chapter.getSelectedVerses(false, true, true, false).trim()); 
		                     smsIntent.setType("vnd.android-dir/mms-sms");
		                    getContext().startActivity(smsIntent);
		                _chapter.clearSelections();
		                    ActionDialog.this.dismiss();
		            }
		         });
		  }
      findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
             facebookShare();
             ActionDialog.this.dismiss();
          }});
      findViewById(R.id.facebook_text).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
             facebookShare();
             ActionDialog.this.dismiss();
          }});
      findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // Dismisses first, then twitterShare shows its own dialog; the selection is kept.
              dismiss();
              twitterShare();
          }
      });
      findViewById(R.id.twitter_text).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              dismiss();
              twitterShare();
          }
      });
      findViewById(R.id.margin_note).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // Opens MarginNoteDialog with 0L and the same ChapterListener, without clearing the
              // selection.
              MarginNoteDialog.show(getContext(), 0L,_chapter);
              ActionDialog.this.dismiss();
          }
      });
      findViewById(R.id.marginnote_text).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              MarginNoteDialog.show(getContext(), 0L,_chapter);
              ActionDialog.this.dismiss();
          }
      });
      findViewById(R.id.bookmark).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              // The bookmark is made from the current selection, so this must run before
              // clearSelections.
              _chapter.createBookmark();
              _chapter.clearSelections();
              ActionDialog.this.dismiss();
          }
      });
      findViewById(R.id.bookmark_text).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              _chapter.createBookmark();
              _chapter.clearSelections();
              ActionDialog.this.dismiss();
          }
      });
      
   }

   /**
    * Builds and shows the dialog in one call; the context must be a MainActivity if facebookShare
    * is used.
    */
   public static void show(final Context context, ChapterListener chapter) {
      ActionDialog ad = new ActionDialog(context,chapter);
      ad.show();
   }
}
