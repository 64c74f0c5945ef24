/*
 * Shows one chapter of a volume in a WebView, plus a second WebView for a right pane in split
 * mode, with FrameLayout overlays above each pane: one for translucent selection boxes and the
 * caret and plus-arrow images, one for highlight images, margin-note icons and inline resource
 * views. Loading is a state machine in which each load() call runs one step, advances LoadState by
 * ordinal and posts the listener's checkChapters; the page-loading step advances only from
 * onPageFinished. Page geometry and text come from JavaScript functions called through
 * runJavascript, which blocks while polling for the answer the page sends back through JSReturn or
 * JSReturnSplit. Selections are verse numbers, with right-pane verses stored plus
 * RIGHT_PANE_VERSE_OFFSET. Highlights and margin notes are persisted through Highlights and
 * MarginNotes and redrawn from there over word rectangles cached per verse.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volume.VolumeType;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.model.WordRect;
import com.lanmeria.bible.model.WordRects;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Built by create(), which inflates one of two layouts and then calls init; the inflating
 * constructor alone leaves every pane field null.
 */
public class StudyModeChapter extends FrameLayout implements ChapterListener {
	/**
	 * The order of these constants is the load order, since stateComplete advances by ordinal plus
	 * one. load() has no case for SM_WEBVIEW_LOADING, so the chapter waits there until
	 * onPageFinished has counted every pane.
	 */
	enum LoadState { SM_STARTING, SM_WEBVIEW_LOADING, SM_CREATE_THUMBNAILS,
		SM_CREATE_SCRIPT, SM_ADD_RESOURCES, SM_ADD_RESOURCE_VIEWS, SM_COMPLETE };
	/**
	 * Read by isWebViewLoaded to gate every JavaScript call and by isLoaded to report completion.
	 */
	LoadState _loadState = LoadState.SM_STARTING;
	/**
	 * Private copy of the reference passed to init; its volume is the left pane's volume and its
	 * book and chapter apply to both panes.
	 */
	Reference _reference;

	/**
	 * Insertion order matters: the last entry positions the plus arrow and is the bookmark target,
	 * and showSelectedWords adds verses in ascending order, which the word-range code depends on.
	 * Example: verse 7 of the right pane is stored as 1007.
	 */
	ArrayList<Integer> _selections = new ArrayList<Integer>();
	/**
	 * Word rectangles per verse for the left pane, fetched from the page once per verse by
	 * prepareRectsForVerse and reused for highlights, selection boxes, caret placement and
	 * scrolling.
	 */
	WordRects _rects = new WordRects();
	/**
	 * Same cache for the right pane, filled only in split mode.
	 */
	WordRects _rects_split = new WordRects();
	/**
	 * The right-pane twins of these views are looked up only when _split is set, so they stay null
	 * in single-pane mode.
	 */
	WebView _wv, _wv_split;
	FrameLayout _selectionView, _selectionView_split;
	FrameLayout _highlightView, _highlightView_split;
	/**
	 * Never assigned here.
	 */
	FrameLayout _overlayView;
	ImageView _plusArrow, _plusArrow_split;
	ImageView _selectionLeftCaret, _selectionLeftCaret_split;
	ImageView _selectionRightCaret, _selectionRightCaret_split;
	/**
	 * Top of the plus arrow from its last animation; the next move slides from here, since
	 * position is held by a fill-after TranslateAnimation rather than by layout.
	 */
	int _plusArrowLastY = 0;
	/**
	 * Scrollable content height of each page in real pixels, at least the display height; scrollTo
	 * clamps against it.
	 */
	int _chapterHeight, _chapterHeight_split;
	/**
	 * Visibility of the plus arrow as set by its fill-after alpha animations, and which pane's
	 * arrow is the current one.
	 */
	boolean _plusArrowVisible, _plusArrowRightPane;
	/**
	 * Variant index for highlight images, cycled 0, 1, 2, 3 by viewForHighlightColor.
	 */
	int hlImageVersion = 0;
	volatile String _JSReturn, _JSReturn_split; // set by the page's bridge thread while the caller polls them
	/**
	 * Set by createScript and consumed and cleared by positionResources, two load steps apart.
	 */
	String _resourceScript = null;

	/**
	 * Pairs an inflated inline-resource view with its item and layout params; width and height are
	 * measured in createThumbnails, and positionResources fills in the margins once the page
	 * reports where the item lands.
	 */
	private class ResourceItemView {
		public View view;
		public ResourceItem item;
		public FrameLayout.LayoutParams lp;
		
		public ResourceItemView(View v, ResourceItem i, int width, int height) {
			view = v;
			item = i;
			lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.TOP;
		}
	}
	/**
	 * Views waiting for placement; positionResources removes each one it places and clears the
	 * rest.
	 */
	ArrayList<ResourceItemView> _resourceItemViews = new ArrayList<ResourceItemView>();
	
    /**
     * At most one pending sync; each scrollTo cancels it and may schedule a new one, so syncing
     * runs 250 ms after the last scroll.
     */
    Timer syncScrollTimer = null;
    
    /**
     * Owner of this chapter; receives load progress, content updates, navigation and speech
     * requests.
     */
    ModeListener _modeListener = null;

	/**
	 * When set, loadComplete fades the reference's verse in and out once after loading; verse 1 is
	 * never pulsed.
	 */
	boolean _pulseVerse = false;
	boolean _nightMode = false;
	/**
	 * Set by create before init, since init reads it to size panes and to look up the right-pane
	 * views.
	 */
	boolean _split = false;
	/**
	 * Entries above this value in _selections belong to the right pane; subtracting it gives the
	 * verse.
	 */
	static final int RIGHT_PANE_VERSE_OFFSET = 1000;
	/**
	 * _pagesLoaded counts onPageFinished calls across both panes; _pageWidth is the width of one
	 * pane, half the listener's page width in split mode, and the x boundary that decides which
	 * pane a tap is in.
	 */
	int _pagesLoaded = 0, _pageWidth = 0;
	
	/**
	 * Next verse for text-to-speech, set by getReadChapter; endOfChapter turns true once the
	 * chapter's last verse has been handed out.
	 */
	int verseSpeaking = 1;
	boolean endOfChapter = false;
	/**
	 * Set when a remote chapter fails to download; createThumbnails then adds no inline resources.
	 */
	boolean loadError = false;
	
	/**
	 * UNDERLINE is the highlight color code that is always drawn as an overlay image, even in
	 * night mode; SELECTION_COLOR is an ARGB value with alpha 0x88, so boxes are semi-transparent.
	 */
	static final int UNDERLINE = 5, SELECTION_COLOR = 0x88D6D6D6;
	static final int LEFT_SIDE = 10, RIGHT_SIDE = 20;

	/**
	 * Used by layout inflation; the chapter is only usable after create() has run init.
	 */
	public StudyModeChapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Reference getReference() {
		return _reference;
	}
	
	/**
	 * Called by the page through the "JAVA" interface registered in loadWebView, carrying the
	 * value runJavascript asked for; its poll loop sees the change through the volatile field.
	 */
	public void JSReturn(String s) {
		_JSReturn = s;
	}
	
	/**
	 * Right-pane counterpart of JSReturn, so answers from the two panes never overwrite each
	 * other.
	 */
	public void JSReturnSplit(String s) {
		_JSReturn_split = s;
	}
	
	/**
	 * Evaluates s inside JAVA.JSReturn(...) in the chosen pane and then sleeps in 50 ms steps
	 * until the answer arrives or 40 polls pass. The calling thread blocks for up to about 2
	 * seconds, and the result is null on timeout, on interruption or before the page has loaded.
	 */
	private String runJavascript(String s, boolean splitPane) {
		// Clearing first lets the poll loop tell a fresh answer from the previous call's.
		if (splitPane)
			_JSReturn_split = null;
		else
			_JSReturn = null;
		
		int cnt = 0;
		// Before the page has loaded no script is sent and the cleared slot, null, is returned.
		if (isWebViewLoaded()) {
			try {
				if (splitPane) {
					_wv_split.loadUrl("javascript:JAVA.JSReturnSplit(" + s + ")");
					// Worked bound: 40 polls of 50 ms give at most 2000 ms of waiting.
					while (_JSReturn_split == null && cnt < 40) {
						cnt++;
						Thread.sleep(50);
					}
				}
				else {
					_wv.loadUrl("javascript:JAVA.JSReturn(" + s + ")");
					while (_JSReturn == null && cnt < 40) {
						cnt++;
						Thread.sleep(50);
					}
				}
			}
			catch (InterruptedException e) {
				Log.d("BibleReader", "InterruptedException in StudyModeChapter waiting for javascript to finish...");
			}
		}

        return splitPane ? _JSReturn_split : _JSReturn;
	}
	
	public int getCurrentVerse() {
		return getCurrentVerse(false);
	}
	
	/**
	 * Asks the page for the verse at x 0 and a y just below the top of the visible area, in DIPs.
	 * Example: a phone scrolled 300 DIPs calls getVerse(0,325). A null, "not_found" or unparsable
	 * answer gives verse 1.
	 */
	private int getCurrentVerse(boolean splitPane) {
		WebView wv = splitPane ? _wv_split : _wv;
        int offset = AppSingleton.isTablet() ? 80 : 25;
        String verse = runJavascript("getVerse(0," + (AppSingleton.getDIPs(wv.getScrollY()) + offset) + ")", splitPane);
        int nV = 1; // default when no verse is found
        if (verse != null && verse.compareTo("not_found") != 0) {
        	try {
        		nV = Integer.parseInt(verse);
        	} catch (Exception e) {
        		// if unable to parse
        	}
        }
        return nV;		
	}
	
	/**
	 * Called after each load step and from onPageFinished. It stops advancing at SM_COMPLETE but
	 * still posts checkChapters, so the listener is told every time a step finishes.
	 */
	private void stateComplete() {
		if (_loadState != LoadState.SM_COMPLETE)
			_loadState = LoadState.values()[_loadState.ordinal() + 1];
		
        post(new Runnable() { // queue up to UI
        	public void run() {
        		_modeListener.checkChapters();
        	}
        });
	}
	
	/**
	 * Horizontal page scroll converted to real pixels; a missing or unparsable answer leaves 0.
	 */
	int getXOffset() {
		int x_offset = 0;
		try {
			x_offset = AppSingleton.getRealPixels(Integer.parseInt(runJavascript("window.pageXOffset", false)));
		}
		catch (Exception e) {
			// ignore
		}
		
		return x_offset;
	}
	
	/**
	 * Fetches a verse's word rectangles from the page only on the first request per pane, passing
	 * the current horizontal page offset and vertical scroll to the parser. The pane's whole cache
	 * is returned, which lets callers chain lookups; if the page gives no answer nothing is stored
	 * and a later call retries.
	 */
	private WordRects prepareRectsForVerse(int verse, boolean splitPane) {
		WordRects wr = splitPane ? _rects_split : _rects;
		WebView wv = splitPane ? _wv_split : _wv;
		
		if (!wr.hasRectsForTag(verse)) {
			String rectStr = runJavascript("getWordRects(" + verse + ")", splitPane);
			if (rectStr != null) {
				WordRect[] verseRects = WordRects.arrayFromString(rectStr, getXOffset(), wv.getScrollY());
				wr.setRects(verseRects, verse);
			}
		}
		
		return wr;
	}
	
	/**
	 * With no selections, fades out whichever arrow is showing. Otherwise moves the arrow of the
	 * last selected verse's pane to the vertical middle of that verse. Example: rects spanning top
	 * 200 to bottom 260 with a 40 px arrow give a top of 230 - 20 = 210.
	 */
	private void showPlusArrow() {
		if (_selections.size() == 0) {
			if (_plusArrowVisible) {
				AnimationSet animation = new AnimationSet(true);
				// Holds the arrow at its last position while it fades, because its position exists
				// only through the animation.
				animation.addAnimation(new TranslateAnimation(5, 5, _plusArrowLastY, _plusArrowLastY));
				animation.addAnimation(new AlphaAnimation(1.0f, 0.0f));
				animation.setFillAfter(true);
				animation.setDuration(100);
				if (_plusArrowRightPane)
					_plusArrow_split.startAnimation(animation);
				else
					_plusArrow.startAnimation(animation);
				_plusArrowVisible = false;
			}
		}
		else {
			// The last selection decides the pane and verse the arrow points at.
			int verse = _selections.get(_selections.size() - 1).intValue();

			WordRects wr; FrameLayout selectionView;
			View plusArrow; boolean plusArrowRightPane;
			if (verse > RIGHT_PANE_VERSE_OFFSET) {
				wr = _rects_split;
				verse -= RIGHT_PANE_VERSE_OFFSET;
				selectionView = _selectionView_split;
				plusArrow = _plusArrow_split;
				plusArrowRightPane = true;
			}
			else {
				wr = _rects;
				selectionView = _selectionView;
				plusArrow = _plusArrow;
				plusArrowRightPane = false;
			}
			
			// On a pane change both arrows are hidden at once and marked invisible, so the new
			// pane's arrow fades in at its place instead of sliding over from the other pane.
			if (_plusArrowRightPane != plusArrowRightPane) {
				_plusArrowRightPane = plusArrowRightPane;
				AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
				animation.setFillAfter(true);
				animation.setDuration(0);
				_plusArrow.startAnimation(animation);
				_plusArrow_split.startAnimation(animation);
				_plusArrowVisible = false;
			}
	
			// Word range 0 to 9999 is used throughout to mean the whole verse.
			Rect rects[] = wr.getHighlightRectsForTag(verse, false, 0, 9999);
			if (rects.length > 0) {
				// Uses _plusArrow's measured height for both panes.
				int newTop = (((rects[0].top + rects[rects.length - 1].bottom) / 2) - (_plusArrow.getMeasuredHeight() / 2));
				AnimationSet animation = new AnimationSet(true);
				animation.setFillAfter(true);
				// A visible arrow slides from its last top to the new one over 250 ms; a hidden
				// one appears at the new top and fades in over 100 ms. Both keep x at 5.
				if (_plusArrowVisible) {
					animation.addAnimation(new TranslateAnimation(5, 5, _plusArrowLastY, newTop));
					animation.addAnimation(new AlphaAnimation(0.9f, 1.0f));
					animation.setDuration(250);
					plusArrow.startAnimation(animation);
				}
				else {
					animation.addAnimation(new TranslateAnimation(5, 5, newTop, newTop));
					animation.addAnimation(new AlphaAnimation(0.0f, 1.0f));
					animation.setDuration(100);
					plusArrow.startAnimation(animation);
				}
				_plusArrowVisible = true;

				_plusArrowLastY = newTop;
				// Selection boxes are added later than the arrow, so it is raised to stay drawn
				// above them.
				selectionView.bringChildToFront(plusArrow);
			}
		}
	}
	
