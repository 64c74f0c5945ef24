package com.lanmeria.bible;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int setting picked with a seek bar in a dialog. The XML gives android:min, android:max,
 * android:defaultValue and, optionally, android:text as the unit after the value. The bar runs
 * from 0 to max - min, and the stored value is the progress plus mMin. OK stores it.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	protected Context mContext;
	protected int mMin;
	protected int mMax;
	protected int mDefault;
	protected String mUnit;
	protected SeekBar mSeekBar;
	protected TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", mMin);
		mUnit = attrs.getAttributeValue(ANDROID_NS, "text");
		if (mUnit == null)
			mUnit = "";
	}

	/**
	 * A vertical LinearLayout with the value label above the seek bar.
	 */
	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);

		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(24);
		layout.addView(mValueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mSeekBar = new SeekBar(mContext);
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		int value = getPersistedInt(mDefault);
		mSeekBar.setProgress(value - mMin);
		mValueText.setText(value + mUnit);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int value = mSeekBar.getProgress() + mMin;
			if (callChangeListener(value))
				persistInt(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		mValueText.setText((value + mMin) + mUnit);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
