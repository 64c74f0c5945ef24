/*
 * Font-size preference that adds a WebView above the seek bar dialog to preview sample verse text
 * in the current volume's styling. The dialog view draws the sample once at the saved font_percent
 * and remembers that CSS size text. Each seek bar change waits 100 ms, then reloads the same HTML
 * with only that size text replaced, so fast dragging draws only the last position.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;

import java.util.Timer;
import java.util.TimerTask;

public class FontPreference extends SeekBarPreference{

	WebView wv;
	String html;
	String origFontSize;

	public FontPreference(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	protected View onCreateDialogView(){
		LinearLayout layout = (LinearLayout)super.onCreateDialogView();

		wv = new WebView(mContext);

		ref = AppSingleton.getReference();
		
		int fontSize = AppSingleton.prefsIntGet("font_percent");
		origFontSize = "font-size: "+fontSize+"%;";

		// Volumes 32 and 76 get the first sample text; every other volume gets the second.
		if(ref.volume.identifier == 32 || ref.volume.identifier == 76)
			html = "<span>In</span> <span>the</span> <span>be\u00adgin\u00adning</span> <span>God</span> <span>cre\u00adat\u00aded</span> <span>the</span> <span>heav\u00adens</span> <span>and</span> <span>the</span> <span>earth</span><span>.</span> "+
				"<div class=\"v\" id=\"2\"><span v=\"0\">2</span></div>"+
				"<span>Now</span> <span>the</span> <span>earth</span> <span>was</span> <span>form\u00adless</span> <span>and</span> <span>emp\u00adty</span><span>,</span> <span>dark\u00adness</span> <span>was</span> <span>over</span> <span>the</span> <span>sur\u00adface</span> <span>of</span> <span>the</span> <span>deep</span><span>,</span> <span>and</span> <span>the</span> <span>Spir\u00adit</span> <span>of</span> <span>God</span> <span>was</span> <span>hov\u00ader\u00ading</span> <span>over</span> <span>the</span> <span>wa\u00adters.</span></div>";
		else
			html = "<span>IN</span> <span>THE</span> <span>be\u00adginning</span> <span>God</span> <span>(pre\u00adpared,</span> <span>formed,</span> <span>fash\u00adioned,</span> <span>and)</span> <span>cre\u00adated</span> <span>the</span> <span>heav\u00adens</span> <span>and</span> <span>the</span> <span>earth.</span> <div class=\"in3\"></div> </div> <div class=\"v\" id=\"2\"><span class=\"vno\" v=\"0\">2</span><span>The</span> <span>earth</span> <span>was</span> <span>with\u00adout</span> <span>form</span> <span>and</span> <span>an</span> <span>empty</span> <span>waste,</span> <span>and</span> <span>dark\u00adness</span> <span>was</span> <span>upon</span> <span>the</span> <span>face</span> <span>of</span> <span>the</span> <span>very</span> <span>great</span> <span>deep.</span> <span>The</span> <span>Spirit</span> <span>of</span> <span>God</span> <span>was</span> <span>moving</span> <span>(hov\u00adering,</span> <span>brood\u00ading)</span> <span>over</span> <span>the</span> <span>face</span> <span>of</span> <span>the</span> <span>wa\u00adters.</span>";
		// Wraps the sample with padding and the volume's styling. The live preview depends on this
		// output containing origFontSize exactly; if it does not, the replace changes nothing and
		// the size stays the same.
		html = AppSingleton.htmlForString(html, AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), ref.volume);
		wv.loadDataWithBaseURL(ref.volume.getBaseURL(), html, "text/html", "utf-8", null);
		if(AppSingleton.prefsBoolGet("night_mode")) wv.setBackgroundColor(Color.argb(0xff, 0x20, 0x20, 0x20));
		else wv.setBackgroundColor(Color.WHITE);

		LinearLayout.LayoutParams lp;
		// The preview is taller on tablets and in portrait, and half as tall on a phone in
		// landscape.
		if(AppSingleton.isTablet() || !AppSingleton.isLandscape())
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AppSingleton.getRealPixels(200));
		else
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AppSingleton.getRealPixels(100));
		lp.setMargins(0, 0, 0, AppSingleton.getRealPixels(15));
		// Index 0 puts the preview above the seek bar views from the superclass.
		layout.addView(wv, 0, lp);

		return layout;
	}

	Timer updateTimer = null;
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch){
		super.onProgressChanged(seek, value, fromTouch);

		if(wv != null){
			final int finalValue = value;

			// Cancelling the pending timer means only the last change within 100 ms reloads the
			// page.
			if(updateTimer != null){
				updateTimer.cancel();
				updateTimer = null;
			}

			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the timer's own thread, so the WebView is updated on
					// the UI thread, which needs the preference's context to be an Activity.
					Context c = getContext();
					((Activity) c).runOnUiThread(new Runnable() {
						public void run() {					
							// The progress is offset by mMin: with mMin 50 and progress 70, the
							// CSS becomes "font-size: 120%;".
							String newFontSize = "font-size: "+(finalValue + mMin)+"%;";
							String newHtml = html.replace(origFontSize, newFontSize); //just replace the one font size
							wv.loadDataWithBaseURL(ref.volume.getBaseURL(), newHtml, "text/html", "utf-8", null);
						}
					});
				}   
			}, 100);
		}
	}

	/**
	 * Set in onCreateDialogView; the delayed reload reads it for the base URL.
	 */
	Reference ref;
}