	public boolean selectionsAvailable() {
		return _selections.size() > 0;
	}
	
	/**
	 * Book and chapter label followed by the coalesced verse list of both panes, e.g. a chapter
	 * label then ":3-5, 8".
	 */
	public String getSelectedBookChapterVerseLabel() {
		return _reference.toBookChapterString() + ":" + coalescedSelections();
	}
	
	/**
	 * Text of the left pane's selection, then a newline and the right pane's text when both panes
	 * produced any.
	 */
	public String getSelectedVerses(boolean shortBookNames, boolean bibleVersion, boolean numberedVerses, boolean newLine) {
		String result = getSelectedVerses(shortBookNames, false, bibleVersion, numberedVerses, newLine);
		
		if (_split) {
			String result_split = getSelectedVerses(shortBookNames, true, bibleVersion, numberedVerses, newLine);
			if (result_split.length() > 0) {
				if (result.length() > 0) {
					result += "\n";
					result += result_split;
				}
				else
					result = result_split;
			}
		}
		
		return result;
	}

	/**
	 * Gets a verse's words from the page as a "|"-separated list (getWordRects with a second
	 * argument of 1) and appends words wordBegin..wordEnd, clamped to the list. Words are joined
	 * by spaces, except after an empty token and before a single punctuation character. Example:
	 * tokens "grace", "," and "peace" give "grace, peace".
	 */
	private void addWords(StringBuilder sb, int verse, int wordBegin, int wordEnd, boolean splitPane) {
		String wordStr = runJavascript("getWordRects(" + verse + ",1)", splitPane);
		if (wordStr != null) {
			String tokens[] = wordStr.split("\\|");
			
			// A range of 0 to 9999 is cut to the real last word, so callers can ask for "to the
			// end".
			if (wordBegin < 0)
				wordBegin = 0;
			if (wordEnd > tokens.length - 1)
				wordEnd = tokens.length - 1;
			for (int j = wordBegin; j <= wordEnd; j++) {
				if (j > wordBegin) {
					boolean addSpace = tokens[j - 1].length() > 0;
					
					if (tokens[j].length() == 1) {
				    	int t = Character.getType(tokens[j].charAt(0));
	    				if (t == Character.OTHER_PUNCTUATION || t == Character.END_PUNCTUATION || t == Character.CONNECTOR_PUNCTUATION)
	    					addSpace = false;
					}
					
	    			if (addSpace)
	    				sb.append(" ");
				}
				sb.append(tokens[j]);
			}
		}
	}
	
	/**
	 * Two modes. With word carets showing, the text follows the word range, cutting the first and
	 * last verses with addWords and taking middle verses from the Bible, with no heading.
	 * Otherwise a heading of book, chapter, coalesced verses and optional version abbreviation is
	 * followed by the full text of each selected verse in order. Numbered output puts " [n] "
	 * before every verse after the first.
	 */
	private String getSelectedVerses(boolean shortBookNames, boolean splitPane, boolean bibleVersion, boolean numberedVerses, boolean newLine) {
		StringBuilder sbFirst = new StringBuilder();
		// A copy, so setting the right pane's volume leaves _reference unchanged.
		Reference ref = Reference.referenceWithReference(_reference);
		if (splitPane) {
			ref.volume = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
		}
		boolean firstVerse = true;
		StringBuilder sb = new StringBuilder();
		
		// Relies on _selections being in ascending verse order, as showSelectedWords builds it.
		if (_selectionCaretsVisible) { // words selected
			for (int i = 0; i < _selections.size(); i++) {
				int verse = _selections.get(i).intValue();
				if (verse < 1 || verse > RIGHT_PANE_VERSE_OFFSET)
					continue;
				
				if (firstVerse) {
					firstVerse = false;
					sb.append(sbFirst);
				}
				else {
					if (numberedVerses)
						sb.append(" [" + verse + "] ");
					else
						sb.append(" ");
				}
				
				// Example: a selection from word 4 of verse 3 to word 2 of verse 5 takes verse 3
				// words 4..9999, all of verse 4, and verse 5 words 0..2. A selection in one verse
				// takes _selectionWordBegin.._selectionWordEnd of it.
				if (i == _selections.size() - 1) {
					int wordBegin = 0;
					if (i == 0)
						wordBegin = _selectionWordBegin;
					int wordEnd = _selectionWordEnd;
					addWords(sb, verse, wordBegin, wordEnd, splitPane);
				}
				else if (i == 0) {
					int wordBegin = _selectionWordBegin;
					int wordEnd = 9999;
					addWords(sb, verse, wordBegin, wordEnd, splitPane);
				}
				else {
					sb.append(ref.getBible().getVerse(ref.book, ref.chapter, verse));
				}
			}
		}
		else { // use properly formatted verses from database
			// Short form keeps the heading on the verse line; long form puts it on its own line.
			if (shortBookNames)
				sbFirst.append(ref.toBookChapterStringShort());
			else
				sbFirst.append(ref.toBookChapterString());
			sbFirst.append(":" + coalescedSelections(splitPane));
			if (bibleVersion)
				sbFirst.append(" " + ref.getBible().getAbbreviation());

			if (!shortBookNames)
				sbFirst.append("\n");
			else
				sbFirst.append(" ");
		
			// Sorted copy, so the text follows verse order whatever order the taps came in.
			Integer selections[] = _selections.toArray(new Integer[0]);
			Arrays.sort(selections);
			for (int i = 0; i < selections.length; i++) {
				// Entries of the other pane fall outside 1..1000 after the subtraction and are
				// skipped. Example for the right pane: 1005 becomes 5 and is kept, while left-pane
				// 5 becomes -995 and is dropped.
				int verse = selections[i].intValue() - (splitPane ? RIGHT_PANE_VERSE_OFFSET : 0);
				if (verse < 1 || verse > RIGHT_PANE_VERSE_OFFSET)
					continue;
				
				if (firstVerse) {
					firstVerse = false;
					sb.append(sbFirst);
				}
				else {
					if (numberedVerses)
						sb.append(" [" + verse + "] ");
					else
						sb.append(" ");
				}
				sb.append(ref.getBible().getVerse(ref.book, ref.chapter, verse));
			}
		}
		
		// The trailing newline is added only when at least one verse was written.
		if (newLine && !firstVerse)
			sb.append("\n");
		
		// Removes soft hyphens (U+00AD) from the copied text.
		return sb.toString().replace("\u00ad", ""); /* extra word wrap replace */
	}
	
