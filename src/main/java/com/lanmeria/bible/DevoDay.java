/*
 * Shows one devotional day in a WebView inside this frame and moves it through a small load state
 * machine. Each call to load() does the work for the current state. stateComplete() then advances
 * the state and posts a checkDays() call to the owning DevoActivity. The page talks back through
 * the JavaScript interface named JAVA: runJavascript() makes the page call JSReturn() with a
 * result and polls for it, and setHeight(), setCompleted(), getXOffset() and onTap() all rely on
 * it. Taps are mapped to a link in the page and then open a URL, toggle completion, or show
 * cross-references and footnotes.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volumes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevoDay extends FrameLayout {
	int _toolbarHeight = 0;
    Reference _reference;
    boolean _nightMode;
    /**
     * Written by the page through the JAVA bridge and read by the polling loop in runJavascript(),
     * so it is volatile to make the write visible across threads.
     */
    volatile String _JSReturn;
    WebView _wv;
    DevoActivity _devoActivity;
    int _pageWidth;
    /**
     * States run in declaration order: stateComplete() moves to the next ordinal, so reordering
     * these constants changes the load sequence.
     */
    enum LoadState {
    	SM_STARTING,
    	SM_WEBVIEW_LOADING,
    	SM_REMOVE_SPINNER,
    	SM_COMPLETE
    };
    LoadState _loadState = LoadState.SM_STARTING;
    
    public Reference getReference() {
    	return _reference;
    }
    
    public void onTouchComplete() {
    }

    public DevoDay(Context context, AttributeSet attrs) {
    	super(context, attrs);

    }
    
    /**
     * Advances one state unless already at SM_COMPLETE; even then it still posts checkDays(), so
     * every load() call in SM_COMPLETE reports back to the activity again.
     */
    private void stateComplete() {
    	if (_loadState != LoadState.SM_COMPLETE) {
	    	// Example: SM_WEBVIEW_LOADING has ordinal 1, so the next state is states[2],
	    	// SM_REMOVE_SPINNER.
	    	LoadState[] states = LoadState.values();
	    	_loadState = states[_loadState.ordinal()+1];
    	}
    	// Posted rather than called directly, so checkDays() runs later on the UI thread and never
    	// inside the current load() or WebView callback.
    	post(new Runnable() {

			@Override
			public void run() {
				_devoActivity.checkDays();
			}
    		
    	});
    }
    
    /**
     * Builds the day's HTML and hands it to the WebView; the volume is opened before
     * htmlForReference() reads from it.
     */
    private void loadWebView() {
    	String html;
    	// load webview
    	_reference.volume.openVolume();
    	// Tablets and phones pass different pixel values to htmlForReference(), each converted
    	// from DIPs with getRealPixels().
    	if (AppSingleton.isTablet()) {
        	html = AppSingleton.htmlForReference(_reference, 
        			AppSingleton.getRealPixels(60),
        			AppSingleton.getRealPixels(25),
        			AppSingleton.getRealPixels(15),
        			AppSingleton.getRealPixels(25));
    	} else {
        	html = AppSingleton.htmlForReference(_reference, 
        			AppSingleton.getRealPixels(40),
        			AppSingleton.getRealPixels(5),
        			AppSingleton.getRealPixels(20),
        			AppSingleton.getRealPixels(10));
    	}
    	loadWebView(_wv, _reference.volume.getBaseURL(), html);
    }

    /**
     * Sets up the JavaScript bridge and page callbacks before loading, so onPageFinished() and the
     * JAVA interface are in place when the HTML arrives.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void loadWebView(final WebView wv, String baseURL, String html) {
    	wv.getSettings().setJavaScriptEnabled(true);
    	// Exposes this view to page scripts as JAVA, which is how the page delivers results to
    	// JSReturn().
    	wv.addJavascriptInterface(DevoDay.this, "JAVA");

        wv.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from navigating away; links are instead resolved in
            // onTap() through getLink().
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
            {
            	return true;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    			Log.d("Lanmeria", description);
    			builder.setMessage("Unexpected WebView Error.");
    			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                dialog.cancel();
    			           }
    			       });
    			builder.show();
            }
            // Page load finishing moves the state from SM_WEBVIEW_LOADING to SM_REMOVE_SPINNER,
            // which allows the next load() to measure and reveal the page.
            public void onPageFinished(WebView view, String url) {
            	wv.setBackgroundColor(Color.TRANSPARENT);
            	stateComplete();
            }
        });
        
        wv.setWebChromeClient(new WebChromeClient() {
        	public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Lanmeria", cm.message() + " -- From line "
                     + cm.lineNumber() + " of "
                     + cm.sourceId() );
                return true;
              }
        });
    	wv.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
    }

    /**
     * True from SM_REMOVE_SPINNER onward, i.e. once onPageFinished() has fired.
     */
    private boolean isWebViewLoaded() {
    	return _loadState != LoadState.SM_STARTING && _loadState != LoadState.SM_WEBVIEW_LOADING;
    }
    
    public void JSReturn(String jsreturn) {
    	_JSReturn = jsreturn;
    }
    
    /**
     * Returns the page's result as a string, or null if the page is not loaded yet or no answer
     * came within about 2 seconds (200 polls of 10 ms); the calling thread is blocked while it
     * waits.
     */
    private String runJavascript(String jsCommand) {
    	_JSReturn = null;
    	try {
    		int attempts = 0;
    		if (isWebViewLoaded()) {
    			// The command is wrapped so its value is passed to JAVA.JSReturn(); the reset to
    			// null above is what lets the loop tell a new answer from an old one.
    			_wv.loadUrl("javascript:JAVA.JSReturn("+jsCommand+")");
    			while (_JSReturn == null && attempts < 200) {
    				attempts++;
    			    Thread.sleep(10);
    			}
    		}
		} catch (InterruptedException e) {
			Log.d("Lanmeria", "InterruptedException in DevoDay waiting for javascript to finish...");
		}
    	return _JSReturn;
    }

    /**
     * Sizes the WebView to the page's full scroll height so the whole day fits, never smaller than
     * the display.
     */
    private void setHeight() {
    	int height = 0;
    	String heightString;

		heightString = runJavascript("getScrollHeight()");
		if (heightString == null) {
	    	Log.d("Lanmeria", "Unable to get height!");
		} else {
			// The page reports height in DIPs; getRealPixels() turns it into device pixels.
			height = AppSingleton.getRealPixels(Integer.parseInt(heightString));
		}
		// Example: with a display height of 1920 and a converted page height of 1600, the WebView
		// is set to 1920.
		if (height < AppSingleton.getDisplayHeight()) {
			height = AppSingleton.getDisplayHeight();
		}
    	
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_wv.getLayoutParams();
    	params.height = height;
    	_wv.setLayoutParams(params);
    }

    /**
     * Shows the completed mark in the page when the day is already recorded as done in the Devo
     * volume.
     */
    private void setCompleted() {
        if (((Devo)_reference.volume).isDevoCompleted(_reference.day)) {
	    	runJavascript("markComplete(1)");
        }
    }

	/**
	 * Drives the state machine; SM_WEBVIEW_LOADING has no case, so calls made while the page is
	 * still loading do nothing and the state waits for onPageFinished().
	 */
	public void load() {
		switch (_loadState) {
		case SM_STARTING:
			loadWebView();
			stateComplete();
			break;
		// Runs only after the page has loaded: measure, mark completion, then reveal the WebView,
		// then advance to SM_COMPLETE.
		case SM_REMOVE_SPINNER:
			setHeight();
			setCompleted();
			removeSpinner();
			stateComplete();
			break;
		case SM_COMPLETE:
			stateComplete();
			break;
		}
	}
	
	/**
	 * The WebView stays invisible from init() until this runs, so the user sees the spinner rather
	 * than a half-laid-out page.
	 */
	private void removeSpinner() {
    	View spinner = findViewById(R.id.spinner);
    	if (spinner != null) {
	    	removeView(spinner);
    	}
    	_wv.setVisibility(VISIBLE);
	}
    
	public void close() {
	}

    public int getRealScrollY() {
    	return _wv.getScrollY();
    }
    
    /**
     * Scrolls the inner WebView rather than this frame, keeping y within the WebView's height
     * minus this view's height.
     */
    @Override
    public void scrollTo(int x, int y) {
    	if (_wv != null) {
    		if (y < 0) {
    			y = 0;
    		} else if (y > _wv.getHeight() - getHeight()) {
    			y = _wv.getHeight() - getHeight(); 
    		}
    		_wv.scrollTo(x, y);
    	}
    }
    
    /**
     * Horizontal page scroll in device pixels; any failure, including a null or non-numeric answer
     * from the page, gives 0.
     */
    int getXOffset() {
    	int offset = 0;
    	try {
			offset = AppSingleton.getRealPixels(Integer.parseInt(runJavascript("window.pageXOffset")));
    	} catch (Exception e) {
    	}
    	return offset;
    }
    
    /**
     * Shows Devo cross-reference text in a dialog; nothing is shown when getBibleVerses() returns
     * null.
     */
    public void showXRef(String devoXref) {
    	String text;
    	text = ((Devo)_reference.volume).getBibleVerses(devoXref);
        if (text != null) {
        	LanmeriaDialog dialog = new LanmeriaDialog(getContext());
        	dialog.useFullWidthOnTablet = true;
    		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View verseView = layoutInflater.inflate(R.layout.devo_verses, null);
    		TextView verseReference = (TextView)verseView.findViewById(R.id.verseReference);
    		verseReference.setText(devoXref);
    		TextView verseContent = (TextView)verseView.findViewById(R.id.verseContent);
    		// Text size scales 16 by the font_percent preference; for example 125 percent gives
    		// 125 * 16 / 100 = 20.
    		verseContent.setTextSize(AppSingleton.prefsIntGet("font_percent") * 16 / 100);
    		// Turns the HTML fragment into plain text: soft hyphens are removed, each "[" starts
    		// after a blank line, and both br forms become newlines.
    		verseContent.setText(text.replace("&shy;", "").replace("[", "\n\n[").replace("<br>", "\n").replace("<br/>", "\n").trim());
    		dialog.setContentView(verseView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    		dialog.show();
        }
    }    
    /**
     * Lists Bible cross-references for a book, chapter and index in a dialog; nothing happens when
     * there are none.
     */
    public void showXRef(int book, int chapter, int xrefNum) {
    	Reference[] xrefs = ((Bible)Volumes.getVolumeWithVerses()).getXrefs(book, chapter, xrefNum);
        if (xrefs != null && xrefs.length > 0) {
        	LanmeriaDialog dialog = new LanmeriaDialog(getContext());
        	dialog.setContentView(R.layout.xrefs_dialog);
        	ListView lv = (ListView)dialog.findViewById(R.id.listView);
        	lv.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, xrefs));
            dialog.show();
        }
    }
    
    /**
     * Asks the page which link lies under the tap and acts on its suffix; the return value says
     * whether the tap was consumed.
     */
    public boolean onTap(int x, int y, boolean longPress) {
    	boolean handled = false;
		// The later call subtracts the scroll again, so the net y sent to the page is the tap
		// position minus 5 DIPs in real pixels, converted back to DIPs along with x minus the
		// page's horizontal offset.
		y += _wv.getScrollY() - AppSingleton.getRealPixels(5);
    	String href = runJavascript("getLink("+String.valueOf(AppSingleton.getDIPs(x - getXOffset()))+","+String.valueOf(AppSingleton.getDIPs(y-_wv.getScrollY()))+")");
    	if (href == null) {
    		href = "";
    	}
    	// Suffix ":http" is 5 characters, so "complete:http" becomes "complete", which toggles the
    	// day's completion instead of opening a URL.
    	if (href.endsWith(":http")) {
        	String url = href.substring(0, href.length() - 5);
    		if (url.compareTo("complete")==0) {
    			if (((Devo)_reference.volume).toggleDevoCompleted(_reference.day)) {
            		runJavascript("markComplete(1)");
    			} else {
    	    		runJavascript("markComplete(0)");
    			}
    		} else {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                _devoActivity.startActivity(intent);
    		}
    		handled = true;
    	} else if (href.endsWith(":xref") && AppSingleton.prefsBoolGet("xrefs")) {
    		Matcher matcher;
    		matcher = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL).matcher(href);
    		if (matcher.find()) {
    				showXRef(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    	    		handled = true;
    		} else {
        		matcher = Pattern.compile("^bible://(.*?)_(.*?):xref$", Pattern.DOTALL).matcher(href);
        		if (matcher.find()) {
        			showXRef(matcher.group(1));
        			handled = true;
        		}
    		}
    	} else if (longPress && href.endsWith(":fnot")) {
    		Matcher matcher;
    		matcher = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL).matcher(href);
    		if (matcher.find()) {
    	    	String footnote = ((Bible)Volumes.getVolumeWithVerses()).getFootnote(Integer.parseInt(matcher.group(1)),Integer.parseInt(matcher.group(2)),Integer.parseInt(matcher.group(3)));
    	        if (footnote != null && footnote.length() > 0) {
    	        	MessageDialog.show(getContext(), footnote.replace("<i>","").replace("</i>",""));
    	    		handled = true;
    	        }
    		}
    	} else if (!longPress && AppSingleton.prefsIntGet("lp_warning") < 2 && href != null && (href.endsWith(":fnot") || href.endsWith(":xref"))) {
    		MessageDialog.show(getContext(), "Press and Hold to Get Cross References and Footnotes\n\nUnderlined words are cross references and superscripted letters are footnotes. Press and hold on them to view.");
    		AppSingleton.prefsIntSet("lp_warning", AppSingleton.prefsIntGet("lp_warning") + 1);
    		handled = true;
    	}
    	return handled;
    }

	public boolean isLoaded() {
		return _loadState == LoadState.SM_COMPLETE;
	}

	/**
	 * Night mode sets a black frame background; the WebView is made transparent so that background
	 * shows through.
	 */
	private void init(Reference ref, DevoActivity devoActivity) {
        _nightMode = AppSingleton.prefsBoolGet("night_mode");
        if (AppSingleton.prefsBoolGet("night_mode")) {
        	setBackgroundColor(Color.BLACK);
        }
        
        _reference = Reference.referenceWithReference(ref);
        _devoActivity = devoActivity;
        _pageWidth = devoActivity.getPageWidth();
        _wv = (WebView)findViewById(R.id.devoText);
    	// The WebView is sized to the activity's page width and kept hidden until removeSpinner().
    	_wv.setVisibility(INVISIBLE);
        _wv.setBackgroundColor(Color.TRANSPARENT);
        _wv.setLayoutParams(new FrameLayout.LayoutParams(_pageWidth, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the devo_day layout and then calls init(), which needs the inflated devoText
	 * WebView to exist.
	 */
	public static DevoDay create(DevoActivity context, Reference ref) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DevoDay devoDay = (DevoDay)layoutInflater.inflate(R.layout.devo_day, null);
        devoDay.init(ref, context);
		return devoDay;
	}
}
