/*
 * Shows a popup list of Camera, Gallery and Dismiss, and returns the choice to the caller as an
 * activity result. The adapter builds each row from the options array and the icons array, which
 * it reads by the same index. On a click the row's displayed text is matched against the option
 * strings to choose the result. The popup then finishes.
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

import com.branenor.div.Functions;
import com.branenor.flextownapp.R;

public class PopupProfilePictureSource extends Activity{
	public static final String BUNDLE_SELECTED_SOURCE = "com.branenor.SELECTED";
	public static final String BUNDLE_SELECTED_CAMERA = "com.branenor.CAMERA";
	public static final String BUNDLE_SELECTED_GALLERY = "com.branenor.GALLERY";
	
	private String[] options;
	private int[] icons = { R.drawable.ic_camera, R.drawable.ic_photo,
			R.drawable.ic_cross2 };

	private String strCamera = "Camera";
	private String strGallery = "Gallery";
	
	/**
	 * Inflates a new row on every call because convertView is not reused.
	 */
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
			// The last row (Dismiss) is blue and keeps its layout padding.
			if (position == buttons.length - 1) {// if last button
				tvText.setTextColor(getResources().getColor(
						R.color.branenor_blue));
			} else {
				int pad;
				if (position == 0) {// first button
					// For example, the Camera row's icon gets 9 dp of padding on each side and the
					// Gallery row's gets 8 dp.
					pad = Functions.intToDp(9, PopupProfilePictureSource.this);
				} else {
					pad = Functions.intToDp(8, PopupProfilePictureSource.this);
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
		// Reuses the share popup's layout, so the list is found by its lv_share_card id.
		setContentView(R.layout.popup_share);

		options = new String[] { strCamera, strGallery, "Dismiss" };
		
		ListView lv = (ListView) findViewById(R.id.lv_share_card);
		ArrayAdapter<String> adapter = new ListAdapter(this,
				R.layout.row_popup_list, options);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Matching is done on the shown text, so strCamera and strGallery must equal the
				// option labels; any other text counts as Dismiss.
				String item = ((TextView) view.findViewById(R.id.list_content))
						.getText().toString();

				Intent intent = new Intent();
				if (item.equals(strCamera)) {
					// The value under BUNDLE_SELECTED_SOURCE is one of the two constant strings,
					// which the caller compares against.
					intent.putExtra(BUNDLE_SELECTED_SOURCE, BUNDLE_SELECTED_CAMERA);
					setResult(RESULT_OK, intent);
				} else if(item.equals(strGallery)){
					intent.putExtra(BUNDLE_SELECTED_SOURCE, BUNDLE_SELECTED_GALLERY);
					setResult(RESULT_OK, intent);
				}else{//dismiss
					// A cancel carries no intent and so no source extra.
					setResult(RESULT_CANCELED);
				}
				// Every choice closes the popup, including Dismiss.
				finish();
			}
		});	
	}
}
