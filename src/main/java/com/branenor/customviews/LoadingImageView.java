/*
 * Stacks a spinner over an image in a RelativeLayout, so a caller can show progress while a
 * picture loads. Each constructor runs setUp, which adds the full-size image first and the spinner
 * second, so the spinner draws on top, and it starts out visible. Callers fill the image through
 * getPicture and toggle the spinner with startLoading and stopLoading.
 */
package com.branenor.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingImageView extends RelativeLayout{
	private ProgressBar loader;
	private ImageView picture;
	
	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(context);
	}
	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}
	public LoadingImageView(Context context) {
		super(context);
		setUp(context);
	}
	
	public void setUp(Context context){
		// Sizes the view to its content.
		super.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		picture = new ImageView(context);
		picture.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		loader = new ProgressBar(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The spinner is centered over the picture.
		lp.addRule(CENTER_IN_PARENT,TRUE);
		loader.setIndeterminate(true);
		loader.setLayoutParams(lp);
		
		super.addView(picture);
		super.addView(loader);
		
		startLoading();
	}
	
	public void startLoading(){
		loader.setVisibility(View.VISIBLE);
	}
	
	public void stopLoading(){
		// GONE removes the spinner from layout, not just from sight.
		loader.setVisibility(View.GONE);
	}
	
	public ImageView getPicture(){
		return picture;
	}
}
