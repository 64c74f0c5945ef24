/*
 * Relayouts the branding screen on phones when its width changes. If the layout is less than half
 * the display width, it shows the stitching view and gives the content fragment's view a 15 pixel
 * left margin. Otherwise it hides the stitching view and removes the margin.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanmeria.bible.model.AppSingleton;

public class BrandingLayout extends RelativeLayout {

	public BrandingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips tablets, unchanged widths and the zero width reported before layout.
		if (w == oldw || w == 0 || AppSingleton.isTablet())
			return;

		if (findViewById(R.id.stitching) != null) {
			boolean show = false;
			// Example: with a display width of 1080 and w of 500, 1000 < 1080, so the stitching
			// shows and the margin is 15.
			if (w * 2 < AppSingleton.getDisplayWidth()) {
				findViewById(R.id.stitching).setVisibility(VISIBLE);
				show = true;
			} else {
				findViewById(R.id.stitching).setVisibility(GONE);
			}

			int margin = show ? 15 : 0;
			Fragment f = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.content);
			if (f != null) {
				// Uses an exact class match, so subclasses of BrandingResourcesFragment are not
				// adjusted.
				if (f.getClass() == BrandingResourcesFragment.class) {
					View v = f.getView();
					if (v != null) {
						android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) v
								.getLayoutParams();
						params.gravity = Gravity.LEFT;
						params.leftMargin = margin;
						v.setLayoutParams(params);
					}
				}
			}
		}
	}
}
