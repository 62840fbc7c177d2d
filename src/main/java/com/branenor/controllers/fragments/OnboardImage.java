package com.branenor.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branenor.controllers.activities.OnBoarding;

/**
 * One onboarding page: shows the picture OnBoarding.imageResIds holds at the page's position.
 */
public class OnboardImage extends Fragment {

	private int position;

	public OnboardImage() {
	}

	/**
	 * The position goes through the arguments, so it survives the fragment being recreated.
	 */
	public static OnboardImage newInstance(int position) {
		OnboardImage returningInstance = new OnboardImage();

		Bundle args = new Bundle();
		args.putInt(OnBoarding.EXTRA_IMAGE, position);
		returningInstance.setArguments(args);

		return returningInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = (getArguments() != null) ? getArguments().getInt(OnBoarding.EXTRA_IMAGE) : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView ivImage = new ImageView(getActivity());
		ivImage.setImageResource(OnBoarding.imageResIds[position]);
		return ivImage;
	}
}
