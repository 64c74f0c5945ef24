/*
 * Displays HTML pages in a WebView and handles touch itself through a GestureDetector. A drag
 * scrolls from where the touch began. A fling runs its own ease-out animation. A tap or long press
 * asks the page's JavaScript which link lies under the finger, then acts on it. Script results
 * come back through the "JAVA" bridge: runJavascript makes the page pass its answer to JSReturn,
 * then polls the volatile field. The listener supplies the current item and receives navigation
 * requests, completion status and the verse reached after a scroll. Every scroll except to the
 * origin is clamped by scrollTo to maxHeight, which each new page load resets.
 */
package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavaScript is switched on in the constructor; the annotation only silences the lint warning
 * about it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LinkView extends WebView implements GestureDetector.OnGestureListener  {

	/**
	 * Built only outside edit mode; onTouchEvent feeds every event to it, and it calls back into
	 * the OnGestureListener methods of this class.
	 */
	GestureDetector _detector;
	/**
	 * Scroll offset taken in onDown. onScroll adds the finger's total travel to it: with downY
	 * 300, a drag from y 500 to y 460 scrolls to 340.
	 */
	float downY;
	boolean inFling=false;
	/**
	 * Pixels to travel in a fling, half the fling velocity with its sign flipped; flingProgress
	 * runs from 0 toward 1 in steps of 0.05.
	 */
	int flingDistance;
	int flingBeginY;
	float flingProgress=0;
	volatile String _JSReturn; // set by the page's bridge thread while the UI thread polls it
	/**
	 * May be null until setListener is called.
	 */
	LinkViewListener _linkViewListener=null;
	
	public LinkView(Context context, AttributeSet attrs){
		super(context, attrs);

		// In the layout editor preview, the detector and the script bridge are left out.
		if(!isInEditMode()){
			_detector=new GestureDetector(context, this);
			getSettings().setJavaScriptEnabled(true);
			addJavascriptInterface(this, "JAVA");  //"JAVA" is used by the javascript.
		}
	}

	/**
	 * Zero means unknown; scrollTo then computes it as content height in real pixels minus view
	 * height.
	 */
	int maxHeight=0;
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// The base class call resets the scroll to the top before new content arrives.
		super.scrollTo(0, 0);
		// Cleared so the next clamped scroll measures the new page.
		maxHeight=0;
		setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from following any link; taps are handled in
				// onSingleTapUp instead.
				return true;
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl ){
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				Log.d("BibleReader",description);
				builder.setMessage("Unexpected WebView Error.");
				builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id) { dialog.cancel(); } });
				builder.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Once loaded, the page's completion box is ticked if the stored note says the
				// item is complete.
				if(isDevoCompleted()){
					runJavascript("markComplete(1)");
				}
			}



		});
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean rc = _detector.onTouchEvent(me);
		// A finger lifted with no fling reports the verse now at the top; a fling reports that
		// verse only when its animation ends.
		if (me.getAction() == MotionEvent.ACTION_UP){
			if (!inFling && _linkViewListener!=null && _linkViewListener.needScrollNotices())
				_linkViewListener.scrollComplete(getCurrentVerse());
		}
		return rc;
	}

	/**
	 * Called by page script through the bridge; a null from the page looks the same to
	 * runJavascript as no answer yet.
	 */
	public void JSReturn(String jsreturn){
		_JSReturn = jsreturn;
	}

	public void gotoVerse (int verse) {
		// Goes through runJavascript, so the caller waits up to about 2 s for the page.
		runJavascript("gotoVerse("+verse+", 0, 0, 0)");
	}

	// used for synchronous javascript return values
	private String runJavascript(String jsCommand){
		// Cleared so a reply left over from an earlier call is not returned.
		_JSReturn=null;
		int cnt=0;
		try{
			// The command becomes the argument of JAVA.JSReturn, so its result is handed back to
			// Java.
			loadUrl("javascript:JAVA.JSReturn(" + jsCommand + ")");
			// Up to 20 waits of 100 ms, about 2 s; on timeout the method returns null.
			while(_JSReturn==null && cnt<20){
				cnt++;
				Thread.sleep(100);  
			}
		}catch(InterruptedException e){
			Log.d("BibleReader","InterruptedException in LinkView waiting for javascript to finish...");
		}
		if(cnt==20)Log.d("BibleReader","Javascript failed: "+jsCommand);
		return _JSReturn;
	}

	public void onLongPress(MotionEvent e) {
		if(AppSingleton.prefsBoolGet("xrefs")){
			// Runs only with the "xrefs" preference on. Touch coordinates are converted to DIPs
			// for the page's getLink. The text before '_' is a ';'-separated list of
			// book/chapter/verse; for "1/2/3;40/5/6_x:xref" it yields two references.
			String href=runJavascript("getLink("+AppSingleton.getDIPs(e.getX())+","+AppSingleton.getDIPs(e.getY())+")");
			if(href!=null){
				// endOfRefs > 0 demands at least one character before the first '_'.
				int endOfRefs=href.indexOf('_');
				if(href.endsWith(":xref") && endOfRefs>0){
					String[] hrefs=href.substring(0,endOfRefs).split(";");
					ArrayList<Reference> xrefsArray=new ArrayList<Reference>();
					Volume v = Volumes.getVolumeWithVerses();
					for(int i=0; i<hrefs.length; i++){
						try{
							// Entries not made of exactly three numeric fields are skipped; a
							// parse failure, such as a number too big for int, is swallowed.
							Matcher p = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL).matcher(hrefs[i]);
							if (p.find()) {
								Reference ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(p.group(1)), Integer.parseInt(p.group(2)), Integer.parseInt(p.group(3)), v);
								xrefsArray.add(ref);
							}
						}catch(Exception ex){}
					}
					Reference[] xrefs=xrefsArray.toArray(new Reference[0]);
					// The dialog opens only if at least one reference was parsed.
					if(xrefs!=null && xrefs.length>0){
						final LanmeriaDialog dialog=new LanmeriaDialog(getContext());
						dialog.setContentView(R.layout.xrefs_dialog);
						ListView lv=(ListView)dialog.findViewById(R.id.listView);
						lv.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, xrefs));
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								Reference ref=(Reference)parent.getAdapter().getItem(position);
								// The dialog is closed before navigating, so it does not stay over
								// the new view.
								dialog.dismiss();
								if(_linkViewListener!=null)_linkViewListener.modeNavigateTo(ref);
							}
						});
						dialog.show();
					}
				}
			}
		}
	}
	public void onShowPress(MotionEvent e) {}

	/**
	 * Ease-out cubic: position is begin plus distance times 1-(1-p)^3. At p=0.5 that is 0.875 of
	 * the distance. Twenty steps of 0.05, each 50 ms apart, take about 1 s, and scrollTo clamps
	 * each step.
	 */
	private void smoothScroll(){
		// If onDown cleared inFling, the next scheduled step stops here.
		if(!inFling || flingProgress>1) inFling=false;
		if(inFling){
			scrollTo(0, (int)(flingBeginY+(flingDistance * (1.0-java.lang.Math.pow(1.0f-flingProgress, 3.0D)) )));
			flingProgress+=0.05f;
			if(flingProgress<1.0f)this.postDelayed(new Runnable(){ public void run() { smoothScroll(); } }, 50);
			else{
				inFling=false;
				if(_linkViewListener!=null && _linkViewListener.needScrollNotices())
					_linkViewListener.scrollComplete(getCurrentVerse());
			}
		}
	}
	boolean ignoreTap; // set when a touch stops a running fling
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap that only stopped a fling does nothing else.
		if(ignoreTap) return true;
		// The suffix names the link kind: ":http" for ordinary links, ":fnot" and ":xref" for
		// footnotes and cross references.
		String href=runJavascript("getLink("+AppSingleton.getDIPs(e.getX())+","+AppSingleton.getDIPs(e.getY())+")");
		if(href!=null && href.endsWith(":http")){
			String url = href.substring(0, href.length()-5);  //cutting off the :http
			boolean found=false;
			if(url.compareTo("complete")==0){ // user touched devo completion box
				if(toggleDevoCompleted())runJavascript("markComplete(1)");
				else runJavascript("markComplete(0)");
				found=true;
			}
			if(!found){
				// A "book/chapter/verse" link opens in the volume of the app's current reference;
				// long-press cross references use the volume with verses instead.
				Matcher p = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL).matcher(url);
				if (p.find()) {
					if (_linkViewListener!=null){
						Reference ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(p.group(1)), Integer.parseInt(p.group(2)), Integer.parseInt(p.group(3)),AppSingleton.getReference().volume);
						_linkViewListener.modeNavigateTo(ref);
					}
					found=true;
				}
			}
			// Images are looked up under storagePath plus the study volume identifier plus
			// "/urlbase/". If the file is missing, the link falls through to the system viewer.
			if(!found && (url.endsWith(".jpg") || url.endsWith(".png")) ){
				File file=new File(AppSingleton.prefsStringGet("storagePath") + AppSingleton.getStudyVolume().identifier + "/urlbase/" + url);
				if(file.exists()){
					Intent intent = new Intent().setClass(getContext(), ImageResourceActivity.class);
					Bundle b = new Bundle();
					b.putString("filename",file.getPath());
					b.putString("title","");
					b.putString("caption","");
					intent.putExtras(b);
					getContext().startActivity(intent);
					found=true;
				}
			}
			if (!found){
				// Anything not handled above goes to whichever app handles ACTION_VIEW; if none
				// exists, this is only logged.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try{
					getContext().startActivity(i);
				}catch(ActivityNotFoundException ex){
					Log.d("BibleReader","No app opens the link: "+url);
				}
			}
		}else if(AppSingleton.prefsBoolGet("xrefs") && AppSingleton.prefsIntGet("lp_warning") < 2 && href!=null && (href.endsWith(":fnot") || href.endsWith(":xref"))){
			MessageDialog.show(getContext(),"Press and Hold to Get Cross References and Footnotes\n\n"+
					"Underlined words are cross references and superscripted letters are footnotes. "+
			"Press and hold on them to view.");
			AppSingleton.prefsIntSet("lp_warning",AppSingleton.prefsIntGet("lp_warning")+1);
		}
		return true;
	}	
	/**
	 * Completion is a Note keyed by the negated volume identifier and item identifier of the
	 * listener's item; title "1" means complete, "0" not. A missing note is created as complete.
	 * The new state is returned and also sent to devoStatus.
	 */
	private boolean toggleDevoCompleted(){
		boolean completed=false;
		try{
			Note note = (Note) StorageNodes.nodeWithParentAndPosition(-_linkViewListener.getItem().volumeIdentifier, _linkViewListener.getItem().identifier);
			if(note==null){
				note=new Note();
				note.parentIdentifier = -_linkViewListener.getItem().volumeIdentifier;
				note.position=_linkViewListener.getItem().identifier;
				note.title="1";
				note.description="";
				note.text="";
				note.save();
				completed=true;
			}else{
				if(note.title.compareTo("1")==0)note.title="0";
				else{ note.title="1"; completed=true;}
				note.save();
			}
		}catch(Exception e){
			Log.d("BibleReader", "Unable to toggle devo completed! ("+e.getMessage()+")");
		}
		_linkViewListener.devoStatus(completed);
		return completed;
	}
	/**
	 * True only when the note exists and its title is "1"; any error is logged and gives false.
	 */
	private boolean isDevoCompleted(){
		boolean completed=false;
		try{
			Note note = (Note) StorageNodes.nodeWithParentAndPosition(-_linkViewListener.getItem().volumeIdentifier, _linkViewListener.getItem().identifier);
			if(note!=null && note.title.compareTo("1")==0)completed=true;
		}catch(Exception e){
			Log.d("BibleReader", "Unable to get devo complete info! ("+e.getMessage()+")");
		}
		return completed;
	}
	public boolean onDown(MotionEvent e) {
		// A touch during a fling stops it and marks the tap that follows as one to ignore.
		if(inFling){ 
			inFling=false;
			ignoreTap=true;
		}else ignoreTap=false;
		downY=getScrollY();
		return true;
	}	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only vertical speeds above 200 px/s start a fling. A velocityY of -1200 gives a
		// flingDistance of 600, scrolling 600 px further down the page.
		if(java.lang.Math.abs(velocityY)>200){
			inFling = true;
			flingDistance = (int)(-velocityY/2);
			flingProgress=0;
			flingBeginY=getScrollY();
			post(new Runnable(){ public void run() { smoothScroll(); } });
		}
		return true;
	}
	private int getCurrentVerse (){
		// Asks the page for the verse at the current top offset in DIPs. A null or non-numeric
		// answer makes parseInt throw, and the result stays 1.
		String verse =runJavascript("getVerse(0,"+AppSingleton.getDIPs(getScrollY())+")");
		int i=1;
		try{
			i=Integer.parseInt(verse);
		}catch(Exception e){}
		return i;
	}

	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Only an already computed limit is refreshed, 2 s later, from the content height at that
		// time.
		if(maxHeight>0)this.postDelayed(new Runnable(){ public void run() { maxHeight=AppSingleton.getRealPixels(getContentHeight())-getHeight(); } }, 2000);
	}

	/**
	 * Any other scroll is clamped to 0..maxHeight: with maxHeight 2000, y 2300 becomes 2000 and y
	 * -40 becomes 0.
	 */
	public void scrollTo(int x, int y){
		if (x == 0 && y == 0)
			super.scrollTo(0, 0);
		else{
			if(maxHeight==0)maxHeight=AppSingleton.getRealPixels(getContentHeight())-getHeight();
			if(y<0)y=0;
			else if(y>maxHeight)y=maxHeight;
			super.scrollTo(x, y);
		}
	}
	public void setListener(LinkViewListener linkViewListener) {
		_linkViewListener = linkViewListener;
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Built from the gesture's start and current points, not from distanceY, so small
		// per-event rounding does not add up.
		scrollTo(0,(int)(downY + (e1.getY() - e2.getY())));
		return true;
	}
	
}
