package com.branenor.controllers.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.branenor.flextownapp.R;

/**
 * 
 * Informs the user that the installed version is outdated and links to the
 * Play Store to upgrade the application
 *
 */
public class UpdateNeeded extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// setContentView runs before super.onCreate here; super.onCreate is called only at the end
		// of this method.
		setContentView(R.layout.fragment_update_needed);
		// open playstore
		Button playstoreIV = (Button)findViewById(R.id.updneeded_iv_playstore);
		playstoreIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this app's store page through the market scheme, or on the web when no app
				// handles that scheme.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.branenor.flextownapp")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.branenor.flextownapp")));
				}

			}		});
		ActionBar bar = getActionBar();
		// A blank title and an empty icon leave the action bar showing no text or logo.
		bar.setTitle("      ");
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(true);
		bar.setIcon(R.drawable.ic_empty);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		super.onCreate(savedInstanceState);
	}
	/**
	 * return back to branenor
	 */
	@Override
	public void onBackPressed() {
		// Back leaves this screen with RESULT_CANCELED so the caller sees the update was not done.
		setResult(RESULT_CANCELED);
		finish();
	}
}
