/*
 * Collects a recipient phone number or email address and shares the business card passed in the
 * intent, either through a BusinesscardCalls server call or, when offline, by texting a link built
 * on the device. onCreate wires the widgets and the send handler. The mode held in type comes from
 * the intent extra or the segmented group, or is forced to SMS when offline, and setInputType
 * keeps the entry field's keyboard and label in step with it. Online shares report back through
 * recieveReturnData, which for SMS texts the returned url itself and closes the screen once
 * multipleCount reaches zero. A '#' in the entry sends the input through sendToMultiple and hides
 * the optional fields, while location updates started in onResume and stopped in onStop supply the
 * coordinates sent with each online share.
 */
package com.branenor.controllers.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.PhoneValidator;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.domain.ShareType;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.imported.SegmentedGroup;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.BusinesscardCalls;
import com.iangclifton.android.floatlabel.FloatLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This uses layout : activity_send_bc.xml
 * 
 * <h1>Send BusinessCard Activity</h1>
 * 
 * This class will handle the user input for sharing a businesscard via email or
 * sms This works for all users: offline and online, anonymous and logged in
 * users
 * 
 * 
 * The input type will be set by the intent extra value: type
 * 
 * </br></br> <b>Single PhoneNumber / email:</b> The user enter a single phone
 * number or a single email
 * 
 * </br></br> <b>Multiple:</b> Is possible with an expert workaround: split the
 * input with the "#" note this will disable the extra fields
 * 
 * <p>
 * But how to:
 * - "email1#email2#email3 (...)"
 * - number1#number2#number3 (...)
 * </p>
 */
