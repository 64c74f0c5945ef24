/*
 * Dialog base class that resizes its content view whenever content is set, since all three
 * setContentView overloads end in updateSize. On tablets it pads the view, narrows a MATCH_PARENT
 * width to 400 units or 80% of the display, and caps the height at 80% of the display. On phones
 * it fits a MATCH_PARENT width to the shorter display side. Both public flags take effect only if
 * they are set before content is set.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.model.AppSingleton;

public class LanmeriaDialog extends Dialog {
	/**
	 * Read only on tablets, and only for a MATCH_PARENT width: true gives 80% of the display width
	 * instead of the fixed 400.
	 */
	public boolean useFullWidthOnTablet = false;
	public boolean okToResize = true;
	
	public LanmeriaDialog(Context context) {
		super(context, R.style.LanmeriaDialog);
		
		setCanceledOnTouchOutside(true);
		setCancelable(true);	// this allows back-button to close out the dialog
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		updateSize(null);
	}
	
	@Override
	public void setContentView(View view) {
		// Read before attaching; if null, updateSize takes the params from the attached view
		// instead.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		super.setContentView(view);
		updateSize(params);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		updateSize(params);
	}

	private void updateSize(ViewGroup.LayoutParams params) {
		View cv = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		if (params == null) {
			params = cv.getLayoutParams();
		}
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
		// The tablet branch compares this measured height against 80% of the display height.
		cv.measure(widthMeasureSpec, heightMeasureSpec);

		if (AppSingleton.isTablet()) {
			cv.setPadding(20, 20, 20, 20);
			if (okToResize) {
				if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
					if (useFullWidthOnTablet) {
						params.width = (int) (0.8 * AppSingleton.getDisplayWidth());
					} else {
						params.width = AppSingleton.getRealPixels(400);
					}
					int maxheight = (int) (0.8 * AppSingleton.getDisplayHeight());
					if (cv.getMeasuredHeight() > maxheight) {
						params.height = maxheight;
					}
					cv.setLayoutParams(params);
				}
			}
		} else {
			cv.setPadding(20, 10, 20, 15);
			if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				int width = AppSingleton.getDisplayWidth();
				int height = AppSingleton.getDisplayHeight();
				
				// Using the shorter side makes landscape match portrait, e.g. a 1920x1080 display
				// gives 1080 - 30 = 1050.
				if (height < width) {
					width = height;
				}
				params.width = width - 30;
				cv.setLayoutParams(params);
			}
		}
	}
}
