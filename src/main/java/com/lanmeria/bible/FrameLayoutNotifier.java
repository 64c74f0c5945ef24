/*
 * Frame layout that calls a LayoutListener when inflation is done, whether the listener is set
 * before or after that point.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutNotifier extends FrameLayout {
	
	public FrameLayoutNotifier(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onFinishInflate() {
		if(listener != null) listener.onFinishInflate();
		inflateComplete = true;
	}
	
	/**
	 * After inflation the listener is called at once and not stored; before it, the listener is
	 * stored for onFinishInflate.
	 */
	public void setListener(LayoutListener l){
		if(inflateComplete) l.onFinishInflate();
		else listener = l;
	}
	
	LayoutListener listener = null;
	boolean inflateComplete = false;
}
