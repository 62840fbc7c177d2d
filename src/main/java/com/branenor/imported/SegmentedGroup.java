package com.branenor.imported;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served info.hoang8f.android.segmented.SegmentedGroup (a RadioGroup with
 * setTintColor(checked, unchecked)) under the name the app's code and layouts use.
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