	/**
	 * Records the verse with the pane offset and covers each of its word rectangles with a
	 * translucent box, widened 4 px on each side and raised 1 px. The box is tagged with the verse
	 * number, which is how the tap toggle and clearSelections find it.
	 */
	private void setSelection(int verse, boolean splitPane) {
		FrameLayout selectionView;
		WordRects wr;
		int selectionOffset; // offset for right pane
		
		if (splitPane) {
			selectionView = _selectionView_split;
			wr = _rects_split;
			selectionOffset = RIGHT_PANE_VERSE_OFFSET;
		}
		else {
			selectionView = _selectionView;
			wr = _rects;
			selectionOffset = 0;
		}
		
		_selections.add(verse + selectionOffset);
		prepareRectsForVerse(verse, splitPane);
		Rect rects1[] = wr.getHighlightRectsForTag(verse, false, 0, 9999);
		for (int i = 0; i < rects1.length; i++) {
			View v = new View(getContext());
			v.setBackgroundColor(SELECTION_COLOR);
			v.setTag(Integer.toString(verse));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rects1[i].width() + 8, rects1[i].height());
			params.gravity = Gravity.TOP;
			params.leftMargin = rects1[i].left - 4;
			params.topMargin = rects1[i].top - 1;
			selectionView.addView(v, params);
		}
		showPlusArrow();
	}
	
	public void clearSelections() {
		clearSelections(true);
	}
	
	/**
	 * Empties the selection list and removes every selection-layer child whose tag parses to a
	 * positive verse, so the pulse boxes tagged "-1" survive. showArrow false, used by
	 * showSelectedWords, keeps the carets in place and skips the arrow update because the
	 * selection is rebuilt straight away.
	 */
	private void clearSelections(boolean showArrow) {
		_selections.clear();
		
		int i;
		// Iterates from the end so removals do not shift children not yet visited.
		for (i = _selectionView.getChildCount() - 1; i >= 0; i--) {
			View v = _selectionView.getChildAt(i);
			if (Integer.parseInt((String)v.getTag()) > 0)
				_selectionView.removeViewAt(i);
		}
		if (_split) {
			for (i = _selectionView_split.getChildCount() - 1; i >= 0; i--) {
				View v = _selectionView_split.getChildAt(i);
				if (Integer.parseInt((String)v.getTag()) > 0)
					_selectionView_split.removeViewAt(i);
			}
		}
		
		if (showArrow) {
			if (_selectionCaretsVisible) {
				// Carets are hidden by an instant fill-after fade to zero, matching how they were
				// shown.
				Animation a = new AlphaAnimation(1.0f, 0.0f);
				a.setDuration(0);
				a.setFillAfter(true);
				
				_selectionLeftCaret.setAnimation(a);
				_selectionRightCaret.setAnimation(a);
				if (_split) {
					_selectionLeftCaret_split.setAnimation(a);
					_selectionRightCaret_split.setAnimation(a);
				}
				
				_selectionCaretsVisible = false;
			}
			
			showPlusArrow();
		}
	}
	
	/**
	 * Clears any highlight the page drew itself (night mode), then removes overlay views tagged
	 * with this verse. Margin-note icons ("MN" tags) and question views ("Q") are skipped because
	 * their tags are not verse numbers.
	 */
	private void clearHighlight(int verse, boolean splitPane) {
		runJavascript("clearHighlight(" + verse + ",0,9999)", splitPane);
		FrameLayout hl;
		if (splitPane)
			hl = _highlightView_split;
		else
			hl = _highlightView;
		
		int i;
		// Backwards iteration keeps indices valid while removing.
		for (i = hl.getChildCount() - 1; i >= 0; i--) {
			View v = hl.getChildAt(i);
			String tag;
			if ((tag=(String)v.getTag()) != null) {
				if (!tag.startsWith("MN") && tag.compareTo("Q") != 0) {
					if (Integer.parseInt(tag) == verse)
						hl.removeViewAt(i);
				}
			}
		}
	}
	
	/**
	 * Removes highlights under the selection from storage and redraws. Without word carets each
	 * selected verse loses all its highlights. With carets only the selected word span is cleared:
	 * the last verse from its start word to _selectionWordEnd, the first verse from
	 * _selectionWordBegin to its end, and middle verses entirely.
	 */
	public void clearSelectedHighlights() {
		for (int i = 0; i < _selections.size(); i++) {
			boolean splitPane = false;
			int verse = _selections.get(i).intValue();
			if (verse > RIGHT_PANE_VERSE_OFFSET) {
				verse -= RIGHT_PANE_VERSE_OFFSET;
				splitPane = true;
			}

			Volume v;
			if (splitPane)
				v = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
			else
				v = _reference.volume;
			
			if (_selectionCaretsVisible) {
				// Same-verse selections dragged backwards are ordered first, e.g. begin 7 and end
				// 3 become 3..7.
				if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordBegin > _selectionWordEnd) {
					int tmp = _selectionWordBegin;
					_selectionWordBegin = _selectionWordEnd;
					_selectionWordEnd = tmp;
				}
				if (i == _selections.size() - 1) {
					int clearStartWord;
					if (i == 0)
						clearStartWord = _selectionWordBegin;
					else
						clearStartWord = 0;
					
					Highlight hls[] = Highlights.getHighlights(v.identifier, _reference.book, _reference.chapter, verse);
					for (Highlight hl : hls) {
						// A stored highlight b..e against the cleared span s..t is skipped if
						// disjoint, removed if inside, cut to end at s-1 if it starts before, or
						// cut to start at t+1 if it ends after. If it covers both sides it is
						// split. Example: a highlight 2..10 with clear span 4..6 keeps 2..3 and
						// gains a new piece 7..10.
						if (hl.wordEnd < clearStartWord || hl.wordBegin > _selectionWordEnd)
							continue;
						
						if (hl.wordBegin >= clearStartWord && hl.wordEnd <= _selectionWordEnd) {
							Highlights.remove(hl);
						}
						else if (hl.wordBegin < clearStartWord && hl.wordEnd <= _selectionWordEnd) {
							hl.wordEnd = clearStartWord - 1;
							Highlights.save(hl, true);
						}
						else if (hl.wordBegin >= clearStartWord && hl.wordEnd > _selectionWordEnd) {
							hl.wordBegin = _selectionWordEnd + 1;
							Highlights.save(hl, true);
						}
						else {
							int wordEnd = hl.wordEnd;
							hl.wordEnd = clearStartWord - 1;
							// A stored end word of 0 is read as "whole verse" when highlights are
							// drawn, so a piece cut down to 0..0 is removed rather than saved.
							if (hl.wordBegin == 0 && hl.wordEnd == 0)
								Highlights.remove(hl);
							else
								Highlights.save(hl, true);
							
							Highlight hlsplit = new Highlight();
							hlsplit.color = hl.color;
							hlsplit.reference = hl.reference;
							hlsplit.wordBegin = _selectionWordEnd + 1;
							hlsplit.wordEnd = wordEnd;
							Highlights.add(hlsplit);
						}
					}
					
					// Storage changed, so the verse's overlay is rebuilt from Highlights.
					redrawHighlightForVerse(verse, splitPane);
				}
				else if (i == 0) {
					Highlight hls[] = Highlights.getHighlights(v.identifier, _reference.book, _reference.chapter, verse);
					// First of several verses: highlights ending before the start word stay, those
					// starting before it are cut at the word before it, and the rest are removed.
					for (Highlight hl : hls) {
						if (hl.wordEnd < _selectionWordBegin)
							continue;
						
						if (hl.wordBegin < _selectionWordBegin) {
							hl.wordEnd = _selectionWordBegin - 1;
							Highlights.save(hl, true);
						}
						else {
							Highlights.remove(hl);
						}
					}

					redrawHighlightForVerse(verse, splitPane);
				}
				else {
					clearHighlight(verse, splitPane);
					Highlights.remove(v.identifier, _reference.book, _reference.chapter, verse);
				}
			}
			else {
				clearHighlight(verse, splitPane);
				Highlights.remove(v.identifier, _reference.book, _reference.chapter, verse);
			}
		}

		// Selection and carets are cleared once all verses are done, and the listener hears of the
		// changed content.
		clearSelections();
		_modeListener.updatedContent();
	}
	
    /**
     * Hit test widened by 5 dp of slack (converted by AppSingleton.getRealPixels), to the left and
     * top by one step and to the right and bottom by two. Carets and the plus arrow are placed by
     * fill-after animations, so the animation's current matrix is applied to find where the view
     * is actually drawn.
     */
    private boolean isPointInView(View v, int x, int y) {
    	int extraCheck = AppSingleton.getRealPixels(5);
            RectF rect = new RectF(
            		v.getLeft() - extraCheck, v.getTop() - extraCheck, 
            		v.getLeft() + v.getMeasuredWidth() + (extraCheck*2), v.getTop() + v.getMeasuredHeight() + (extraCheck*2));

            if (v.getAnimation() != null) {
                Transformation outTransformation = new Transformation();
                v.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), outTransformation);

                Matrix m = outTransformation.getMatrix();
                m.mapRect(rect);
            }

            return rect.contains(x, y);
    }
	
	/**
	 * Left-pane list, then "; " and the right-pane list when the right pane has any selections.
	 */
	public String coalescedSelections() {
		String result = coalescedSelections(false);
		
		if (_split) {
			String result_split = coalescedSelections(true);
			if (result_split.length() > 0) {
				result += ("; " + result_split);
			}
		}
		
		return result;		
	}
	
	/**
	 * Sorts one pane's verses and joins runs of consecutive verses with "-" and separate verses
	 * with ", ". Example: 3, 4, 5, 8, 10, 11 gives "3-5, 8, 10-11". No selections give an empty
	 * string.
	 */
	private String coalescedSelections(boolean splitPane) {
		String retString = "";

		ArrayList<Integer> sels = new ArrayList<Integer>();
		// Left pane takes values below the offset; right pane takes values above it, with the
		// offset subtracted.
		for (Integer selection : _selections) {
			if (!splitPane && selection < RIGHT_PANE_VERSE_OFFSET)
				sels.add(selection);
			else if (splitPane && selection > RIGHT_PANE_VERSE_OFFSET)
				sels.add(selection - RIGHT_PANE_VERSE_OFFSET);
		}
		
		Collections.sort(sels);
		
		int count = sels.size();
		if (count > 0) {
			int starterVerse = sels.get(0);
			retString = starterVerse + "";
			int prevVerse =  starterVerse;
			for (int i = 1; i < count; i++) {
				int nextVerse = sels.get(i);
				
				if (nextVerse != prevVerse + 1) {
					if (prevVerse == starterVerse)
						retString += ", " + nextVerse;
					else
						retString += "-" + prevVerse + ", " + nextVerse;
					starterVerse = nextVerse;						
				}
				else if (i == count - 1)
					retString += "-" + nextVerse;
				
				prevVerse = nextVerse;
			}
		}
		return retString;
	}
	
		/**
		 * Lowest stored selection value, or 1 with none; sorting a clone leaves _selections in its
		 * own order. Right-pane values keep their offset.
		 */
		public int firstSelection() {
			int retval = 1;
			ArrayList<Integer> sels = (ArrayList<Integer>) _selections.clone();
			Collections.sort(sels);

		if (sels.size() > 0) {
			retval=sels.get(0);
		}
		return retval;
		
	}

	/**
	 * Copy of the chapter reference pointing at the last selected verse, with the split volume for
	 * a right-pane verse; null when nothing is selected.
	 */
	public Reference getLastSelectedReference() {
		Reference ref = Reference.referenceWithReference(_reference); 
		
		if (_selections.size() > 0) {
			int verse = _selections.get(_selections.size() - 1);
			if (verse > RIGHT_PANE_VERSE_OFFSET) {
				verse -= RIGHT_PANE_VERSE_OFFSET;
				ref.volume = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
			}
			
			ref.endVerse = ref.verse = verse;
		}
		else
			ref = null;
				
		return ref;
	}
	
	/**
	 * Picks the overlay image for a color code (1 to 4, or UNDERLINE) in its day or night form,
	 * choosing one of four variants by hlImageVersion. Each call moves the variant on, so
	 * consecutive pieces of a highlight get different images: four rects drawn in a row get
	 * variants a, b, c and d. An unknown color gives an image view with no image.
	 */
	private View viewForHighlightColor(int color) {
		ImageView v = new ImageView(getContext());

		int imageResource = -1;
		switch (color) {
			case 1: { // blue
				switch (hlImageVersion) {
					case 0:
					default: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_blue1a;
						else
							imageResource = R.drawable.hiliter_blue1a;					
						break;
					}
					case 1: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_blue1b;
						else
							imageResource = R.drawable.hiliter_blue1b;					
						break;
					}
					case 2: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_blue1c;
						else
							imageResource = R.drawable.hiliter_blue1c;					
						break;
					}
					case 3: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_blue1d;
						else
							imageResource = R.drawable.hiliter_blue1d;					
						break;
					}					
				}
				break;
			}
			case 2: { // yellow
				switch (hlImageVersion) {
					case 0:
					default: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_yellow1a;
						else
							imageResource = R.drawable.hiliter_yellow1a;					
						break;
					}
					case 1: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_yellow1b;
						else
							imageResource = R.drawable.hiliter_yellow1b;					
						break;
					}
					case 2: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_yellow1c;
						else
							imageResource = R.drawable.hiliter_yellow1c;					
						break;
					}
					case 3: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_yellow1d;
						else
							imageResource = R.drawable.hiliter_yellow1d;					
						break;
					}					
				}
				break;
			}
			case 3: { // pink
				switch (hlImageVersion) {
					case 0:
					default: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_pink1a;
						else
							imageResource = R.drawable.hiliter_pink1a;					
						break;
					}
					case 1: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_pink1b_1;
						else
							imageResource = R.drawable.hiliter_pink1b;					
						break;
					}
					case 2: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_pink1c;
						else
							imageResource = R.drawable.hiliter_pink1c;					
						break;
					}
					case 3: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_pink1d;
						else
							imageResource = R.drawable.hiliter_pink1d;					
						break;
					}					
				}
				break;
			}
			case 4: { // green
				switch (hlImageVersion) {
					case 0:
					default: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_green1a;
						else
							imageResource = R.drawable.hiliter_green1a;					
						break;
					}
					case 1: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_green1b;
						else
							imageResource = R.drawable.hiliter_green1b;					
						break;
					}
					case 2: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_green1c;
						else
							imageResource = R.drawable.hiliter_green1c;					
						break;
					}
					case 3: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_green1d;
						else
							imageResource = R.drawable.hiliter_green1d;					
						break;
					}					
				}
				
				break;
			}
			case UNDERLINE: { // black
				switch (hlImageVersion) {
					case 0:
					default: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_black_underline1a;
						else
							imageResource = R.drawable.hiliter_black_underline1a;					
						break;
					}
					case 1: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_black_underline1b;
						else
							imageResource = R.drawable.hiliter_black_underline1b;					
						break;
					}
					case 2: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_black_underline1c;
						else
							imageResource = R.drawable.hiliter_black_underline1c;					
						break;
					}
					case 3: {
						if (_nightMode)
							imageResource = R.drawable.nhiliter_black_underline1d;
						else
							imageResource = R.drawable.hiliter_black_underline1d;					
						break;
					}					
				}
				break;
			}
		}				
		
		// Only a matched color sets a drawable.
		if (imageResource > 0)
			v.setImageResource(imageResource);
		
		// round-robin highlight images
		if (hlImageVersion >= 0 && hlImageVersion <= 2)
			hlImageVersion++;
		else
			hlImageVersion = 0;
			
		// FIT_XY stretches the image over the padded word rectangle.
		v.setScaleType(ScaleType.FIT_XY);
		
		return v;
	}
	
	/**
	 * Adds a margin-note icon beside the first line of the note's verse, tagged "MN" plus the note
	 * id so taps and deleteMarginNote find it. The pane is chosen by comparing the note's volume
	 * with the chapter's; the icon sits at left 0 on a tablet in single-pane mode and at -15
	 * otherwise. The listener is notified even when the verse has no rects and nothing is drawn.
	 */
	public void drawMarginNote(MarginNote mn) {
		int verse = mn.reference.verse;
		
		ImageView v = new ImageView(getContext());
		v.setImageResource(R.drawable.margin_icon_marginnote_left);
		v.setTag("MN" + mn.identifier);
		
		boolean splitPane = false;
		WordRects wr; FrameLayout highlightView;
		if (mn.reference.volume.identifier == _reference.volume.identifier) {
			wr = _rects;
			highlightView = _highlightView;
		}
		else {
			wr = _rects_split;
			highlightView = _highlightView_split;
			splitPane = true;
		}
		
		prepareRectsForVerse(verse, splitPane);
		Rect rects1[] = wr.getHighlightRectsForTag(verse, false, 0, 9999);
		if (rects1 != null && rects1.length > 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(v.getDrawable().getIntrinsicWidth(), v.getDrawable().getIntrinsicHeight());
			params.gravity = Gravity.TOP;
			params.leftMargin = !_split && AppSingleton.isTablet() ? 0 : -15;
			params.topMargin = rects1[0].top - 5;
			highlightView.addView(v, params);
		}
		_modeListener.updatedContent();
	}
	
	/**
	 * Image piece for one word rectangle, padded 4 px left and right and 5 px above and below,
	 * tagged with the verse so clearHighlight can remove it.
	 */
	private void drawHighlight(int color, int verse, Rect rect, boolean splitPane) {
		View v = viewForHighlightColor(color);
		v.setTag(Integer.toString(verse));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width() + 8, rect.height() + 10);
		params.gravity = Gravity.TOP;
		params.leftMargin = rect.left - 4;
		params.topMargin = rect.top - 5;
		if (splitPane)
			_highlightView_split.addView(v, params);
		else
			_highlightView.addView(v, params);
	}	
	
	/**
	 * Draws every stored highlight of the chapter for the left pane and, in split mode, for the
	 * split volume. A stored end word of 0 means the whole verse (9999). In night mode colored
	 * highlights go to the page's setHighlight; underlines and all day-mode highlights are overlay
	 * images.
	 */
	private void addHighlights() {
		Rect rects1[];
		
		Highlight hls[] = Highlights.getHighlights(_reference.volume.identifier, _reference.book, _reference.chapter);
		for (int i = 0; i < hls.length; i++) {
			int wordEnd = hls[i].wordEnd;
			if (wordEnd == 0)
				wordEnd = 9999;
			
			if (_nightMode && hls[i].color != UNDERLINE)
				runJavascript("setHighlight(" + hls[i].color + "," + hls[i].reference.verse + "," + hls[i].wordBegin + "," + wordEnd + ")", false);
			else {
				prepareRectsForVerse(hls[i].reference.verse, false);
				rects1 = _rects.getHighlightRectsForTag(hls[i].reference.verse, false, hls[i].wordBegin, wordEnd);
				if (rects1 != null) {
					for (int j = 0; j < rects1.length; j++) {
						drawHighlight(hls[i].color, hls[i].reference.verse, rects1[j], false);
					}
				}
			}
		}
		if (_split) { // highlights for the right pane
			hls = Highlights.getHighlights(AppSingleton.prefsIntGet("volume_split"), _reference.book, _reference.chapter);
			for (int i = 0; i < hls.length; i++) {
				int wordEnd = hls[i].wordEnd;
				if (wordEnd == 0)
					wordEnd = 9999;

				if (_nightMode && hls[i].color != UNDERLINE)
					runJavascript("setHighlight(" + hls[i].color + "," + hls[i].reference.verse + "," + hls[i].wordBegin + "," + wordEnd + ")", true);
				else {
					prepareRectsForVerse(hls[i].reference.verse, true);
					rects1 = _rects_split.getHighlightRectsForTag(hls[i].reference.verse, false, hls[i].wordBegin, wordEnd);
					if (rects1 != null) {
						for (int j = 0; j < rects1.length; j++) {
							drawHighlight(hls[i].color, hls[i].reference.verse, rects1[j], true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws every margin note of the chapter in both panes. The "show_mn" preference holds a note
	 * id to open once: when a note here matches, the preference is reset to 0 and the note's
	 * dialog opens 250 ms later.
	 */
	private void addMarginNotes() {
		MarginNote mnotes[] = MarginNotes.list(_reference.volume.identifier, _reference.book, _reference.chapter);
		final long mnToShow = AppSingleton.prefsLongGet("show_mn");
		final ChapterListener chapter =  this;
		boolean showMN = false;
		int i;

		for (i = 0; i < mnotes.length; i++) {
			if (mnotes[i].identifier == mnToShow)
				showMN = true;
			drawMarginNote(mnotes[i]);
		}
		
		if (_split) {
			mnotes = MarginNotes.list(AppSingleton.prefsIntGet("volume_split"), _reference.book, _reference.chapter);
			for (i = 0; i < mnotes.length; i++) {
				if (mnotes[i].identifier == mnToShow)
					showMN = true;
				drawMarginNote(mnotes[i]);
			}
		}
		
		if (showMN) {
			AppSingleton.prefsLongSet("show_mn", 0); // one time only!
			_selectionView.postDelayed(new Runnable() {
				public void run() {
					MarginNoteDialog.show(getContext(), mnToShow, chapter);
				}
			}, 250);
		}			
	}
	
	/**
	 * Opens a dialog to save a bookmark on the last selected verse, with the folder spinner preset
	 * to the stored "folderid". It calls getLastSelectedReference, so a selection must exist. On
	 * Save an empty title falls back to the verse label, and the verse text becomes the
	 * description.
	 */
	@Override
	public void createBookmark() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View input = vi.inflate(R.layout.bookmark_edit, null);
        
        final Spinner parents = (Spinner)input.findViewById(R.id.parentFolders);
        Folder folders[] = AppSingleton.getFolders(0);
        parents.setAdapter(new ParentFolderAdapter(getContext(), 0, folders));
        long currentFolder = AppSingleton.prefsLongGet("folderid");
        // Folders with no match keep the spinner's default position.
        for (int i = 0; i < folders.length; i++)
        	if (folders[i].identifier == currentFolder) {
        		parents.setSelection(i);
        		break;
        	}
        
		final EditText title = (EditText)input.findViewById(R.id.bookmarkTitle);
		final String stringTitle = getLastSelectedReference().toBookChapterVerseString();
		title.setText(stringTitle);
		
		// A second copy is the one stored, so nothing else holds the bookmark's reference.
		final Reference ref2 = getLastSelectedReference();
		TextView tv = (TextView)input.findViewById(R.id.title);
		tv.setText(stringTitle);
		alert.setView(input);
		
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newTitle = stringTitle;
				if (title.getText() != null && title.getText().toString().trim().length() > 0)
					newTitle = title.getText().toString().trim();
				Bookmark bm = new Bookmark();
				bm.parentIdentifier = ((Folder)parents.getSelectedItem()).identifier;
				bm.reference = ref2;
				bm.title = newTitle;
				bm.description = bm.reference.getBible().getVerse(bm.reference.book, bm.reference.chapter, bm.reference.verse);
				bm.uri = bm.reference.toURI();
				StorageNodes.add(bm);
				_modeListener.updatedContent();
			}
		});
		
		alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;
			}
		});		
		
		alert.show();
	}
	
	/**
	 * Redraws the verse in the left pane and, in split mode, the same verse number in the right
	 * pane.
	 */
	@Override
	public void redrawHighlightForVerse(int verse) {
		redrawHighlightForVerse(verse, false);
		if (_split)
			redrawHighlightForVerse(verse, true);
	}
	
	/**
	 * Removes the verse's drawn highlights and draws what Highlights now holds, by the same
	 * night-mode and overlay rules as addHighlights.
	 */
	private void redrawHighlightForVerse(int verse, boolean splitPane) {
		clearHighlight(verse, splitPane);
		
		Rect rects1[];
		Highlight hls[] = Highlights.getHighlights(splitPane ? AppSingleton.prefsIntGet("volume_split")
				: _reference.volume.identifier, _reference.book, _reference.chapter, verse);
		for (int i = 0; i < hls.length; i++) {
			prepareRectsForVerse(hls[i].reference.verse, splitPane);
			int wordEnd = hls[i].wordEnd;
			if (wordEnd == 0)
				wordEnd = 9999;
			
			if (_nightMode && hls[i].color != UNDERLINE)
				runJavascript("setHighlight(" + hls[i].color + "," + hls[i].reference.verse + "," + hls[i].wordBegin + "," + wordEnd + ")", splitPane);
			else {
				if (splitPane)
					rects1 = _rects_split.getHighlightRectsForTag(hls[i].reference.verse, splitPane, hls[i].wordBegin, wordEnd);
				else
					rects1 = _rects.getHighlightRectsForTag(hls[i].reference.verse, splitPane, hls[i].wordBegin, wordEnd);
				
				if (rects1 != null) {
					for (int j = 0; j < rects1.length; j++) {
						drawHighlight(hls[i].color, hls[i].reference.verse, rects1[j], splitPane);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces all highlights of a verse with one new highlight of the given color and draws it
	 * over the whole verse, through the page in night mode or as overlay images otherwise.
	 */
	private void setHighlightForVerse(int color, int verse, boolean splitPane) {
		Volume vol;
		WordRects src_rects;
		if (splitPane) {
			vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
			src_rects = _rects_split;
		}
		else {
			vol = _reference.volume;
			src_rects = _rects;
		}
		
		clearHighlight(verse, splitPane);
		Highlights.remove(vol.identifier, _reference.book, _reference.chapter, verse);
		Highlight hl = new Highlight();
		hl.color = color;
		hl.reference = Reference.referenceWithBookChapterVerseVolume(_reference.book, _reference.chapter, verse, vol);
		Highlights.add(hl);
		
		if (_nightMode && color != UNDERLINE)
			runJavascript("setHighlight(" + color + "," + verse + ",0,9999)", splitPane);
		else {
			prepareRectsForVerse(verse, splitPane);
			Rect rects1[] = src_rects.getHighlightRectsForTag(verse, false, 0, 9999);
			for (int j = 0; j < rects1.length; j++)
				drawHighlight(color, verse, rects1[j], splitPane);
		}
	}	
	
	/**
	 * Adds a highlight for each selected verse. With word carets the last verse gets words from
	 * the selection start (if it is also the first) or 0 up to _selectionWordEnd, and the first
	 * gets words from _selectionWordBegin to the end; these are added beside existing highlights.
	 * Middle verses, and all verses without carets, are replaced by a whole-verse highlight.
	 * Selection is cleared afterwards.
	 */
	public void setHighlight(int color) {
		for (int i = 0; i < _selections.size(); i++) {
			boolean splitPane = false;
			int verse = _selections.get(i).intValue();
			if (verse > RIGHT_PANE_VERSE_OFFSET) {
				verse -= RIGHT_PANE_VERSE_OFFSET;
				splitPane = true;
			}
			
			if (_selectionCaretsVisible) {
				if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordBegin > _selectionWordEnd) {
					int tmp = _selectionWordBegin;
					_selectionWordBegin = _selectionWordEnd;
					_selectionWordEnd = tmp;
				}
				
				if (i == _selections.size() - 1) {
					Volume vol;
					if (splitPane)
						vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
					else
						vol = _reference.volume;
					
					Highlight hl = new Highlight();
					hl.color = color;
					hl.reference = Reference.referenceWithBookChapterVerseVolume(_reference.book, _reference.chapter, verse, vol);
					hl.wordBegin = i == 0 ? _selectionWordBegin: 0;
					hl.wordEnd = _selectionWordEnd;
					Highlights.add(hl);
					
					redrawHighlightForVerse(verse, splitPane);
				}
				else if (i == 0) {
					Volume vol;
					if (splitPane)
						vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
					else
						vol = _reference.volume;
					
					Highlight hl = new Highlight();
					hl.color = color;
					hl.reference = Reference.referenceWithBookChapterVerseVolume(_reference.book, _reference.chapter, verse, vol);
					hl.wordBegin = _selectionWordBegin;
					hl.wordEnd = 9999;
					Highlights.add(hl);
					
					redrawHighlightForVerse(verse, splitPane);
				}
				else
					setHighlightForVerse(color, verse, splitPane);
			}
			else
				setHighlightForVerse(color, verse, splitPane);
		}
		
		clearSelections();
		_modeListener.updatedContent();
	}

	/**
	 * Cross references for xrefNum in this chapter, taken from the split volume for the right pane
	 * and from the app's current Bible otherwise; showXRef shows nothing when there are none.
	 */
	public void showXRef(final int xrefNum, final boolean splitPane) {
		Reference xrefs[];
		if (splitPane) {
			xrefs = ((Bible)Volumes.get(AppSingleton.prefsIntGet("volume_split"))).getXrefs(
				_reference.book, _reference.chapter, xrefNum);
		}
		else {
			xrefs = AppSingleton.getReference().getBible().getXrefs(_reference.book, _reference.chapter, xrefNum);
		}
		
		showXRef(xrefNum, xrefs);
	}

	/**
	 * Lists the references in a dialog; choosing one navigates the listener there. In split mode
	 * the chosen reference is moved to the left pane's volume first.
	 */
	private void showXRef(final int xrefNum, Reference xrefs[]) {
    	if (xrefs != null && xrefs.length > 0) {
	        final LanmeriaDialog dialog = new LanmeriaDialog(getContext());
	        dialog.setContentView(R.layout.xrefs_dialog);
	        ListView lv = (ListView)dialog.findViewById(R.id.listView);
	        lv.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, xrefs));
	        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
					Reference ref = (Reference)arg0.getAdapter().getItem(position);
					if (_split)
						ref.volume = _reference.volume;
					_modeListener.navigateTo(ref, xrefNum, true);
					dialog.dismiss();
				}
			});
	        dialog.show();
    	}
	}
	
	/**
	 * Finds the icon tagged with the note id, first in the left overlay and then in the right one,
	 * removes it together with the stored note, and stops at the first match.
	 */
	@Override
	public void deleteMarginNote(long mnID) {
		int i;
		
		for (i = 0; i < _highlightView.getChildCount(); i++) {
			View v = _highlightView.getChildAt(i);
			String tag;
			if ((tag=(String)v.getTag()) != null) {
				if (tag.compareTo("MN" + mnID) == 0) {
					_highlightView.removeView(v);
					MarginNotes.remove(MarginNotes.get(mnID));
					return;
				}
			}
		}
		
		if (_split) {
			for (i = 0; i < _highlightView_split.getChildCount(); i++) {
				View v = _highlightView_split.getChildAt(i);
				String tag;
				if ((tag=(String)v.getTag()) != null) {
					if (tag.compareTo("MN" + mnID) == 0) {
						_highlightView_split.removeView(v);
						MarginNotes.remove(MarginNotes.get(mnID));
						return;
					}
				}
			}
		}
		// a note of another chapter has no icon here, and is deleted all the same
		MarginNote mn = MarginNotes.get(mnID);
		if (mn != null) MarginNotes.remove(mn);
	}
	
    /**
     * _selectionCaretsVisible marks word-selection mode; _selectionCurrentCaret is the caret being
     * dragged, null between gestures. The begin and end fields keep the order the user dragged in,
     * so begin may lie after end until something orders them.
     */
    boolean _selectionCaretsVisible = false;
    ImageView _selectionCurrentCaret = null;
    int _selectionVerseBegin, _selectionVerseEnd, _selectionWordBegin, _selectionWordEnd;

    /**
     * Drives caret dragging and returns true while a caret is held, so the caller can treat the
     * gesture as a selection drag. The first event picks the caret under e1, checking the right
     * caret first, and orders the stored bounds. Later events find the verse and word under e2 and
     * move only the held caret's end of the selection.
     */
    public boolean wordSelectionEnabled(MotionEvent e1, MotionEvent e2) {
    	boolean retval = false;
    	if (_selectionCaretsVisible) {
	        ImageView selectionLeft;
	        ImageView selectionRight;
			int scrollY;
			
			int x = (int)e1.getX();
			boolean splitPane = false;
			
    		// Touches past _pageWidth belong to the right pane and are shifted into its
    		// coordinates.
    		if (_split && x > _pageWidth) {
    			splitPane = true;
    			selectionLeft = _selectionLeftCaret_split;
    			selectionRight = _selectionRightCaret_split;
    			x -= _pageWidth;
    			scrollY = _wv_split.getScrollY();
    		}
    	    else {
    			selectionLeft = _selectionLeftCaret;
    			selectionRight = _selectionRightCaret;
    			scrollY = _wv.getScrollY();
    	    }
    		
    		if (_selectionCurrentCaret == null) {
                // The pane's scroll is added to the touch y because the overlays scroll with the
                // text.
                if (isPointInView(selectionRight, x, (int)e1.getY() + scrollY))
                	_selectionCurrentCaret = selectionRight;
                else if (isPointInView(selectionLeft, x, (int)e1.getY() + scrollY))
                	_selectionCurrentCaret = selectionLeft;

                if (_selectionVerseEnd < _selectionVerseBegin) { // when we initially set up the selection highlight
            		int tmp = _selectionVerseBegin;
            		_selectionVerseBegin = _selectionVerseEnd;
            		_selectionVerseEnd = tmp;
            		
            		tmp = _selectionWordBegin;
            		_selectionWordBegin = _selectionWordEnd;
            		_selectionWordEnd = tmp;
            	}
            	else if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordEnd < _selectionWordBegin) {
            		int tmp = _selectionWordBegin;
            		_selectionWordBegin = _selectionWordEnd;
            		_selectionWordEnd = tmp;
            	}
    		}
            
	        if (_selectionCurrentCaret != null) {
	            int x2 = (int)e2.getX();
	            // The caret is drawn below its word, so the finger's y is raised by the caret's
	            // height to land on the text above it.
	            int y2 = (int)e2.getY() - _selectionCurrentCaret.getMeasuredHeight() + scrollY;
	            if (splitPane)
	            	x2 -= _pageWidth;
	            String verseString = runJavascript("getVerse(" + AppSingleton.getDIPs(x2) + "," + AppSingleton.getDIPs(y2) + ")", splitPane);
		        if (verseString != null && verseString.compareTo("not_found") != 0) {
		        	int verse = Integer.parseInt(verseString);
		        	
		        	WordRects wr = prepareRectsForVerse(verse, splitPane);
		        	int wordNum = wr.getWordNumberForTag(verse, x2, y2);
		        	if (_selectionCurrentCaret == selectionLeft)
		        		showSelectedWords(verse, wordNum, _selectionVerseEnd, _selectionWordEnd, splitPane);
		        	else
		        		showSelectedWords(_selectionVerseBegin, _selectionWordBegin, verse, wordNum, splitPane);
		        }
	        }    			

	        retval = _selectionCurrentCaret != null;
    	}
	
    	return retval;
    }
    
    /**
     * Rebuilds the word selection between two word positions. It returns at once when nothing
     * changed, so repeated drag events do not rebuild views. The stored bounds keep drag order
     * while drawing uses an ordered copy. Each verse in range gets boxes and an ascending entry in
     * _selections. The left caret sits left of the first box's bottom, the right caret at the last
     * box's bottom right, appearing instantly if already visible and fading in over 100 ms
     * otherwise.
     */
    private void showSelectedWords(int verseBegin, int wordBegin, int verseEnd, int wordEnd, boolean splitPane) {
    	if (_selectionVerseBegin == verseBegin && _selectionVerseEnd == verseEnd && _selectionWordBegin == wordBegin && _selectionWordEnd == wordEnd)
    		return;
    	
    	_selectionVerseBegin = verseBegin;
    	_selectionVerseEnd = verseEnd;
    	_selectionWordBegin = wordBegin;
    	_selectionWordEnd = wordEnd;
    	
    	// Example: verse 5 word 2 to verse 3 word 8 is drawn as verse 3 word 8 to verse 5 word 2.
    	if (verseEnd < verseBegin) {
    		int tmp = verseBegin;
    		verseBegin = verseEnd;
    		verseEnd = tmp;
    		
    		tmp = wordBegin;
    		wordBegin = wordEnd;
    		wordEnd = tmp;
    	}
    	else if (verseBegin == verseEnd && wordEnd < wordBegin) {
    		int tmp = wordBegin;
    		wordBegin = wordEnd;
    		wordEnd = tmp;
    	}
    	
        ImageView selectionLeft;
        ImageView selectionRight;
		FrameLayout selectionView;

    	if (splitPane) {
    	    selectionView = _selectionView_split;
    	    selectionLeft = _selectionLeftCaret_split;
    	    selectionRight = _selectionRightCaret_split;
    	}
    	else
    	{
    	    selectionView = _selectionView;
    	    selectionLeft = _selectionLeftCaret;
    	    selectionRight = _selectionRightCaret;
    	}
    	
    	// Clears without hiding carets or touching the arrow, since both are repositioned below.
    	clearSelections(false);

    	Rect rects[];
    	for (int verse = verseBegin; verse <= verseEnd; verse++) {
        	WordRects wr = prepareRectsForVerse(verse, splitPane);
    		rects = wr.getHighlightRectsForTag(verse, true, verse == verseBegin ? wordBegin : 0, verse == verseEnd ? wordEnd : 9999);
    		
    		_selections.add((splitPane ? RIGHT_PANE_VERSE_OFFSET : 0) + verse);
    		if (rects != null) {
        		for (int i = 0; i < rects.length; i++) {
        			View v = new View(getContext());
        			v.setBackgroundColor(SELECTION_COLOR);
        			v.setTag(Integer.toString(verse));
        			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rects[i].width() + 8, rects[i].height());
        			params.gravity = Gravity.TOP;
        			params.leftMargin = rects[i].left - 4;
        			params.topMargin = rects[i].top - 1;
    				selectionView.addView(v, params);
        		}
        		if (rects.length > 0) {
    	    		if (verse == verseBegin) {
    		    		int x0 = rects[0].left - selectionLeft.getMeasuredWidth();
    		    		int y0 = rects[0].bottom;
    		    		AnimationSet animation = new AnimationSet(true);
    		    		animation.setFillAfter(true);
    		    		animation.addAnimation(new TranslateAnimation(x0, x0, y0, y0));
    		    		if (_selectionCaretsVisible) {
    		    			animation.addAnimation(new AlphaAnimation(1.0f, 1.0f));
    		    			animation.setDuration(0);
    		    		}
    		    		else {
    		    			animation.addAnimation(new AlphaAnimation(0.0f, 1.0f));
    		    			animation.setDuration(100);
    		    		}
    		    		selectionLeft.setAnimation(animation);
    	    		}
    	    		if (verse == verseEnd) {
    		    		int x0 = rects[rects.length - 1].right;
    		    		int y0 = rects[rects.length - 1].bottom;
    		    		AnimationSet animation = new AnimationSet(true);
    		    		animation.setFillAfter(true);
    		    		animation.addAnimation(new TranslateAnimation(x0, x0, y0, y0));
    		    		if (_selectionCaretsVisible) {
    		    			animation.addAnimation(new AlphaAnimation(1.0f, 1.0f));
    		    			animation.setDuration(0);
    		    		}
    		    		else {
    		    			animation.addAnimation(new AlphaAnimation(0.0f, 1.0f));
    		    			animation.setDuration(100);
    		    		}
    		    		selectionRight.setAnimation(animation);
    	    		}
        		}
    		}
    	}
    	// Raises the carets above the boxes just added.
    	selectionView.bringChildToFront(selectionLeft);
    	selectionView.bringChildToFront(selectionRight);
    	_selectionCaretsVisible = true;
    	showPlusArrow();
    }    
	
	/**
	 * Handles a tap or long press at view coordinates. In order, it checks the plus arrow (opens
	 * the action dialog), then a short tap during word selection (clears it), then inline
	 * resources, questions and margin-note icons, then page links. A long press on a cross
	 * reference or footnote shows it; a long press elsewhere starts a word selection. A short tap
	 * on a link may show a one-time hint, and otherwise a short tap toggles the tapped verse's
	 * selection.
	 */
	public void onTap(int x, int y, boolean longPress) {
		WebView wv;
        FrameLayout highlightView, selectionView;
        ImageView selectionLeft, selectionRight;
		Volume vol;
		boolean splitPane = false;

		if (_split && x > _pageWidth) {
			wv = _wv_split;
			highlightView = _highlightView_split;
			selectionView = _selectionView_split;
			selectionLeft = _selectionLeftCaret_split;
			selectionRight = _selectionRightCaret_split;
			vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
			splitPane = true;
		}
	    else {
	    	wv = _wv;
	    	highlightView = _highlightView;
			selectionView = _selectionView;
			selectionLeft = _selectionLeftCaret;
			selectionRight = _selectionRightCaret;
			vol = _reference.volume;
	    }
		
		// Converts y to content coordinates and moves it up by 5 dp.
		y += (wv.getScrollY() - AppSingleton.getRealPixels(5));

		if (!longPress && _plusArrowVisible) {
			boolean showDialog = false;
			
			if (splitPane) {
				// The arrow test subtracts the pane offset here because x is only shifted for the
				// right pane further down.
				if (isPointInView(_plusArrow_split, x - _pageWidth, y))
					showDialog = true;
			}
			else if (isPointInView(_plusArrow, x, y))
				showDialog = true;
			
			if (showDialog) {
				// Orders reversed verse bounds so the action dialog's actions see begin before
				// end.
				if (_selectionCaretsVisible && _selectionVerseEnd < _selectionVerseBegin) { // fix selections
	        		int tmp = _selectionVerseBegin;
	        		_selectionVerseBegin = _selectionVerseEnd;
	        		_selectionVerseEnd = tmp;
	        		
	        		tmp = _selectionWordBegin;
	        		_selectionWordBegin = _selectionWordEnd;
	        		_selectionWordEnd = tmp;
	        	}

				ActionDialog.show(getContext(), this);
				return;
			}
		}
		
		if (_split && splitPane)
			x -= _pageWidth;
		
		if (!longPress) {
			if (_selectionCaretsVisible) {
				clearSelections();
				return;
			}
			
			for (int i = 0; i < highlightView.getChildCount(); i++) {
				View v = highlightView.getChildAt(i);
				String tag;
				
				if ((tag=(String)v.getTag()) != null) {
					// Inline resource views are tagged "0" and carry their resource identifier as
					// view id (set in createThumbnails); articles open in the drawer and other
					// types are shown directly.
					if (tag.compareTo("0") == 0 && isPointInView(v, x, y)) {
						ResourceItem item = AppSingleton.getStudyVolume().getResource(v.getId());
						if (item.isOfType(ResourceItemType.ResourceItemTypeArticle))
							_modeListener.openBrandingDrawer(2, item);
						else
							AppSingleton.showResource(getContext(), item);
						return;
					}
					else if (tag.compareTo("Q") == 0 && isPointInView(v, x, y)) {
						_modeListener.openBrandingDrawer(3, AppSingleton.getStudyVolume().getResource(v.getId()));
						return;
					}
					else if (tag.startsWith("MN") && isPointInView(v, x - (_split || !AppSingleton.isTablet() ? AppSingleton.getRealPixels(20) : 0), y)) {
						MarginNoteDialog.show(getContext(), Long.parseLong(tag.substring(2)), this);
						return;
					}
				}
			}
		}
		
		// During word selection no link is looked up; otherwise the page is asked in its own
		// coordinates, without horizontal offset or vertical scroll, in DIPs.
		String href = null;
		if (!_selectionCaretsVisible)
			href = runJavascript("getLink(" + AppSingleton.getDIPs(x - getXOffset()) + "," + AppSingleton.getDIPs(y - wv.getScrollY()) + ")", splitPane);
		
		// With no link only Bible volumes go on, since the remaining steps need verses.
		if (href == null || href.compareTo("not_found") == 0) {
			href = "";
			if (!(vol != null && vol.volumeType == VolumeType.Bible))
				return;
		}
		
		if (longPress && href.endsWith(":xref") && AppSingleton.prefsBoolGet("xrefs")) {
			// A link of the form "book_chapter_number..." names a cross-reference set, and group 3
			// is the number. Otherwise the part before the first "_" is read as ";"-separated
			// "b/c/v" entries. Example: "1/2/3;4/5/6_..." gives references (1,2,3) and (4,5,6) in
			// the volume from getVolumeWithVerses; malformed entries are skipped.
			Pattern p = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL);
			Matcher m = p.matcher(href);
			if (m.find())
				showXRef(Integer.parseInt(m.group(3)), splitPane);
			else {
				ArrayList<Reference> xrefsArray = new ArrayList<Reference>();
				int endOfRefs = href.indexOf('_');
				if (endOfRefs > 0) {
					String hrefs[] = href.substring(0, endOfRefs).split(";");
					Reference ref;
					Volume v = Volumes.getVolumeWithVerses();
					
					for (int i = 0; i < hrefs.length; i++) {
						try {
							p = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL);
							m = p.matcher(hrefs[i]);
							if (m.find()) {
								ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), v); 
								xrefsArray.add(ref);
							}
						} catch (Exception e) {
							// just in case there is a format error
						}
					}
					showXRef(0, xrefsArray.toArray(new Reference[0]));
				}
			}
		}
		else if (longPress && href.endsWith(":fnot")) {
			// The three leading numbers of the footnote link are passed to getFootnote, and only
			// non-empty footnotes are shown.
			Pattern p = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL);
			Matcher m = p.matcher(href);
			if (m.find()) {
				String footnote = ((Bible)vol).getFootnote(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
				if (footnote != null && footnote.length() > 0)
					MessageDialog.show(getContext(), footnote);
			}
		}
		else if (longPress) {
            // A long press on a caret is left to the drag handling; anywhere else it starts a
            // one-word selection at the pressed word, and a word number of -1 means no word there.
            if (!_selectionCaretsVisible || !(isPointInView(selectionLeft, x, y) || isPointInView(selectionRight, x, y))) {
	            // start a word selection at the pressed word
	            String verseString = runJavascript("getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")", splitPane);
		        if (verseString != null && verseString.compareTo("not_found") != 0) {
		        	int verse = Integer.parseInt(verseString);
		        	WordRects wr = prepareRectsForVerse(verse, splitPane);
		        	int wordNum = wr.getWordNumberForTag(verse, x, y);
		        	if (wordNum > -1) {
		        		showSelectedWords(verse, wordNum, verse, wordNum, splitPane);
		        		_selectionCaretsVisible = true;
		        	}
		        }
		    }
		}
		else if (!longPress && AppSingleton.prefsIntGet("lp_warning") < 2 && href != null && (href.endsWith(":fnot") || href.endsWith(":xref"))) {
			MessageDialog.show(getContext(), "Press and Hold to Get Cross References and Footnotes\n\n" +
					"Underlined words are cross references and superscripted letters are footnotes. Press and hold on them to view.");
			AppSingleton.prefsIntSet("lp_warning", AppSingleton.prefsIntGet("lp_warning") + 1);
			return;
		}

		if (!longPress) {
			// A "not_found" answer fails to parse and is logged by the catch below.
			String verseString = runJavascript("getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")", splitPane);
	        if (verseString != null) {
	        	try {
	        		int verse = Integer.parseInt(verseString);
	        		
		        	// Leaving with return right after the removal keeps the for-each from
		        	// continuing over the changed list.
		        	for (Integer selection: _selections)
		        		if (selection == verse + (splitPane ? RIGHT_PANE_VERSE_OFFSET : 0)) {
		        			_selections.remove(selection);
		        			int i;
		    	        	for (i = selectionView.getChildCount() - 1; i >= 0; i--) {
		    	        		View v = selectionView.getChildAt(i);
		    	        		if (Integer.parseInt((String)v.getTag()) == verse)
		    	        			selectionView.removeView(v);
		    	        	}
		    	        	showPlusArrow();
		    	        	return;
		        		}
		        	// didn't find the selection, so set it
		        	setSelection(verse, wv == _wv_split);
	        	}
	        	catch (Exception e) {
	        		Log.d("BibleReader", "Unable to select a verse " + e.getMessage());	
	        	}
	        }
		}
	}
	
	/**
	 * Releases the dragged caret, so the next drag picks a caret again from its first touch.
	 */
	public void onTouchComplete() {
    	if (_selectionCaretsVisible)
    		_selectionCurrentCaret = null;
    }
	
	/**
	 * Reads each page's scroll height in DIPs and stores it in real pixels, raised to at least the
	 * display height, as the limit for scrollTo. The left WebView is given this view's height, and
	 * the overlays scroll alongside it. A null answer is logged and leaves the height at the
	 * display height.
	 */
	private void setHeight() {
		_chapterHeight = 0;
		_chapterHeight_split = 0;
		
		String heightString = runJavascript("getScrollHeight()", false);
		
		if (heightString == null)
			Log.d("BibleReader", "Unable to get height!");
		else
			_chapterHeight = AppSingleton.getRealPixels(Integer.parseInt(heightString));
		
		if (_chapterHeight < AppSingleton.getDisplayHeight())
			_chapterHeight = AppSingleton.getDisplayHeight();
        
		LayoutParams lp = (LayoutParams)_wv.getLayoutParams();
		lp.height = getHeight();
		_wv.setLayoutParams(lp);
		
		if (_split) {
			heightString = runJavascript("getScrollHeight()", true);
			if (heightString == null)
				Log.d("BibleReader", "Unable to get height from split!");
			else
				_chapterHeight_split = AppSingleton.getRealPixels(Integer.parseInt(heightString));
			
			if (_chapterHeight_split < AppSingleton.getDisplayHeight())
				_chapterHeight_split = AppSingleton.getDisplayHeight();
		}
	}
	
	/**
	 * Scrolls so a verse becomes visible, but only when its top or bottom lies outside the visible
	 * range; the target is 25 dp above the verse top. For the right pane tapX is set past
	 * _pageWidth so scrollTo picks that pane, and sync is off so the panes do not chase each
	 * other.
	 */
	public void gotoVerse(int verse) {
		gotoVerse(verse, false);
	}
	
	private void gotoVerse(final int verse, boolean splitPane) {
        WordRects wr;
        WebView wv;
        int tapX = 0;
		if (splitPane) {
	        wr = _rects_split;
	        wv = _wv_split;
	        tapX = _pageWidth + 100;
	    }
        else {
	        wv = _wv;
	        wr = _rects;
        }

		prepareRectsForVerse(verse, splitPane);
		final Rect rects1[] = wr.getHighlightRectsForTag(verse, false, 0, 9999);
		if (rects1 != null && rects1.length > 0) {
			int verseTopY = rects1[0].top;
			int verseBottomY = rects1[rects1.length - 1].bottom;
			int screenTopY = wv.getScrollY();
			int screenBottomY = screenTopY + getMeasuredHeight();

			if (verseTopY < screenTopY || verseTopY > screenBottomY || verseBottomY < screenTopY || verseBottomY > screenBottomY)
				scrollTo(0, verseTopY - AppSingleton.getRealPixels(25), false, tapX);
		}
	}
	
	/**
	 * Scrolls to the start position and reveals the pages and highlight layers. With pulsing on,
	 * each rect of the target verse gets a box that fades in over 1.5 s, then out over 1.5 s, and
	 * is removed about 2 s after that. The "-1" tag keeps clearSelections from removing these
	 * boxes.
	 */
	private void loadComplete(final int newY) {
		scrollTo(0, newY, 0);
        _wv.setVisibility(View.VISIBLE);
        _highlightView.setVisibility(View.VISIBLE);
        
        if (_split) {
        	_wv_split.setVisibility(View.VISIBLE);
        	_highlightView_split.setVisibility(View.VISIBLE);
        }
        
        int verse = _reference.verse;
        if (_pulseVerse && verse != 1) {
    		prepareRectsForVerse(verse, false);
    		final Rect rects1[] = _rects.getHighlightRectsForTag(verse, false, 0, 9999);
    		if (rects1 != null) {
    			for (int i = 0; i < rects1.length; i++) {
    				final View v = new View(getContext());
    				v.setBackgroundColor(SELECTION_COLOR);
    				v.setTag("-1");
    				Animation animation = new AlphaAnimation(0.0f, 1.0f);
    				animation.setFillAfter(true);
    				animation.setDuration(1500);
    				animation.setAnimationListener(new Animation.AnimationListener() {
    					@Override
    					public void onAnimationEnd(Animation arg0) {
    						v.post(new Runnable() {
    							public void run() {
									Animation a = new AlphaAnimation(1.0f, 0.0f);
									a.setDuration(1500);
									a.setFillAfter(true);
									v.startAnimation(a);
								}
							});
    						v.postDelayed(new Runnable() {
    							public void run() {
    				        		int i;
    				        		for (i = _selectionView.getChildCount() - 1; i >= 0; i--) {
    				        			View pv = _selectionView.getChildAt(i);
    				        			if (pv.getTag() == "-1")
    				        				_selectionView.removeView(pv);
    				        		}
    							}
    						}, 2000);
    					}

						@Override public void onAnimationRepeat(Animation animation) {}

						@Override public void onAnimationStart(Animation animation) {}
    				});
    	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rects1[i].width() + 8, rects1[i].height());
    				params.gravity = Gravity.TOP;
    				params.leftMargin = rects1[i].left - 4;
    				params.topMargin = rects1[i].top - 1;
    				_selectionView.addView(v, params);
    				v.startAnimation(animation);
    			}
    		}
        }
	}
	
	/**
	 * Removes the loading spinner and reveals the chapter. When this chapter is the app's current
	 * book and chapter, the target is the verse top less 75 dp (tablet) or 25 dp (phone), used
	 * only when past half the display height. Example: a 1920 px display and a target of 1200
	 * scroll there after 500 ms; otherwise the chapter shows at the top after 250 ms.
	 */
	private void removeSpinner() {
		View spinner = findViewById(R.id.spinner);
		if (spinner != null)
			removeView(spinner);
		
		boolean visibilitySet = false;
		if (_reference != null && _reference.compareBookChapter(AppSingleton.getReference()) == 0) {
    		prepareRectsForVerse(_reference.verse, false);
    		Rect rects1[] = _rects.getHighlightRectsForTag(_reference.verse, false, 0, 9999);
    		if (rects1 != null && rects1.length > 0) {
				final int newY = rects1[0].top - (AppSingleton.isTablet() ? AppSingleton.getRealPixels(75) : AppSingleton.getRealPixels(25));
				if (newY > AppSingleton.getDisplayHeight()/2) { // only scroll right away if the text is beyond the lower half of the screen
			        visibilitySet = true;
			        postDelayed(new Runnable() {
							public void run() {
								loadComplete(newY);
							}
						}, 500);
				}
    		}
    	}
		
		if (visibilitySet == false) {
	        postDelayed(new Runnable() {
					public void run() {
						loadComplete(0);
					}
				}, 250);
		}
	}
	
	/**
	 * Scroll of the pane that contains tapX.
	 */
	public int getRealScrollY(int tapX) {
		return _split && tapX > _pageWidth ? _wv_split.getScrollY() : _wv.getScrollY();
	}
	
	/**
	 * Requests scroll sync whenever the other pane or the study notes tab could follow this
	 * scroll.
	 */
	public void scrollTo(int x, int y, int tapX) {
        scrollTo(x, y, _split || _modeListener.studyNotesTabOpen(), tapX);
	}
	
	public int getMaxScrollY() {
		return _wv != null ? _chapterHeight - getHeight() : 0;
	}
	
	/**
	 * Scrolls the chosen pane's WebView and both of its overlays together, so boxes and images
	 * stay on their words; y is clamped to 0..chapterHeight minus view height. If sync is wanted
	 * and enabled for the current chapter, a Timer fires 250 ms later on the UI thread: it moves
	 * the other pane to the scrolled pane's current verse and syncs study notes to the left pane's
	 * verse.
	 */
	private void scrollTo(int x, int y, boolean doSyncScroll, int tapX) {
        // The scrollbar stays off only for a scroll to the very top with tapX 0, as in
        // loadComplete(0).
        _wv.setVerticalScrollBarEnabled((y != 0) || tapX != 0);
		WebView wv;
		FrameLayout selectionView;
		FrameLayout highlightView;
		boolean splitPane = false;
		int chapterHeight;

		if (_split && tapX > _pageWidth) {
			wv = _wv_split;
			selectionView = _selectionView_split;
			highlightView = _highlightView_split;
			splitPane = true;
			chapterHeight = _chapterHeight_split;
		}
	    else {
	    	wv = _wv;
	    	selectionView = _selectionView;
	    	highlightView = _highlightView;
	    	chapterHeight = _chapterHeight;
	    }

    	if (wv != null) {
    		if (y < 0)
    			y = 0;
    		else if (y > chapterHeight - getHeight())
    			y = chapterHeight - getHeight();
    		
    		wv.scrollTo(x, y);
    		selectionView.scrollTo(x, y);
    		highlightView.scrollTo(x, y);
    	}
    	
        // Each scroll cancels the pending sync, so syncing follows only the last scroll of a
        // burst.
        if (syncScrollTimer != null) {
        	syncScrollTimer.cancel();
        	syncScrollTimer = null;
        }

        try {
	        if (doSyncScroll && AppSingleton.prefsBoolGet("no_sync_scroll") == false && AppSingleton.getReference().compareBookChapter(_reference) == 0) {
	            syncScrollTimer = new Timer();
	            final boolean scrolledRightPane = splitPane;
	            syncScrollTimer.schedule(new TimerTask() {
	                public void run() {
	                    ((Activity)getContext()).runOnUiThread(new Runnable() {
	                        public void run() {
	                        	if (_split) {
	                        		if (scrolledRightPane) {
	                        			_wv.post(new Runnable() {
	                        				public void run() {
				                                gotoVerse(getCurrentVerse(true), false);
	                        				}
	                        			});
	                        		}
	                        		else {
		                                _wv_split.post(new Runnable() {
		                                	public void run() {
				                                gotoVerse(getCurrentVerse(false), true);
		                                	}
		                                });
	                        		}
	                        	}
	                        	if (_modeListener.studyNotesTabOpen())
	                        		_modeListener.syncStudyNotes(getCurrentVerse(false));
	                        }
	                    });
	                }
	            }, 250);
	        }
        } catch (Exception e) {
        	// ignore
        	;
        }
	}
	
	/**
	 * Cancels a pending sync so its Timer does not run against a closed chapter.
	 */
	public void close() {
		if (syncScrollTimer != null) {
			syncScrollTimer.cancel();
			syncScrollTimer = null;
		}
	}
	
	/**
	 * True from SM_CREATE_THUMBNAILS on, once every pane has finished loading; runJavascript sends
	 * nothing before then.
	 */
	private boolean isWebViewLoaded() {
		return _loadState != LoadState.SM_STARTING && _loadState != LoadState.SM_WEBVIEW_LOADING;
	}
	
	@Override
	public boolean isLoaded() {
		return _loadState == LoadState.SM_COMPLETE;
	}
	
	private void createThumbnails() {
		if (!loadError && AppSingleton.getStudyVolume() != null && AppSingleton.prefsBoolGet("show_inline") &&
				_reference.volume.volumeType == VolumeType.Bible) {
			ResourceItem items[] = AppSingleton.getStudyVolume().getResources(_reference.book, _reference.chapter);
			int maxVerse = _reference.getBible().getVersesInBookAndChapter(_reference.book, _reference.chapter);
			int width;
			
			// Content width: 230 dp on tablets or single-pane landscape, the pane width less 40 dp
			// in split mode, otherwise 150 dp.
			if (AppSingleton.isTablet())
				width = AppSingleton.getRealPixels(230);
			else if (AppSingleton.isLandscape() && !_split)
				width = AppSingleton.getRealPixels(230);
			else if (_split)
				width = _wv.getMeasuredWidth() - AppSingleton.getRealPixels(40);
			else {
				width = AppSingleton.getRealPixels(150);
				
				// on narrow screens use nearly the full width
				if (AppSingleton.getDisplayWidth() < 800) {
					// Example: if getRealPixels(320) is 480 and "font_percent" is 150, the
					// threshold is 720, so a 700 px display uses 700 minus 60 dp.
					if (AppSingleton.getDisplayWidth() <= AppSingleton.getRealPixels(320) * AppSingleton.prefsIntGet("font_percent")/100)
						width = AppSingleton.getDisplayWidth() - AppSingleton.getRealPixels(60);
				}
			}

			int questionHeight = 17;
			boolean drawerOpen = _modeListener.isDrawerOpen();
			
			int titleColor = AppSingleton.getStudyVolume().colorFor("inline-resource-title-color");
			int titleBGColor = AppSingleton.getStudyVolume().colorFor("inline-resource-title-background-color");
			
			// The loop stops at the first item whose verse is past the chapter's last verse.
			for (int i = 0; i < items.length && items[i].verse <= maxVerse; i++) {
				if (items[i].isOfType(ResourceItemType.ResourceItemTypeChart) ||
					items[i].isOfType(ResourceItemType.ResourceItemTypeMap) ||
					items[i].isOfType(ResourceItemType.ResourceItemTypeArticle) ) {	
					BitmapDrawable thumbnail = items[i].getImage(getContext());
					if (thumbnail != null) {
						LayoutInflater layoutInflater =
							(LayoutInflater)getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View v = layoutInflater.inflate(R.layout.inline_chart, null);
						
						int rvWidth = width + AppSingleton.getRealPixels(4);
						int rvHeight = AppSingleton.getRealPixels(4);
						
						TextView textView = (TextView)v.findViewById(R.id.title);
						textView.setText(items[i].title);
						textView.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
						rvHeight += textView.getMeasuredHeight();
						// Integer.MAX_VALUE from colorFor means no color is set, and the layout's
						// colors stay.
						if (titleColor != Integer.MAX_VALUE) // default drawable color
							textView.setTextColor(titleColor);
						if (titleBGColor != Integer.MAX_VALUE) // default drawable bg color
							textView.setBackgroundColor(titleBGColor);

						ImageView iv = (ImageView)v.findViewById(R.id.thumbnail);
						iv.setImageDrawable(thumbnail);
				
						// Scales the thumbnail to the content width while keeping its aspect
						// ratio: 400 x 300 at width 200 gives height 150.
						int height = (thumbnail.getIntrinsicHeight() * width) / thumbnail.getIntrinsicWidth();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
						params.width = width;
						params.height = height;
				    	iv.setLayoutParams(params);
				    	
					    v.setId(items[i].identifier);
					    
					    rvHeight += height;
					    
						// The wrapper is 4 px wider than the content and its height is the border,
						// title and image summed.
						_resourceItemViews.add(new ResourceItemView(v, items[i], rvWidth, rvHeight));
					}
					else {
						LayoutInflater layoutInflater =
								(LayoutInflater)getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							View v = layoutInflater.inflate(R.layout.inline_title, null);
							
							int rvWidth = width + AppSingleton.getRealPixels(4);
							int rvHeight = AppSingleton.getRealPixels(4);
							
							TextView textView = (TextView)v.findViewById(R.id.title);
							// prefer the caption over the title when there is one
							if (items[i].caption != null && items[i].caption.length() > 0)
								textView.setText(items[i].caption);
							else
								textView.setText(items[i].title);

							if (titleColor != Integer.MAX_VALUE) // default drawable color
								textView.setTextColor(titleColor);
							if (titleBGColor != Integer.MAX_VALUE) // default drawable bg color
								textView.setBackgroundColor(titleBGColor);
							
							textView.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							rvHeight += textView.getMeasuredHeight();
							
						    v.setId(items[i].identifier);

						    _resourceItemViews.add(new ResourceItemView(v, items[i], rvWidth, rvHeight));
					}
				}
				else if (items[i].isOfType(ResourceItemType.ResourceItemTypeQuestion) && !drawerOpen ||
						 items[i].isOfType(ResourceItemType.ResourceItemTypeQuestion) && AppSingleton.isLargeTablet()) {
					LayoutInflater layoutInflater =
						(LayoutInflater)getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View v = layoutInflater.inflate(R.layout.inline_question, null);
					
					int rvWidth = width + AppSingleton.getRealPixels(6);
					int rvHeight = AppSingleton.getRealPixels(6);
				    
					TextView textView = (TextView)v.findViewById(R.id.question);
					textView.setText(items[i].title);
					textView.setTextSize(questionHeight);
					textView.measure(MeasureSpec.makeMeasureSpec(width,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					rvHeight += textView.getMeasuredHeight();

				    v.setId(items[i].identifier);
				    
					_resourceItemViews.add(new ResourceItemView(v, items[i], rvWidth, rvHeight));
				} else if (items[i].isOfType(ResourceItemType.ResourceItemTypeHighlight)) {

					LayoutInflater layoutInflater =
						(LayoutInflater)getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
					ViewGroup v = (ViewGroup)layoutInflater.inflate(R.layout.inline_highlight, null);
					
					TextView reference = (TextView)v.findViewById(R.id.reference);
					TextView title = (TextView)v.findViewById(R.id.title);
					TextView itemText = (TextView)v.findViewById(R.id.textView);
					
					View topRule = v.findViewById(R.id.topRule);
					View bottomRule = v.findViewById(R.id.bottomRule);
					
					// determine view width
					int rvWidth = _wv.getMeasuredWidth();
					// Example: a 1000 px pane on a phone gives 1000 minus 40 dp.
					if (!AppSingleton.isTablet())
						rvWidth -= AppSingleton.getRealPixels(40);
					else if (AppSingleton.isLandscape() && _split)
						rvWidth -= AppSingleton.getRealPixels(20);
					else
						rvWidth -= AppSingleton.getRealPixels(70);

					int rvHeight = AppSingleton.getRealPixels(4);

					if (items[i].title == null || items[i].title.length() == 0) { // hide the reference and the title view
						reference.setVisibility(GONE);
						title.setVisibility(GONE);
					}
					else {
						reference.setText(items[i].chapter + ":" + items[i].verse);
						// Integer division: 16 at "font_percent" 130 gives 2080 / 100 = 20.
						reference.setTextSize(16 * AppSingleton.prefsIntGet("font_percent")/100);
						reference.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
						rvHeight += reference.getMeasuredHeight();
						
						title.setText(items[i].title);
						title.setTextSize(16 * AppSingleton.prefsIntGet("font_percent")/100);
						title.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
						rvHeight += title.getMeasuredHeight();
					}

					itemText.setText(Html.fromHtml(items[i].caption));
					itemText.setTextSize(16 * AppSingleton.prefsIntGet("font_percent")/100);
					itemText.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					rvHeight += itemText.getMeasuredHeight();

					// One configured color serves as the reference background and the other texts'
					// and rules' color.
					if (titleBGColor != Integer.MAX_VALUE) { // default drawable color
						reference.setBackgroundColor(titleBGColor);
						title.setTextColor(titleBGColor);
						itemText.setTextColor(titleBGColor);
						topRule.setBackgroundColor(titleBGColor);
						bottomRule.setBackgroundColor(titleBGColor);
					}
					
					_resourceItemViews.add(new ResourceItemView(v, items[i], rvWidth, rvHeight));
				}
				else if (items[i].isOfType(ResourceItemType.ResourceItemTypeImage)) {
					BitmapDrawable thumbnail = items[i].getImage(getContext());
					if (thumbnail != null) {
						LayoutInflater layoutInflater =
							(LayoutInflater)getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View v = layoutInflater.inflate(R.layout.inline_image, null);

						String caption = "", copyright = "";
						int span = items[i].caption.indexOf("<span>");
						if (span > 0) {
							caption = items[i].caption.substring(0, span);
							int endSpan = items[i].caption.indexOf("</span>", span);
							if (endSpan > 0)
								copyright = items[i].caption.substring(span + 6, endSpan);
						}
						else
							caption = items[i].caption;

						ImageView iv = (ImageView)v.findViewById(R.id.thumbnail);
						iv.setImageDrawable(thumbnail);
					
				    	int height = (thumbnail.getIntrinsicHeight() * width) / thumbnail.getIntrinsicWidth();
				    	iv.setLayoutParams(new FrameLayout.LayoutParams(width, height));
				    	
				    	v.setId(items[i].identifier);

				    	int rvWidth = width + AppSingleton.getRealPixels(4);
				    	int rvHeight = height + AppSingleton.getRealPixels(3);
						if (caption != null) {
							TextView textView = (TextView)v.findViewById(R.id.caption);
							textView.setText(caption.trim());
							textView.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							rvHeight += textView.getMeasuredHeight();
						}
						
						if (copyright != null) {
							TextView textView = (TextView)v.findViewById(R.id.copyright);
							textView.setText(copyright.trim());
							textView.measure(MeasureSpec.makeMeasureSpec(rvWidth,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
							rvHeight += textView.getMeasuredHeight();
						}

						_resourceItemViews.add(new ResourceItemView(v, items[i], rvWidth, rvHeight));
					}
				}
			}
		}
	}
	
	/**
	 * Turns the pending views into a JSON array for the page's addResources function: one
	 * container per view with class, verse, width and height in DIPs, each holding one resource
	 * entry carrying the item id. Phones wider than 320 dp use the floating container class. An
	 * item that fails to serialize is skipped, and with no views no script is set.
	 */
	private void createScript() {
		if (_resourceItemViews.size() > 0) {
			JSONArray resourcesAsJSON = new JSONArray();
			boolean useFloatContainer = false;
			
			// phones wider than 320dp float the resources
			if (!AppSingleton.isTablet() && AppSingleton.getDisplayWidth() > AppSingleton.getRealPixels(320))
				useFloatContainer = true;
			
			for (ResourceItemView iv : _resourceItemViews) {
				try {
					JSONObject d = new JSONObject();
					if (useFloatContainer)
						d.put("class", "resources-container-float");
					else
						d.put("class", "resources-container");						

					if (!AppSingleton.isTablet() && iv.item.verse < 3)
						d.put("verse", 3); // on phones, place resources no earlier than verse 3
					else
						d.put("verse", iv.item.verse);
					
					d.put("width", AppSingleton.getDIPs(iv.lp.width) + "px");
					d.put("height", AppSingleton.getDIPs(iv.lp.height) + "px");
					
					JSONObject subd = new JSONObject();
					subd.put("id", iv.item.identifier);
					subd.put("class", "image");
					subd.put("width", AppSingleton.getDIPs(iv.lp.width) + "px");
					subd.put("height", AppSingleton.getDIPs(iv.lp.height) + "px");
					
					JSONArray subr = new JSONArray();
					subr.put(subd);
						
					d.put("resources", subr);
					
					resourcesAsJSON.put(d);
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			
			if (resourcesAsJSON.length() > 0)
				_resourceScript = "addResources(eval('" + resourcesAsJSON.toString() + "'))";
		}

	}
	
	/**
	 * Runs the resource script, which returns a JSON array of {id, x, y} in DIPs. Each matching
	 * view is placed in the highlight overlay at the returned y; it goes at the returned x plus
	 * page offset when narrower than 70% of the page, and is centered otherwise. Any parse or
	 * script failure is swallowed and the unplaced views are dropped.
	 */
	private void positionResources() {
		if (_resourceScript != null && _resourceScript.length() > 0) {
	        try {
	        	String result = runJavascript(_resourceScript, false);
	        	JSONArray locations = new JSONArray(result);
	        	int xOffset = getXOffset();
	
	        	for (int i = 0; i < locations.length(); i++) {
		        	JSONObject location = locations.getJSONObject(i);
		        	int id = location.getInt("id");
		        	int x = AppSingleton.getRealPixels(location.getInt("x")) + xOffset;
		        	int y = AppSingleton.getRealPixels(location.getInt("y"));
		        	
		        	for (ResourceItemView iv : _resourceItemViews) {
		        		if (iv.item.identifier != id)
		        			continue;
		        		
		        		iv.lp.topMargin = y;
			        	if (iv.lp.width < _wv.getMeasuredWidth() * 0.7)
			        		iv.lp.leftMargin = x;
			        	else
			        		iv.lp.leftMargin = (_wv.getMeasuredWidth() - iv.lp.width) / 2;

			        	_highlightView.addView(iv.view, iv.lp);
			        	// Removing inside the for-each is followed at once by break, so the loop
			        	// never steps past the changed list.
			        	_resourceItemViews.remove(iv);
			        	
			        	break; // got the view we needed
		        	}
	        	}
	        }
	        catch (Exception e) {
	        	;
			}
	
	        // Below API 14 the page is reloaded with its current HTML, including the inserted
	        // containers; onPageFinished then fires again without advancing the load state.
	        if (AppSingleton.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        String newHtml = runJavascript("document.documentElement.outerHTML", false);
				_wv.loadDataWithBaseURL(_reference.volume.getBaseURL(), newHtml, "text/html", "utf-8", null);        
	        }
		}
		
		// Reset either way, so a later call finds nothing left to place.
		_resourceScript = null;
		_resourceItemViews.clear();
	}
		
	/**
	 * Runs the step for the current state and then advances; it is meant to be called again after
	 * each posted checkChapters. SM_WEBVIEW_LOADING has no case, so calls made while the pages
	 * load do nothing.
	 */
	public void load() {
		switch (_loadState) {
			case SM_STARTING: {
				loadWebView();
				stateComplete();
				break;
			}
			case SM_CREATE_THUMBNAILS: {
				createThumbnails();
				stateComplete();
				break;
			}
			case SM_CREATE_SCRIPT: {
				createScript();
				stateComplete();
				break;
			}
			case SM_ADD_RESOURCES: {
				positionResources();
				stateComplete();
				break;
			}
			case SM_ADD_RESOURCE_VIEWS: {
				// Runs after positionResources, so every word rect cached from here on is read
				// from the page after the resource containers were inserted.
				setHeight();
				addHighlights();
				addMarginNotes();
				removeSpinner();
				stateComplete();
				break;
			}
			case SM_COMPLETE: {
				stateComplete();
				break;
			}
		}
	}
	
	/**
	 * Caches night mode, copies the reference, finds the pane views and sizes each to one pane
	 * width, starting them invisible until loadComplete. It reads _split, so create sets it first.
	 * Example: a 1600 px page in split mode gives two 800 px panes, the right ones anchored with
	 * Gravity.RIGHT.
	 */
	private void init(Reference ref, ModeListener modeListener) {
        _nightMode = AppSingleton.prefsBoolGet("night_mode");
        
        if (AppSingleton.prefsBoolGet("night_mode")) {
        	setBackgroundColor(Color.BLACK);
        }
        
        _reference = Reference.referenceWithReference(ref);
        
        _selectionLeftCaret = (ImageView)findViewById(R.id.selection_left);
        _selectionLeftCaret.setVisibility(INVISIBLE);
        _selectionRightCaret = (ImageView)findViewById(R.id.selection_right);
        _selectionRightCaret.setVisibility(INVISIBLE);
        _plusArrow = (ImageView)findViewById(R.id.plusArrow);
        _plusArrow.setVisibility(INVISIBLE);
        
        _modeListener = modeListener;
        _pageWidth = _split ? _modeListener.getPageWidth() / 2 : _modeListener.getPageWidth();
         
        _highlightView = (FrameLayout)findViewById(R.id.highlightView);
        _highlightView.setVisibility(INVISIBLE);
        _highlightView.setLayoutParams(
        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT));

        _selectionView = (FrameLayout)findViewById(R.id.selectionView);
        _selectionView.setLayoutParams(
        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT));
        
        _wv = (WebView)findViewById(R.id.bibleText);
        _wv.setVisibility(INVISIBLE);
        _wv.setBackgroundColor(Color.TRANSPARENT);
        _wv.setLayoutParams(
        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT));

        if (_split) {
            _selectionLeftCaret_split = (ImageView)findViewById(R.id.selection_left_split);
            _selectionLeftCaret_split.setVisibility(INVISIBLE);
            _selectionRightCaret_split = (ImageView)findViewById(R.id.selection_right_split);
            _selectionRightCaret_split.setVisibility(INVISIBLE);
            _plusArrow_split = (ImageView)findViewById(R.id.plusArrow_split);
            _plusArrow_split.setVisibility(INVISIBLE);

	        _highlightView_split = (FrameLayout)findViewById(R.id.hightlightView_split);
	        _highlightView_split.setVisibility(INVISIBLE);
	        _highlightView_split.setLayoutParams(
	        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

	        _selectionView_split = (FrameLayout)findViewById(R.id.selectionView_split);
	        _selectionView_split.setLayoutParams(
	        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	        
	        _wv_split = (WebView)findViewById(R.id.bibleText_split);
	        _wv_split.setVisibility(INVISIBLE);
	        _wv_split.setBackgroundColor(Color.TRANSPARENT);
	        _wv_split.setLayoutParams(
	        		new FrameLayout.LayoutParams(_pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
	}
	
	/**
	 * Inflates the split layout only when "split_screen" is on and the device is in landscape, and
	 * sets _split before init. _pulseVerse is set afterwards, which is early enough since only
	 * loadComplete reads it.
	 */
	public static StudyModeChapter create(ModeListener modeListener, Reference ref, boolean pulse) {
		StudyModeChapter smc;
		LayoutInflater layoutInflater = (LayoutInflater)((Activity) modeListener)
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
    	if (AppSingleton.prefsBoolGet("split_screen") && AppSingleton.isLandscape()) {
    		smc = (StudyModeChapter)layoutInflater.inflate(R.layout.studymode_chapter_split, null);
    		smc._split = true;
    	}
    	else
    		smc = (StudyModeChapter)layoutInflater.inflate(R.layout.studymode_chapter, null);
		
    	smc.init(ref, modeListener);
    	smc._pulseVerse = pulse;
    	
    	return smc;
    }
	
	/**
	 * First load step: hides the plus arrows and carets with instant fill-after fades, then loads
	 * each pane. Remote volumes are fetched by a LoadChapterTask on the shared executor from API
	 * 11, or on the default one before. Local volumes get their HTML generated here, with margins
	 * that differ between tablet, phone and split layout. Either way onPageFinished completes the
	 * step.
	 */
	private void loadWebView() {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		_plusArrow.startAnimation(animation);
		_plusArrowVisible = false;
		animation = new AlphaAnimation(0.0f, 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		_selectionLeftCaret.startAnimation(animation);
		animation = new AlphaAnimation(0.0f, 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		_selectionRightCaret.startAnimation(animation);
		_selectionCaretsVisible = false;
		
		if (_split) {
			// The caret fade object is reused for the right-pane views.
			_plusArrow_split.startAnimation(animation);
			_selectionLeftCaret_split.startAnimation(animation);
			_selectionRightCaret_split.startAnimation(animation);
		}
		
        if (_reference.volume.isRemote()) {
        	LoadChapterTask task = new LoadChapterTask();
            if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AppSingleton.getExecutor());
            else 
                task.execute();
        }
        else {
        	_reference.volume.openVolume();
	        String html;
	        if (AppSingleton.isTablet())
	        	html = AppSingleton.htmlForReference(_reference, AppSingleton.getRealPixels(60),
	        			AppSingleton.getRealPixels(_split ? 15 : 25), AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(_split ? 10 : 35));
	        else
	        	html = AppSingleton.htmlForReference(_reference, AppSingleton.getRealPixels(10),
	        			AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(10));
	        
	        loadWebView(_wv, _reference.volume.getBaseURL(), html);
        }

        if (_split) {
        	Volume v = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
    		// With no split volume found the right pane is never loaded, so _pagesLoaded stays
    		// below 2.
    		if (v != null) {
		        if (v.isRemote()) {
		        	LoadChapterTask task = new LoadChapterTask();
		        	task.rightPane();
		            if (AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
		                task.executeOnExecutor(AppSingleton.getExecutor());
		            else 
		                task.execute();
		        }
		        else {
		        	v.openVolume();
		        	Reference r = Reference.referenceWithReference(_reference);
		        	r.volume = v;
			        String html;
			        if (AppSingleton.isTablet())
			        	html = AppSingleton.htmlForReference(r, AppSingleton.getRealPixels(60),
			        			AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(30));
			        else
			        	html = AppSingleton.htmlForReference(r, AppSingleton.getRealPixels(10),
			        			AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(10));
			        
			        loadWebView(_wv_split, v.getBaseURL(), html);
		        }
    		}
        }
	}

	/**
	 * Downloads a chapter for one pane off the UI thread and loads it into that pane's WebView on
	 * completion; rightPane() must be called before execute to target the right pane.
	 */
	private class LoadChapterTask extends AsyncTask <Void, Void, String> {
		String baseUrl;
		boolean useRightPane = false;
		
		public void rightPane() {
			useRightPane = true;
		}
		
		/**
		 * Returns the text of the first "chapter" element; any parse failure returns a fixed
		 * notice, which is then shown as the chapter text.
		 */
		private String parseChapterXml(InputStream xmlStream) {
			String result;
			try {
		        Document dom = AppSingleton.loadXMLFromStream(xmlStream);
		        Node item = dom.getDocumentElement().getElementsByTagName("chapter").item(0);
		        result = item.getFirstChild().getNodeValue();
			}
			catch (Exception e) {
				Log.d("BibleReader", "Error parsing chapter " + _reference.toString());
				result = "Sorry, network is unavailable :(";
			}
			
			return result;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String html = "";
			int volumeID;
			
	        try {
	        	if (useRightPane) {
	        		volumeID = AppSingleton.prefsIntGet("volume_split");
	        		baseUrl = Volumes.get(AppSingleton.prefsIntGet("volume_split")).getBaseURL();
	        	}
	        	else {
	        		volumeID = _reference.volume.identifier;
	                baseUrl = _reference.volume.getBaseURL();
	        	}

	        	// The query names volume, book, chapter and verse and goes through
	        	// AppSingleton.serviceUrl; connect and read timeouts are 8 seconds each.
	        	HttpGet request = new HttpGet(AppSingleton.serviceUrl("https://www.chapterservice.example/api/chapter?key=YOUR_API_KEY&version=5" +
	                "&volume=" + volumeID + "&book=" + _reference.book + "&chapter=" + _reference.chapter + "&verse=" + _reference.verse));

	            HttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
	            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
	            HttpClient client = new DefaultHttpClient(httpParameters);
	            HttpResponse response = client.execute(request);

	            html = parseChapterXml(response.getEntity().getContent());
	            client.getConnectionManager().shutdown();
				
		        if (AppSingleton.isTablet()) {
		        	if (useRightPane)
		        		html = AppSingleton.htmlForString(html, AppSingleton.getRealPixels(60),
		        			AppSingleton.getRealPixels(_split ? 15 : 25), AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(30), _reference.volume);
		        	else
		        		html = AppSingleton.htmlForString(html, AppSingleton.getRealPixels(60),
		        			AppSingleton.getRealPixels(_split ? 15 : 25), AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(_split ? 10 : 35), _reference.volume);
		        }
		        else
		        	html = AppSingleton.htmlForString(html, AppSingleton.getRealPixels(10),
		        			AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(10), _reference.volume);
			}
			catch (Exception e) {
				// On any failure the message is rendered with the first local volume's styling and
				// base URL, and loadError stops inline resources from being added. If rendering
				// fails, the plain message is kept.
				html = "Oops! There appears to be a connection failure";
				try {
					html = AppSingleton.htmlForString(
					"Oops! There appears to be a connection failure. Please connect to a network and try again or use your owned content.<br/><br/><br/>Device Error message: " + e.getMessage(),
					AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(10),
					Volumes.locals().valueAt(0));
				} catch (Exception ex) {}
		        baseUrl = Volumes.locals().valueAt(0).getBaseURL();
		        loadError = true;
			}
			
			return html;
		}
		
		@Override
        protected void onPostExecute(String html) {
			if (useRightPane)
				loadWebView(_wv_split, baseUrl, html);
			else
				loadWebView(_wv, baseUrl, html);
		}
	}
	
	/**
	 * Enables JavaScript, exposes this object to the page as "JAVA" for the JSReturn callbacks,
	 * and loads the HTML under the given base URL. Link navigation is always refused; taps reach
	 * links through onTap and the page's getLink.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView(final WebView wv, String baseURL, String html) {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(this, "JAVA");
        wv.setWebViewClient(new WebViewClient() {
       		@Override
       		public boolean shouldOverrideUrlLoading(WebView view, String url) {
       			return true;
        	}
       		
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                Log.d("BibleReader", description);
                builder.setMessage("Unexpected WebView Error.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
           		     public void onClick(DialogInterface dialog, int id) {
           		          dialog.cancel();
           		     }
           		});
                builder.show();
        	}

			// Only the finish that brings the count to the number of panes advances the state, so
			// later page loads, such as the reload in positionResources, do not advance it again.
			@Override
			public void onPageFinished(WebView view, String url) {
				wv.setBackgroundColor(Color.TRANSPARENT);
				
				// continue once every pane has loaded
				_pagesLoaded++;
				if (_pagesLoaded == (_split ? 2 : 1))
					stateComplete();
			}
        });
        
        wv.setWebChromeClient(new WebChromeClient() {
        	public boolean onConsoleMessage(ConsoleMessage cm) {
        		Log.d("BibleReader", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        		return true;
        	}
        });
        
        wv.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
	}
	
	/**
	 * Finds the first verse from startVerse on that exists, returns its speech-ready text with a
	 * newline, and points verseSpeaking at the next verse, capped at the last. Example with 20
	 * verses: start 5 gives verse 5 and next 6; start 20 gives verse 20, verseSpeaking 20 and
	 * endOfChapter true. No verse found returns an empty string and also sets endOfChapter.
	 */
	public String getReadChapter(int startVerse, boolean useRightPane) {
			Volume vol = _reference.volume;
			StringBuilder sb = new StringBuilder();
			
			if (useRightPane)
				vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
				
			if (vol.volumeType == VolumeType.Bible) {
				Bible bible = (Bible)vol;
				int maxVerse = bible.getVersesInBookAndChapter(_reference.book, _reference.chapter);
				String verse;
				
				for(; startVerse <= maxVerse; startVerse++) {
		    		verse = bible.getVerse(_reference.book, _reference.chapter, startVerse);
		    		
		    		if (verse.compareTo(Bible.VERSE_NOT_FOUND) != 0) {
				    	sb.append( ttsProcessText(verse) );
				    	sb.append("\n");
				    	break;
		    		}
		    	}
				setVerseSpeaking(++startVerse > maxVerse ? maxVerse : startVerse);
				endOfChapter = (startVerse > maxVerse);
	    		
			}
			
	    	return sb.toString();
		}
	
	  /**
	   * Sends one verse, from getReadChapter, to the listener's speech with the volume's language,
	   * and cancels any pending scroll sync. A start past the last verse sends nothing; non-Bible
	   * volumes get a toast instead.
	   */
	  public void speakText(int startVerse, boolean  useRightPane) {
		  	Volume vol = _reference.volume;

	        if (useRightPane)
					vol = Volumes.get(AppSingleton.prefsIntGet("volume_split"));
				
			if (vol.volumeType == VolumeType.Bible) {
				Bible bible = (Bible)vol;
					int maxVerse = bible.getVersesInBookAndChapter(_reference.book, _reference.chapter);
					
					if (startVerse <= maxVerse){
						_modeListener.speakText(getReadChapter(startVerse, useRightPane), vol.getLanguage());
					}

					
			        if (syncScrollTimer != null) {
			        	syncScrollTimer.cancel();
			        	syncScrollTimer = null;
			        }
			}
			else {
				AppSingleton.toastMessage(getContext(), "Sorry :( Text-to-Speech only works for Bibles!");
			}
	    	
		}
	    
	  /**
	   * Verse count of this chapter in the left pane's Bible.
	   */
	  public int getMaxChapterVerse() {
	    	return _reference.getBible().getVersesInBookAndChapter(_reference.book, _reference.chapter);
	  }
	  
	  /**
	   * Stopping resets the next verse to 1, unlike pauseSpeaking, which keeps the position.
	   */
	  public void stopSpeaking() {
		  
		    verseSpeaking = 1;

		    // Stop speaking TTS
		    	_modeListener.stopSpeaking();
		    }
	  
	  public void pauseSpeaking() {
		    	_modeListener.stopSpeaking();
		    }
	  
	  public int getVerseSpeaking(){
		  return verseSpeaking;
	  }
	  
	  public void setVerseSpeaking(int lastVerse){
		  this.verseSpeaking = lastVerse;
	  }
	  
	  public boolean isEndChapter(){
		  return endOfChapter;
	  }
	  
	  /**
	   * Prepares verse text for speech: U+FFFD becomes an apostrophe and then all apostrophes are
	   * removed, asterisks are dropped, "---" and "--" become ", ", and single hyphens become
	   * spaces. The text is lower-cased with the English locale so results do not depend on the
	   * device locale. Replacement order matters: "Lord--the God" becomes "lord, the god", whereas
	   * handling "-" first would turn the dashes into spaces.
	   */
	  private String ttsProcessText(String sentence) {
			int sdkVersion = AppSingleton.getSdkVersion();
			String resultString = sentence;

			//All Versions
			resultString = resultString.replace("\ufffd", "\'")
			.replace("\'","").replace("*","").replace("---",", ").replace("--",", ").replace("-", " ");
	    	resultString = resultString.toLowerCase(Locale.ENGLISH);
	    	
	    	// pronunciation workarounds for API levels 14-15
	    	if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sdkVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	    	{
				resultString = resultString.replace("jesus", "jeesus");
				resultString = resultString.replace("zered", "zer ed");
				resultString = resultString.replace("zared", "zer ed");
	    	}
	    	return resultString;
	  }
}
