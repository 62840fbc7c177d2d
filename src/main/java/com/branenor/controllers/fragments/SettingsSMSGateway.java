/*
 * Shows the SMS gateway settings kept by LocalOperations: an on/off switch, a switch for
 * international numbers and a keyword. Each control reads its stored value when the view is built
 * and writes back when changed. Turning either switch on opens a confirmation dialog and is stored
 * only after the user confirms, while turning one off is stored at once. The international switch
 * and keyword field are visible only while the gateway is enabled. An options menu item explains
 * how the keyword is used.
 */
package com.branenor.controllers.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.iangclifton.android.floatlabel.FloatLabel;

public class SettingsSMSGateway extends Fragment
{
	private Switch swEnable;
	private Switch swEnableInternational;
	private EditText etKeyword;
	private FloatLabel flKeywordContainer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and the info item appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		RelativeLayout view_layout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_settings_gateway, container, false);
		swEnableInternational = (Switch)view_layout.findViewById(R.id.f_gateway_swtch_international);
		// Set before the listener is attached, so restoring the stored state does not open the
		// warning dialog.
		swEnableInternational.setChecked(LocalOperations.isInternationalNrAllowed(getActivity()));
		swEnableInternational.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Turning on stores nothing here; the dialog's buttons decide. The Yes handler's
				// setChecked(true) does not call back into this listener, since the switch is
				// already checked.
				if(isChecked)
				{
					showPopupWarningInternational();
				}
				else
				{
					LocalOperations.setEnableInternationalNr(getActivity(), false);
				}
			}
		});
		flKeywordContainer = (FloatLabel)view_layout.findViewById(R.id.f_gateway_fl_keyword);
		// The keyword EditText lives inside the FloatLabel and is found by the library's id.
		etKeyword = (EditText)view_layout.findViewById(R.id.f_gateway_fl_keyword).findViewById(com.iangclifton.android.floatlabel.R.id.edit_text);
		etKeyword.setText(LocalOperations.getSMSGatewatKeyword(getActivity()));
		// onTextChanged stores on every keystroke, so the stored keyword always matches the field,
		// an empty field included.
		etKeyword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				LocalOperations.setSMSGatewayKeyword(getActivity(), s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		swEnable = (Switch)view_layout.findViewById(R.id.f_gateway_swtch_enable);
		// Read before the listener is attached for the same reason as the international switch
		// above.
		swEnable.setChecked(LocalOperations.isSMSGatewayEnable(getActivity()));
		swEnable.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Turning off stores false and hides the dependent controls; the stored
				// international flag and keyword are left as they are.
				if (isChecked)
				{
					showPopupWarning();
				} 
				else
				{
					LocalOperations.setEnableSMSGateway(getActivity(), false);
					swEnableInternational.setVisibility(View.GONE);
					flKeywordContainer.setVisibility(View.GONE);
				}

			}
		});
		// Hides the dependent controls at build time when the stored state is off, matching what
		// the listener does on a later uncheck.
		if(!LocalOperations.isSMSGatewayEnable(getActivity()))
		{
			swEnableInternational.setVisibility(View.GONE);
			flKeywordContainer.setVisibility(View.GONE);
		}
		
		return view_layout;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_gateway, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menuitem_gateway_info:
				showInfo();
				break;
		}
		// Returns true for any item, so every selection counts as handled.
		return true;
	}
	
	public void showInfo()
	{
		// The OK button has an empty handler; the dialog closes itself when a button is pressed.
		new AlertDialog.Builder(getActivity())
		.setTitle("")
        .setMessage(Html.fromHtml("Ask the receivers of your business card to send a SMS to your number with a keyword.<br><br>Example:" +
        		"   <b>bc john doe\n\n</b><br><br><i>keyword = bc</i> <br> <i>Their name = john doe (Optional)</i><br><br>The application will automatically return your prefered card when reading the keyword in the SMS."))
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
        })
        .show();
	}
	
	/**
	 * Not cancelable, so one of the two buttons must be chosen. Trace of No: setChecked(false) on
	 * a checked switch fires the listener's off branch, which stores false and hides the controls
	 * again before this handler repeats it.
	 */
	public void showPopupWarning()
	{
		new AlertDialog.Builder(getActivity())
		.setTitle("")
        .setMessage("WARNING!" +
        		"\nBy enabling this feature the branenor application will automatically send your business card when receiving a SMS containing the specified keyword" +
        		"\n\nThis could cost you money!" +
        		"\n\nAre your sure you want to enable this feature?")
        .setPositiveButton("Yes, enable", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				swEnable.setChecked(true);
				LocalOperations.setEnableSMSGateway(getActivity(), true);
				swEnableInternational.setVisibility(View.VISIBLE);
				flKeywordContainer.setVisibility(View.VISIBLE);
			}
        }).setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				swEnable.setChecked(false);
				LocalOperations.setEnableSMSGateway(getActivity(), false);
				swEnableInternational.setVisibility(View.GONE);
				flKeywordContainer.setVisibility(View.GONE);
			}
        })
        .setCancelable(false)
        .show();
	}
	/**
	 * Same pattern for international numbers: No unchecks the switch, the listener's off branch
	 * stores false, and this handler stores false again.
	 */
	public void showPopupWarningInternational()
	{
		new AlertDialog.Builder(getActivity())
		.setTitle("")
        .setMessage("WARNING!" +
        		"\nAllowing international numbers can be expensive for you!" +
        		"\n\nAre your sure you want to enable this feature?")
        .setPositiveButton("Yes, enable", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				swEnableInternational.setChecked(true);
				LocalOperations.setEnableInternationalNr(getActivity(), true);
			}
        }).setNegativeButton("No, cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				swEnableInternational.setChecked(false);
				LocalOperations.setEnableInternationalNr(getActivity(), false);
			}
        })
        .setCancelable(false)
        .show();
	}
}
