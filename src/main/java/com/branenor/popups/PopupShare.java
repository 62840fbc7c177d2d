/*
 * Shows a popup list of Email, SMS and Dismiss for sharing a BusinessCard that arrives in the
 * intent extras. The list rows come from the same kind of adapter as the picture-source popup:
 * icon and label by index, with the last row blue. Choosing Email or SMS logs a tracker event and
 * starts ShareCard with the card and a "type" extra set to "email" or "sms". It then closes the
 * popup. Dismiss only closes it.
 */
package com.branenor.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branenor.controllers.activities.ShareCard;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;

public class PopupShare extends Activity {
	/**
	 * Key under which the caller must put the card; without it the popup finishes.
	 */
	public static String BUNDLE_CARD_TO_SHARE = "com.branenor.to.share";

	private BranenorApplication flexApp;
	private String[] options;
	private int[] icons = { R.drawable.ic_email2, R.drawable.ic_message2,
			R.drawable.ic_cross2 };

	private String strSMS = "SMS";
	private String strEmail = "Email";
	
	private BusinessCard sharingBusinessCard;

	public class ListAdapter extends ArrayAdapter<String> {
		private Context context;
		private String[] buttons;

		public ListAdapter(Context context, int textViewResourceId,
				String[] buttons) {
			super(context, textViewResourceId, buttons);
			this.buttons = buttons;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_popup_list, parent,
					false);
			ImageView ivIcon = (ImageView) rowView
					.findViewById(R.id.list_iv_icon);
			ivIcon.setVisibility(View.VISIBLE);
			TextView tvText = (TextView) rowView
					.findViewById(R.id.list_content);
			tvText.setGravity(Gravity.CENTER_VERTICAL);
			tvText.setText(buttons[position]);
			// Dismiss, the last entry, is drawn in blue and its icon keeps the layout padding.
			if (position == buttons.length - 1) {// if last button
				tvText.setTextColor(getResources().getColor(
						R.color.branenor_blue));
			} else {
				int pad;
				if (position == 0) {
					// The first row's icon gets 9 dp of padding and the middle row's gets 8 dp.
					pad = Functions.intToDp(9, PopupShare.this);
				} else {
					pad = Functions.intToDp(8, PopupShare.this);
				}
				ivIcon.setPadding(pad, pad, pad, pad);
				tvText.setTextColor(getResources().getColor(
						R.color.branenor_darker_gray));
			}

			ivIcon.setImageDrawable(getResources().getDrawable(icons[position]));

			return rowView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_share);

		flexApp = (BranenorApplication) getApplication();

		Bundle extras = getIntent().getExtras();
		// finish() only asks for the activity to close, so onCreate still goes on to build the
		// list below.
		if (extras != null && extras.containsKey(BUNDLE_CARD_TO_SHARE)) {
			sharingBusinessCard = (BusinessCard) extras.get(BUNDLE_CARD_TO_SHARE);
		}else{
			finish();
		}
		options = new String[] {strEmail, strSMS, "Dismiss" };
		
		ListView lv = (ListView) findViewById(R.id.lv_share_card);
		ArrayAdapter<String> adapter = new ListAdapter(this,
				R.layout.row_popup_list, options);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String item = ((TextView) view.findViewById(R.id.list_content))
						.getText().toString();

				// The intent is built before the choice is known, and Dismiss simply does not use
				// it.
				Intent intent = new Intent(PopupShare.this, ShareCard.class);
				// ShareCard receives the card under this key and the sharing mode under "type".
				intent.putExtra("com.branenor.card.to.be.shared", sharingBusinessCard);

				if (item.equals(strEmail)) {
					// The event is logged before ShareCard is started.
					flexApp.getTracker().trackEvent("ClickEvent", "Shared_with_email");
					intent.putExtra("type", "email");
					
					startActivity(intent);
					// Closing after the launch takes the popup off the back stack, so Back from
					// ShareCard does not return to it.
					finish();
					
				} else if(item.equals(strSMS)){
					flexApp.getTracker().trackEvent("ClickEvent", "Shared_with_SMS");
					intent.putExtra("type", "sms");
					startActivity(intent);
					finish();

				
				}else{//dismiss
					// Any label other than Email or SMS, which means Dismiss, closes the popup
					// without sharing.
					finish();
				}
				
			}
		});	
	}
}