@SuppressLint("NewApi")
public class ShareCard extends Activity implements
		OnAsyncDone, RadioGroup.OnCheckedChangeListener {

	// input extras
	public static final String SHARE_TYPE = "type";

	// values for ShareType
	public static final String S_TYPE_SMS = "sms";
	/**
	 * Values carried in the SHARE_TYPE extra; the send handler compares type against these two
	 * exact strings.
	 */
	public static final String S_TYPE_EMAIL = "email";

	public static final int SAVE_CONTACT = 2;
	/**
	 * Request code for the contact picker; onActivityResult handles only this code.
	 */
	public static final int PICK_CONTACT = 1;
	public static final int WANT_TO_SAVE_POPUP = 3;

	/**
	 * Extra key for the Serializable BusinessCard read in onCreate; it is read only when
	 * SHARE_TYPE is present, so currentBusinessCard stays null otherwise.
	 */
	public static final String CARD_TO_SHARE = "com.branenor.card.to.be.shared";

	// ASYNC tasks

	private final static int TAG_SHARE_SMS = 33;
	/**
	 * Tags passed to shareCard and handed back in recieveReturnData, telling an SMS reply, which
	 * still has to be texted from the device, from an email reply.
	 */
	private final static int TAG_SHARE_EMAIL = 44;

	/**
	 * Its visibility doubles as the offline flag for txtWatch: while it is shown, the '#' check
	 * leaves the optional fields alone.
	 */
	private TextView tvNoConnectionView;

	private LinearLayout llOptionalInfoContainer;
	/**
	 * May be null, in which case the SMS text omits the sender's name.
	 */
	private FlexUser onlineUser;

	/**
	 * Current share mode, one of the S_TYPE values; setInputType writes it and the offline path
	 * forces it to SMS.
	 */
	private String type = "";
	private EditText etReceiversEntry;
	private EditText etReceiverName, etCompany, etNote;

	private ProgressBar pgbLoader;

	private BusinessCard currentBusinessCard;
	private ImageView pickContact;
	private ImageView btnCloseView;
	private Button btnSend;

	// GPS
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Last fix from locationListener; if it is still null at send time the send handler tries the
	 * provider's last known location, and 0,0 is sent when neither exists.
	 */
	private Location currentLocation;
	/**
	 * Rewritten by getBestProvider and may become null when no enabled provider fits, which
	 * onResume and the send handler check for.
	 */
	private String provider = LocationManager.GPS_PROVIDER;
	// multiple
	private int multipleCount = 0;
	/**
	 * Any '#' in the entry selects the multi path and also splits it into recipients;
	 * multipleCount then holds the number of server replies still awaited.
	 */
	private static final String multipleSeperator = "#";

	private BranenorApplication flexApp;

	/**
	 * Two-button switch between SMS and email, hidden offline because only SMS can go out then.
	 */
	private SegmentedGroup shareTypeSegment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since window features can't be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_bc);

		// Full width and content height over a transparent background, so the screen appears as a
		// panel over the caller.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// getting widgets

		btnSend = (Button) findViewById(R.id.btn_send_bc);
		btnCloseView = (ImageView) findViewById(R.id.btn_cancel_bc);

		// new float-label
		FloatLabel floatetphonenumber = (FloatLabel) findViewById(R.id.et_phonenumber);
		// The FloatLabel wraps an inner EditText with id edit_text, and that inner field holds the
		// recipients; the other FloatLabels below follow the same pattern.
		etReceiversEntry = (EditText) floatetphonenumber
				.findViewById(R.id.edit_text);

		etReceiversEntry.addTextChangedListener(txtWatch);
		// Enter on key down triggers the send handler; returning true consumes the key so no
		// newline reaches the field.
		etReceiversEntry.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean act = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					btnSend.performClick();
					act = true;
				}
				return act;
			}
		});

		// getting containers

		tvNoConnectionView = (TextView) findViewById(R.id.sendbc_tv_nocon);
		llOptionalInfoContainer = (LinearLayout) findViewById(R.id.sendbc_ll_optional_info);

		etReceiverName = (EditText) ((FloatLabel) findViewById(R.id.sendbc_et_note_name))
				.findViewById(R.id.edit_text);

		etCompany = (EditText) ((FloatLabel) findViewById(R.id.sendbc_et_company))
				.findViewById(R.id.edit_text);
		etNote = (EditText) ((FloatLabel) findViewById(R.id.sendbc_et_note))
				.findViewById(R.id.edit_text);

		// twCharCount keeps the note under the SMS length limit.
		etNote.addTextChangedListener(twCharCount);
		pgbLoader = (ProgressBar) findViewById(R.id.send_bc_pgb_loading);

		pickContact = (ImageView) findViewById(R.id.imgbtn_pick_contact);
		
		shareTypeSegment = (SegmentedGroup) findViewById(R.id.a_sendbc_segment);
		shareTypeSegment.setTintColor(Color.WHITE,getResources().getColor(R.color.branenor_blue));
		shareTypeSegment.setOnCheckedChangeListener(this);

		pickContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// The chosen contact comes back in onActivityResult under PICK_CONTACT.
				startActivityForResult(intent, PICK_CONTACT);

			}
		});

		flexApp = ((BranenorApplication) getApplicationContext());
		// Captured once here and used to word the SMS text.
		onlineUser = flexApp.getOnlineUser();

		// tracking card
		if (getIntent().hasExtra("com.branenor.FAST_WIDGET"))
			flexApp.getTracker().trackScreenView("/androidhome/fastsharewidget/share","Share Card");
		else
			flexApp.getTracker().trackScreenView("/menu/main/sharecard","Share Card"); 	
				
		// getting extras
		if (getIntent().hasExtra(SHARE_TYPE)) {
			// Without SHARE_TYPE, type stays empty here and setInputType below sets up the field
			// for email, unless the offline branch first forces SMS.
			type = getIntent().getExtras().getString(SHARE_TYPE);
			currentBusinessCard = (BusinessCard) getIntent()
					.getExtras().getSerializable(CARD_TO_SHARE);
			if(type.equals(S_TYPE_SMS))
				((RadioButton)findViewById(R.id.a_sendbc_segment_sms)).setChecked(true);
			else
				((RadioButton)findViewById(R.id.a_sendbc_segment_email)).setChecked(true);
		}

		// get connection
		if (flexApp.isNetworkConnected()) {
			tvNoConnectionView.setVisibility(View.GONE);
			llOptionalInfoContainer.setVisibility(View.VISIBLE);
			shareTypeSegment.setVisibility(View.VISIBLE);
		} else {
			// Offline, only a plain SMS with a link can go out, so the optional fields and the
			// mode switch are hidden and type is forced to SMS.
			tvNoConnectionView.setVisibility(View.VISIBLE);
			llOptionalInfoContainer.setVisibility(View.GONE);
			shareTypeSegment.setVisibility(View.GONE);
			type = S_TYPE_SMS;
		}

		// set input type
		setInputType(type);

		// SEND BUTTON //

		btnSend.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Stays true for email; only the single-SMS path below overwrites it with the
				// phone check result.
				Boolean valid = Boolean.valueOf(true);
				// Reset so a count left from an earlier multi send can't hold off closing after a
				// single share.
				multipleCount = 0;
				String contactInfo = etReceiversEntry.getText().toString();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etReceiversEntry.getWindowToken(), 0);
				// check best lat long
				double latitude = 0;
				double longtitude = 0;
				// Falls back to the last known fix when no update has arrived yet; with no
				// provider or no fix the share carries 0,0.
				if (currentLocation == null && provider != null) {
					currentLocation = locationManager.getLastKnownLocation(provider);
				}
				if (currentLocation != null) {
					latitude = currentLocation.getLatitude();
					longtitude = currentLocation.getLongitude();
				}
				// MULTIPLE CARDS
				// ///////////////////////////////////////////////////////////////////

				if (contactInfo.contains(multipleSeperator)) {
					// sendToMultiple validates each entry itself; the loader replaces the button
					// until the replies arrive or validation fails.
					pgbLoader.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.INVISIBLE);
					sendToMultiple(type, contactInfo);

				}

				else {

					// SINGLE CARD

					// ///////////////////////////////////////////////////////////////////

					if (type.equals(S_TYPE_SMS)) {
						// PhoneValidator returns a map with VALIDATED as a string parsed by
						// Boolean.valueOf and, on success, the normalised number under
						// PHONE_NUMBER, which replaces the typed text.
						HashMap<String, String> validation = PhoneValidator.checkPhoneNumber(contactInfo,ShareCard.this);
						valid  = Boolean.valueOf(validation.get(PhoneValidator.VALIDATED));
						if (valid) {
							etReceiversEntry.setText(validation.get(PhoneValidator.PHONE_NUMBER));
							contactInfo = validation.get(PhoneValidator.PHONE_NUMBER);
						}
					}
					
					// check connection
					if (flexApp.isNetworkConnected()) // online
					{
						if (type.equals(S_TYPE_SMS)) {
							// Empty or invalid input only shows a toast and leaves the form open
							// for correction.
							if (contactInfo.length() > 0 && valid) {
								pgbLoader.setVisibility(View.VISIBLE);
								btnSend.setVisibility(View.INVISIBLE);
								// The reply arrives later in recieveReturnData with TAG_SHARE_SMS,
								// and the loader stays up until then.
								BusinesscardCalls bizcalls = new BusinesscardCalls(getBaseContext(), ShareCard.this);
								bizcalls.shareCard(currentBusinessCard,
										ShareType.TYPE_SMS,
										contactInfo,
										etReceiverName.getText().toString(),
										etCompany.getText().toString(),
										etNote.getText().toString(),
										latitude,longtitude, TAG_SHARE_SMS);
								
							} else {
								Toast.makeText(ShareCard.this, "Please enter a valid number", Toast.LENGTH_SHORT)
								.show();
							}
						} else if (type.equals(S_TYPE_EMAIL)) {
							// isValidEmail already rejects empty input, so no separate length
							// check is needed here.
							if (isValidEmail(contactInfo)) {
								pgbLoader.setVisibility(View.VISIBLE);
								btnSend.setVisibility(View.INVISIBLE);
								BusinesscardCalls bizcalls = new BusinesscardCalls(getBaseContext(), ShareCard.this);
								bizcalls.shareCard(currentBusinessCard,
										ShareType.TYPE_EMAIL,
										contactInfo,
										etReceiverName.getText().toString(),
										etCompany.getText().toString(),
										etNote.getText().toString(),
										latitude,longtitude, TAG_SHARE_EMAIL);
								
							} else {
								Toast.makeText(ShareCard.this, "Please enter a valid email", Toast.LENGTH_SHORT)
										.show();
							}
						}

					} else // offline
					{
						// Offline SMS needs a card because the link is built from its tag ID and
						// card UID; the text is sent directly and the screen closes without a
						// server round trip.
						if (type.equals(S_TYPE_SMS) && currentBusinessCard != null && valid.booleanValue()) {
							if (contactInfo.length() > 0) {

								String msg = createOfflineUrl();

								sendSMS(contactInfo, msg);
								pgbLoader.setVisibility(View.INVISIBLE);
								btnSend.setVisibility(View.VISIBLE);
								Toast.makeText(flexApp,
										"SMS with business card sent",
										Toast.LENGTH_SHORT).show();
								setResult(Activity.RESULT_CANCELED);
								finish();
							} else {
								Toast.makeText(ShareCard.this, "Please enter a valid number",
										Toast.LENGTH_SHORT).show();
							}

						} else if (type.equals(S_TYPE_EMAIL) && currentBusinessCard != null) {
							// Email can't go out offline, so instead of sending the form switches
							// itself to SMS and clears the entry.
							llOptionalInfoContainer.setVisibility(View.GONE);
							tvNoConnectionView.setVisibility(View.VISIBLE);
							type = S_TYPE_SMS;
							etReceiversEntry.setText("");
							setInputType(type);
						} else
							Toast.makeText(ShareCard.this,
									"Couldn't send, please try again later",
									Toast.LENGTH_LONG).show();

					}
				}
			}
		});

		btnCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flexApp.getTracker().trackEvent("ClickEvent","Dismissed_Sharing"); 
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered only in onResume and onProviderEnabled and removed in onStop.
		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,Bundle extras) {			}
			@Override
			public void onProviderEnabled(String provider) {
				// A newly enabled provider may beat the current one, so the choice is recomputed
				// and updates are requested from the result.
				getBestProvider();
				locationManager.requestLocationUpdates(ShareCard.this.provider, 1000, 0, locationListener);
			}
			@Override
			public void onProviderDisabled(String provider) {
				// Only the provider choice is recomputed here; no new updates are requested.
				getBestProvider();
			}
			@Override
			public void onLocationChanged(Location location) {
				// Overwritten on every update and read at send time.
				currentLocation = location; 
				
			}
		};

	}

	/**
	 * Builds the offline SMS body: a greeting, with the user's full name when logged in, then a
	 * url whose path ends in the card's tag ID and card UID, e.g. tag T1 and UID U9 give a path
	 * ending /T1/U9. The wording matches the online text built in recieveReturnData.
	 */
	private String createOfflineUrl() {
		String msg;
		String url = "https://branenor.com/businesscard/getcard/"
				+ currentBusinessCard.getTagID() + "/"
				+ currentBusinessCard.getCardUID();
		if (onlineUser == null) {

			msg = "Hi! Click on the link to see my business card: \n"
					+ url;
		} else {
			msg = "Hi! Click on the link to see "
					+ onlineUser.getFirstname() + " "
					+ onlineUser.getLastname()
					+ "'s business card: \n" + url;
		}
		return msg;
	}

	/**
	 * @param target
	 * @return true if valid
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS
				.matcher(target).matches();
	}

	/**
	 * Splits the entry on '#' and validates every part before sending any. Online, each recipient
	 * gets its own shareCard call, and recieveReturnData counts down the replies; offline, each
	 * number is texted directly.
	 */
	private void sendToMultiple(String sendType, String incContacts) {

		// get current location
		double latitude = 0;
		double longtitude = 0;
		// Uses whatever fix the send handler already filled in, possibly from the last known
		// location.
		if (currentLocation != null) {
			latitude = currentLocation.getLatitude();
			longtitude = currentLocation.getLongitude();
		}

		String cleanedString;
		// Only one leading '#' is dropped, and split discards trailing empty strings, so "#a#b#"
		// yields [a, b]; an inner "##" still leaves an empty entry, which fails the email check.
		if (incContacts.startsWith(multipleSeperator))
			cleanedString = incContacts.substring(1);
		else
			cleanedString = incContacts;

		String contacts[] = cleanedString.split(multipleSeperator);

		int count = 1;
		Boolean valid = Boolean.valueOf(true);
		// check if all input is valid
		if (sendType.equals(S_TYPE_EMAIL)) {

			for (String contact : contacts) {
				if (!isValidEmail(contact)) {
					valid = Boolean.valueOf(false);
					Toast.makeText(ShareCard.this,
							"Email on postion (" + count
									+ ") is invalid, please correct this",
							Toast.LENGTH_LONG).show();
					break;
				}
				count++;
			}

		} else if (sendType.equals(S_TYPE_SMS)) {
			for (int i = 0; i < contacts.length; i++) {
				HashMap<String, String> validation = PhoneValidator.checkPhoneNumber(contacts[i], ShareCard.this);
				if (!Boolean.valueOf(validation.get(PhoneValidator.VALIDATED))) {
					valid = Boolean.valueOf(false);
					Toast.makeText(ShareCard.this,
							"The phone number on position ("
									+ count + ") is invalid, please correct this",
							Toast.LENGTH_LONG).show();
					break;
				}
				else{
					// Valid numbers are replaced in place by their normalised form, so the sends
					// below use it.
					contacts[i] = validation.get(PhoneValidator.PHONE_NUMBER);
				}
				count++;
			}

		}

		// valid, share
		
		if (valid) {

			// One server reply is expected per recipient; recieveReturnData closes the screen when
			// this count reaches zero.
			multipleCount = contacts.length;

			Boolean offlineMode = false;
			for (String con : contacts) {
				if (type.equals(S_TYPE_SMS)) {
					if (!flexApp.isNetworkConnected()) {
						// The connection is checked again for each recipient, and offline numbers
						// get the link text straight away.
						offlineMode = true;
						sendSMS(con, createOfflineUrl());
					} else {
						// send with the at this moment, selected location
						BusinesscardCalls bizcalls = new BusinesscardCalls(getBaseContext(), ShareCard.this);
						bizcalls.shareCard(currentBusinessCard,
								ShareType.TYPE_SMS,
								con,
								etReceiverName.getText().toString(),
								etCompany.getText().toString(),
								etNote.getText().toString(), latitude,
								longtitude, TAG_SHARE_SMS);
					}
				} else if (type.equals(S_TYPE_EMAIL)) {

					// Email needs a connection; the loop stops at the first recipient that finds
					// none, restoring the button.
					if (!flexApp.isNetworkConnected())
					{
						pgbLoader.setVisibility(View.INVISIBLE);
						btnSend.setVisibility(View.VISIBLE);
					Toast.makeText(ShareCard.this,"Couldn't sent email, please check your connection", Toast.LENGTH_SHORT).show();
						break;
					}
					else{
					BusinesscardCalls bizcalls = new BusinesscardCalls(getBaseContext(), ShareCard.this);
					bizcalls.shareCard(currentBusinessCard,
							ShareType.TYPE_EMAIL,
							con,
							etReceiverName.getText().toString(),
							etCompany.getText().toString(),
							etNote.getText().toString(), latitude,
							longtitude, TAG_SHARE_EMAIL);
					}
				}
			}
			// if user was offline to send sms
			if (offlineMode) {
				// Offline texts expect no server reply, so the screen closes here.
				pgbLoader.setVisibility(View.INVISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				Toast.makeText(ShareCard.this, "Business card sent",
						Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			

		} else {

			// Invalid input restores the button that the send handler hid, so the user can correct
			// the entry.
			btnSend.setVisibility(View.VISIBLE);
			pgbLoader.setVisibility(View.INVISIBLE);

		}

	}

	/**
	 * this will make sure the location lisener dosen't consume battery when its
	 * not used
	 **/
	@Override
	protected void onStop() {
		// Stops updates while the screen isn't visible; onResume registers them again.
		locationManager.removeUpdates(locationListener);
		super.onStop();
	}

	/*
	 * request location updates if paused
	 */
	@Override
	protected void onResume() {
		// Re-picks the provider on every resume, since location settings may have changed while
		// the screen was away.
		getBestProvider();
		// With location services off there is no provider to listen to.
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 1000, 0,
					locationListener);
		super.onResume();
	}

	// Picks GPS when it is enabled, otherwise the best enabled provider

	private void getBestProvider() {
		Boolean gpsAvalible = false;
		if (locationManager != null)

			gpsAvalible = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsAvalible)
		{
			// Asks for fine accuracy without altitude or bearing, with cost allowed;
			// getBestProvider with enabledOnly true considers only enabled providers and returns
			// null when none fits.
			Criteria crta = new Criteria();
			crta.setAccuracy(Criteria.ACCURACY_FINE);
			crta.setAltitudeRequired(false);
			crta.setBearingRequired(false);
			crta.setCostAllowed(true);
			provider = locationManager.getBestProvider(crta, true);
			
		} else {
			provider = LocationManager.GPS_PROVIDER;
		}
	}

	/**
	 * The textwatcher will check if the user has entered a '#', this is a
	 * workaround for sharing multiple businesscards but its fairly straight
	 * forward, so we disable the other values.
	 **/
	private TextWatcher txtWatch = new TextWatcher() {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Runs on every edit, so the fields are enabled again as soon as the last '#' is removed.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// connected?
			if (tvNoConnectionView.getVisibility() != TextView.VISIBLE) {
				// Only while online: offline the optional fields are already hidden and must stay
				// that way.
				if (s.toString().contains(multipleSeperator)) {
					etReceiverName.setEnabled(false);
					etCompany.setEnabled(false);
					etNote.setEnabled(false);
						llOptionalInfoContainer.setVisibility(View.GONE);

				} else {
					etCompany.setEnabled(true);
					etReceiverName.setEnabled(true);
					etNote.setEnabled(true);
					llOptionalInfoContainer.setVisibility(View.VISIBLE);

				}
			}
		}
	};

	/**
	 * Sets type and switches the recipient field's keyboard, hint and floating label while keeping
	 * its text; focusing the field and asking for a visible soft input opens the keyboard in the
	 * new mode.
	 */
	private void setInputType(String inctype) {
		type = inctype;
		
		if (inctype.equals(S_TYPE_SMS)) {
			etReceiversEntry.setInputType(InputType.TYPE_CLASS_PHONE);
			etReceiversEntry.setHint("Phone number");
			FloatLabel floatetphonenumber = ((FloatLabel) findViewById(R.id.et_phonenumber));
			TextView floatlabel = (TextView) floatetphonenumber
					.findViewById(R.id.float_label);
			floatlabel.setText("Phone number");
		} else {
			etReceiversEntry.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			etReceiversEntry.setHint("Email");

			FloatLabel floatetemail = ((FloatLabel) findViewById(R.id.et_phonenumber));
			TextView floatlabel = (TextView) floatetemail
					.findViewById(R.id.float_label);
			floatlabel.setText("Enter email");
		}
		etReceiversEntry.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	/**
	 * Retrieve the selected contact details
	 **/
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Selection on the Data table for this contact's phone rows, with the contact id bound to
		// '?'; getEmail below does the same for email rows.
		final String getPhone = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				+ "=?"
				+ " AND "
				+ ContactsContract.CommonDataKinds.Phone.MIMETYPE
				+ "="
				+ "'"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'";

		final String getEmail = ContactsContract.CommonDataKinds.Email.CONTACT_ID
				+ "=?"
				+ " AND "
				+ ContactsContract.CommonDataKinds.Email.MIMETYPE
				+ "="
				+ "'"
				+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
				+ "'";

		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {

				// data is read only after RESULT_OK, and its URI points at the chosen contact.
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null,
						null, null);

				if (c.moveToFirst()) {
					String id = c
							.getString(c
									.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					// HAS_PHONE_NUMBER comes back as "1" or "0"; in email mode the lookup runs
					// whatever it says.
					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// Phone numbers are looked up only for a contact that has one; e-mails always.
					if (hasPhone.equalsIgnoreCase("1") || type.equals(S_TYPE_EMAIL)) {

						Cursor phones = null;

						// Phone numebers
						if (type.equals(S_TYPE_SMS))
							phones = getContentResolver()
									.query(ContactsContract.Data.CONTENT_URI,
											new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
											getPhone,
											new String[] { String.valueOf(id) },
											null);
						// Emails
						else if (type.equals(S_TYPE_EMAIL)) {
							phones = getContentResolver()
									.query(ContactsContract.Data.CONTENT_URI,
											new String[] { ContactsContract.CommonDataKinds.Email.DATA },
											getEmail,
											new String[] { String.valueOf(id) },
											null);

						}

						// Both projections name the data1 column (Phone.NUMBER and Email.DATA), so
						// the reads below fetch it as "data1".
						phones.moveToFirst();

						// multiple
						if (phones.getCount() > 1) {

							// With several numbers or addresses, all are collected into a popup
							// anchored under the entry field, and the one tapped replaces the
							// entry text.
							final List<String> values = new ArrayList<String>();
							do {

								String data_id = phones.getString(phones
										.getColumnIndex("data1"));
								values.add(data_id);

							} while (phones.moveToNext());

							// Use an inbuild window for selecting information

							final ListPopupWindow lpw = new ListPopupWindow(
									this);

							ArrayAdapter<String> adp = new ArrayAdapter<String>(
									this, R.layout.view_window_list, values);
							lpw.setAdapter(adp);
							lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									etReceiversEntry.setText(values
											.get(position));
									lpw.dismiss();
								}
							});
							lpw.setAnchorView(etReceiversEntry);

							lpw.show();
						}

						// single
						else if (phones.getCount() == 1) {

							// Exactly one value is copied straight into the field without a popup.
							String dataContainer = phones.getString(phones
									.getColumnIndex("data1"));
							etReceiversEntry.setText(dataContainer);
						}
						// no info
						else if (type.equals(S_TYPE_SMS))
							Toast.makeText(ShareCard.this,
									"Contact didn't contain a phone number.",
									Toast.LENGTH_SHORT).show();
						// no info
						else
							Toast.makeText(ShareCard.this,
									"Contact didn't contain an email.",
									Toast.LENGTH_SHORT).show();

						// Closed on every path through this block, and c is closed after it.
						phones.close();
					}

					c.close();
				}
			}
			break;
		}
	}

	/* SEND SMS */

	/**
	 * Sends the sms directly, without opening other activities
	 **/
	private void sendSMS(String phoneNumber, String message) {
		SmsManager sms = SmsManager
				.getDefault();
		// No sent or delivery intents are passed, so the outcome of the send is not reported back
		// here.
		sms.sendTextMessage(phoneNumber, null, message, null, null);
	}

	/**
	 * The async tasks
	 * 
	 **/

	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode,
			Object... objs) {

		// A success closes the screen once no replies of a multiple send are outstanding.
		if (resultCode == ConnectionStatus.SUCCESS) {
			// single shares do not have multiple count
			if (multipleCount > 0)
				multipleCount--;

			// SMS
			if (tag == TAG_SHARE_SMS) {
				// On success the reply carries the card url in objs[0] and the recipient number in
				// objs[1], and the SMS itself is sent from the device.
				String url = (String) objs[0];
				String number = (String) objs[1];

				String msg;

				if (onlineUser == null) {

					msg = "Hi! Click on the link to see my business card: \n"
								+ url;
				} else {
					msg = "Hi! Click on the link to see "
							+ onlineUser.getFirstname()
							+ " "
							+ onlineUser.getLastname()
							+ "'s business card: \n" + url;
				}

				sendSMS(number, msg);
				
			} else if (tag == TAG_SHARE_EMAIL) // EMAIL
			{
				flexApp.getTracker().trackEvent("Sharing","Shared_With_Email");
			}

			// Single shares leave multipleCount at 0; in a multi send to 3, successes take it 3,
			// 2, 1, 0, and only the third closes with RESULT_OK.
			if (multipleCount == 0) {
				pgbLoader.setVisibility(View.INVISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				Toast.makeText(ShareCard.this, "Business card sent",
						Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else {
			// show the send button again
			pgbLoader.setVisibility(View.INVISIBLE);
			// Any failure shows the button again even while other replies of a multi send are
			// pending, and leaves the count as it is.
			btnSend.setVisibility(View.VISIBLE);
			Toast.makeText(ShareCard.this, "Couldn't send card",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each segment sets the mode through setInputType, and the entry text is kept.
		switch(checkedId)
		{
		case R.id.a_sendbc_segment_sms:
			setInputType(S_TYPE_SMS);
			break;
		case R.id.a_sendbc_segment_email:
			setInputType(S_TYPE_EMAIL);
			break;
		}
		
	}
	/**
	 * This textwatcher will limit the input char length of the edittext to 160
	 * chars, to make it compatible with smss
	 */
	private TextWatcher twCharCount = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// At 160 or more characters the note is cut to its first 159, so pasting 200 keeps
			// 159; the setText call fires this watcher again, but the length is then below the
			// limit, so it stops there.
			if (etNote.getText().length() >= 160) {
				etNote.setText(etNote.getText().toString().subSequence(0, 159));
				etNote.setSelection(etNote.getText().toString().length() - 1);
			}
		}
	};

}
