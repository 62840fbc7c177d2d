package com.branenor.imported;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served com.pkmmte.view.CircularImageView (it draws the round picture and has setBorderWidth)
 * under the name the app's code and layouts use.
 */
public class CircularImageView extends com.pkmmte.view.CircularImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
