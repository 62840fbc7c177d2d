/*
 * Android screen for editing one business card from the application's shared card list; the card
 * is picked by an index passed in the launching intent. onResume reloads that card, fills the
 * country spinner from locally stored JSON (or requests the list from the server), and copies the
 * card into the input fields. Three section headers collapse and expand their containers, using a
 * Boolean tag on each container. Saving validates the phone numbers, then sends an address update
 * and/or a details update through BusinesscardCalls, each only when something changed. Results
 * arrive in recieveReturnData, keyed by the TAG constants, where two flags track which requests
 * are still pending.
 */
package com.branenor.controllers.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.PhoneValidator;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Country;
import com.branenor.domain.FlexAddress;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.iangclifton.android.floatlabel.FloatLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCardDetails extends Activity implements OnAsyncDone{
	
	public final static String CARD_POSITION = "position";
	/**
	 * Request tags passed to BusinesscardCalls and handed back to recieveReturnData; they only
	 * need to differ from each other.
	 */
	private static final int TAG_UPDATE_BC = 1567;
	private static final int TAG_UPDATE_ADR = 1568;
	private static final int TAG_GET_COUNTRIES = 1570;
	
	private BranenorApplication flexApp;
	private BusinessCard bc;
	private int index;
	/**
	 * Each container's view tag holds a Boolean, true meaning expanded, which openCloseLayout
	 * reads and flips.
	 */
	private ViewGroup cardDetails, companyDetails, personalDetails;
	/**
	 * Heights are read from the layout params before any section is collapsed, so reopening a
	 * section restores its declared height, including a wrap_content constant.
	 */
	private int startHeightCard, startHeightCompany, startHeightPersonal;
	private ImageView card, company, personal;
	private Spinner countrySpinner;
	private TextView lblSpinnerFailed;
	/**
	 * Set to true when the matching update request is sent and cleared by its success or failure
	 * callback; both false means nothing is pending, which gates the final toast, finish() and the
	 * progress indicator.
	 */
	private boolean adrUpdate = false;
	private boolean detailsUpdate = false;
	/**
	 * Set when either update of the current save fails, so the last reply does not report success.
	 */
	private boolean updateFailed = false;
	
	private EditText etDisplayName, etCompanyTitle, etCompany, etAdr1, etAdr2, etZipcode, etState,
			etCity, etEmail, etDirect, etMobile, etHomepage, etFewWords;
	private MenuItem itemActivate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the indeterminate progress
		// feature backs the setProgressBarIndeterminateVisibility calls made while updates are
		// pending.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_editcard_details);
		
		// The caller must put the card's position in the shared card list under CARD_POSITION;
		// onResume uses it to look the card up.
		index = getIntent().getExtras().getInt(CARD_POSITION);
		flexApp = (BranenorApplication)getApplication();
		flexApp.getTracker().trackScreenView("/menu/main/editcard/details", "EditCardDetails");
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("      ");
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.left_white);
		actionBar.setHomeButtonEnabled(true);
		
		// Each FloatLabel wraps an inner EditText with id edit_text, and that inner field is what
		// gets read and written.
		etDisplayName = (EditText)((FloatLabel)findViewById(R.id.et_bc_name)).findViewById(R.id.edit_text);
		etCompanyTitle = (EditText)((FloatLabel)findViewById(R.id.et_bc_title)).findViewById(R.id.edit_text);
		etCompany = (EditText)((FloatLabel)findViewById(R.id.et_bc_company)).findViewById(R.id.edit_text);
		etAdr1 = (EditText)((FloatLabel)findViewById(R.id.et_bc_address)).findViewById(R.id.edit_text);
		etAdr2 = (EditText)((FloatLabel)findViewById(R.id.et_bc_address2)).findViewById(R.id.edit_text);
		etZipcode = (EditText)((FloatLabel)findViewById(R.id.et_bc_zip)).findViewById(R.id.edit_text);
		etState = (EditText)((FloatLabel)findViewById(R.id.et_bc_state)).findViewById(R.id.edit_text);
		etCity = (EditText)((FloatLabel)findViewById(R.id.et_bc_city)).findViewById(R.id.edit_text);
		etEmail = (EditText)((FloatLabel)findViewById(R.id.et_bc_email)).findViewById(R.id.edit_text);
		etDirect = (EditText)((FloatLabel)findViewById(R.id.et_bc_direct)).findViewById(R.id.edit_text);
		etMobile = (EditText)((FloatLabel)findViewById(R.id.et_bc_mobile)).findViewById(R.id.edit_text);
		etHomepage = (EditText)((FloatLabel)findViewById(R.id.et_bc_homepage)).findViewById(R.id.edit_text);
		etFewWords = (EditText)((FloatLabel)findViewById(R.id.et_bc_few_words)).findViewById(R.id.edit_text);
		etFewWords.addTextChangedListener(maxFewWords);
		
		final RelativeLayout cardHeader = (RelativeLayout)findViewById(R.id.rl_carddetails);
		final RelativeLayout companyHeader = (RelativeLayout)findViewById(R.id.rl_companydetails);
		final RelativeLayout personalHeader = (RelativeLayout)findViewById(R.id.rl_personaldetails);
		cardDetails = (ViewGroup)findViewById(R.id.rl_editcard_carddetails);
		companyDetails = (ViewGroup)findViewById(R.id.rl_editcard_companydetails);
		personalDetails = (ViewGroup)findViewById(R.id.ll_editcard_personaldetails);
		// All three sections start marked open, so the two openCloseLayout calls below collapse
		// company and personal details and leave the card details open.
		cardDetails.setTag(true);
		companyDetails.setTag(true);
		personalDetails.setTag(true);
		
		startHeightCard = cardDetails.getLayoutParams().height;
		startHeightCompany = companyDetails.getLayoutParams().height;
		startHeightPersonal = personalDetails.getLayoutParams().height;
		card = (ImageView)findViewById(R.id.iv_openclose_icon1);
		company = (ImageView)findViewById(R.id.iv_openclose_icon2);
		personal = (ImageView)findViewById(R.id.iv_openclose_icon3);
		
		openCloseLayout(companyDetails, startHeightCompany, company);
		openCloseLayout(personalDetails, startHeightPersonal, personal);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		android.view.View.OnClickListener onClicker = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view is identified by comparing its toString() with each header's,
				// and the matching section is toggled.
				if (v.toString().equals(cardHeader.toString())) {
					openCloseLayout(cardDetails, startHeightCard, card);
				} else if (v.toString().equals(companyHeader.toString())) {
					openCloseLayout(companyDetails, startHeightCompany, company);
				} else if (v.toString().equals(personalHeader.toString())) {
					openCloseLayout(personalDetails, startHeightPersonal, personal);
				}
			}
		};
		cardHeader.setOnClickListener(onClicker);
		companyHeader.setOnClickListener(onClicker);
		personalHeader.setOnClickListener(onClicker);
		
		countrySpinner = (Spinner)findViewById(R.id.spinner1);
		lblSpinnerFailed = (TextView)findViewById(R.id.lbl_spinner_failed);
	}
	
	/**
	 * Caps the few-words text below 200 characters: once the length reaches 200 it is cut to the
	 * first 199, so pasting 250 characters leaves 199. The setText call fires this watcher again,
	 * but 199 is under the limit, so it stops there.
	 */
	private TextWatcher maxFewWords = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (etFewWords.getText().length() >= 200) {
				etFewWords.setText(etFewWords.getText().toString().subSequence(0, 199));
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * The window token comes from the focused view, so nothing happens when no view has focus.
	 */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_edit_card, menu);
		menu.findItem(R.id.menuitem_container).setVisible(false);
		menu.findItem(R.id.menuitem_save).setVisible(true);
		menu.findItem(R.id.menuitem_view).setVisible(false);
		itemActivate = menu.findItem(R.id.menuitem_activate);
		// The Activate item is hidden for the card that is already active; when bc is still null
		// the item stays visible.
		if (bc != null && bc.isActiveCard()) {
			itemActivate.setVisible(false);
		} else {
			itemActivate.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuitem_save:
			// Saving is attempted only with a network connection, and the keyboard is hidden
			// whether or not the save runs.
			if (flexApp.isNetworkConnected()) {
				saveNewData();
			} else {
				Toast.makeText(this, "No network connected", Toast.LENGTH_SHORT).show();
			}
			hideKeyboard();
			break;
		case R.id.menuitem_container:
			break;
		// Any other item, including the home icon set up in onCreate, closes the screen.
		default:
			EditCardDetails.this.finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds Country objects from the cached JSON and selects one. With an address, it is the
	 * country whose id matches the first address's country id; without addresses, it is "United
	 * States". Position stays 0 if nothing matches, and the last match wins if several do.
	 */
	private void getCountries(Spinner spn) {
		JSONArray jsonCountries = LocalOperations.getCountries(this);
		if (jsonCountries != null && jsonCountries.length() != 0) {
			int position = 0;
			List<Country> countries = new ArrayList<Country>();
			for (int i = 0; i < jsonCountries.length(); i++) {
				try {
					JSONObject jOb = jsonCountries.getJSONObject(i);
					Country temp = new Country();
					temp.setCountryWithJSON(jOb);
					countries.add(temp);
					// Entries that throw JSONException are logged and left out of the list.
					if (bc.getAddresses() != null && bc.getAddresses().size() > 0) {
						if (temp.getId() == bc.getAddresses().get(0).getCountryId()) {
							position = i;
						}
					} else {
						if (temp.getName().equals("United States")) {
							position = i;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ArrayAdapter<Country> dataAdapter = new ArrayAdapter<Country>(this,
					android.R.layout.simple_spinner_item, countries);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spn.setAdapter(dataAdapter);
			spn.setSelection(position);
		} else {
			// With no cached list, the spinner is disabled and the fallback label (holding the
			// card's stored country name) is shown. Then the list is fetched; the
			// TAG_GET_COUNTRIES callback stores it and calls this method again.
			countrySpinner.setEnabled(false);
			countrySpinner.setClickable(false);
			lblSpinnerFailed.setVisibility(View.VISIBLE);
			new BusinesscardCalls(this, this).getCountries(TAG_GET_COUNTRIES);
		}
	}
	
	@Override
	public void onResume() {
		// The card is looked up again on every resume, so changes made to the shared list while
		// this screen was away are shown. The spinner is filled before setAllDetails, which may
		// then disable it for non-personal cards.
		bc = flexApp.getBcs().get(index);
		getCountries(countrySpinner);
		setAllDetails(bc);
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	public void openCloseLayout(ViewGroup layout, int height, ImageView iv) {
		// A tag of true means open: the height is set to 0 and the down arrow shown. Otherwise the
		// saved height is restored and the up arrow shown. The cast requires each container to sit
		// inside a RelativeLayout.
		if ((boolean)layout.getTag()) {
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)layout.getLayoutParams();
			lp.height = 0;
			layout.setLayoutParams(lp);
			layout.setTag(false);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down));
		} else {
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)layout.getLayoutParams();
			lp.height = height;
			layout.setTag(true);
			layout.setLayoutParams(lp);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
		}
		// The keyboard is hidden on every toggle, in either direction.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
	}
	
	/**
	 * Only the first address is shown, and its country name goes into the fallback label shown
	 * when the spinner is disabled. Cards whose group name is not "Personal" become read-only;
	 * getGroupName must not return null.
	 */
	public void setAllDetails(BusinessCard bc) {
		etDisplayName.setText(bc.getBcTitle());
		etCompanyTitle.setText(bc.getTitleAtFirm());
		etCompany.setText(bc.getCompany());
		if (bc.getAddresses().size() > 0) {
			FlexAddress firstAdr = bc.getAddresses().get(0); // Only use first address if multiple addresses
			etAdr1.setText(firstAdr.getAdr1());
			etAdr2.setText(firstAdr.getAdr2());
			etZipcode.setText(firstAdr.getZip());
			etState.setText(firstAdr.getState());
			etCity.setText(firstAdr.getCity());
			lblSpinnerFailed.setText(firstAdr.getCountryName());
		}		
		etEmail.setText(bc.getEmail());
		etDirect.setText(bc.getDirect());
		etMobile.setText(bc.getMobile());
		etHomepage.setText(bc.getHomepage());
		etFewWords.setText(bc.getFewWords());
		if (!bc.getGroupName().equals("Personal")) {
			disableInputViews();
		}
	}
	
	/**
	 * Disables input views for non-personal cards.
	 */
	public void disableInputViews() {
		// The direct and mobile fields are not disabled here, so those two stay editable on
		// non-personal cards.
		findViewById(R.id.editcard_tv_limited_editing).setVisibility(View.VISIBLE);
		etDisplayName.setEnabled(false);
		etCompany.setEnabled(false);
		etCompanyTitle.setEnabled(false);
		etAdr1.setEnabled(false);
		etAdr2.setEnabled(false);
		etZipcode.setEnabled(false);
		etState.setEnabled(false);
		etCity.setEnabled(false);
		countrySpinner.setEnabled(false);
		etEmail.setEnabled(false);
		etHomepage.setEnabled(false);
		etFewWords.setEnabled(false);
		int backgroundColor = getResources().getColor(R.color.branenor_light_gray);
		((FloatLabel)findViewById(R.id.et_bc_name)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_title)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_company)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_address)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_address2)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_zip)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_state)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_city)).setBackgroundColor(backgroundColor);
		findViewById(R.id.rl_spinner).setBackgroundColor(backgroundColor);
		countrySpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		countrySpinner.setAlpha((float)0.5);
		((FloatLabel)findViewById(R.id.et_bc_email)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_homepage)).setBackgroundColor(backgroundColor);
		((FloatLabel)findViewById(R.id.et_bc_few_words)).setBackgroundColor(backgroundColor);
	}
	
	/**
	 * Non-empty phone fields go through PhoneValidator. A valid number's returned form replaces
	 * the field text, and an invalid one blocks the whole save. For example, both invalid gives a
	 * two-line toast naming direct first, then mobile.
	 */
	public void saveNewData() {
		String bcTitle = etDisplayName.getText().toString();
		boolean mobileValidated = true;
		boolean directValidated = true;
		
		// Check direct number
		if (etDirect.getText().toString().length() > 0) {
			HashMap<String, String> direct = PhoneValidator.checkPhoneNumber(etDirect.getText().toString(),
					EditCardDetails.this);
			if (Boolean.valueOf(direct.get(PhoneValidator.VALIDATED))) {
				etDirect.setText(direct.get(PhoneValidator.PHONE_NUMBER));
			} else {
				directValidated = false;
			}
		}
		
		// Check mobile number
		if (etMobile.getText().toString().length() > 0) {
			HashMap<String, String> mobile = PhoneValidator.checkPhoneNumber(etMobile.getText().toString(),
					this);
			if (Boolean.valueOf(mobile.get(PhoneValidator.VALIDATED))) {
				etMobile.setText(mobile.get(PhoneValidator.PHONE_NUMBER));
			} else {
				mobileValidated = false;
			}
		}
		
		// The address and details updates are independent: either, both or neither may be sent,
		// and they can be in flight together. If neither changed, nothing is sent and the screen
		// stays open.
		if (mobileValidated && directValidated) {
			// No input errors, send new data to server
			if (flexApp.isNetworkConnected()) {
				updateFailed = false;
				// Compare model BC to new inputs, send address to server if new address is entered
				FlexAddress flexAdr = new FlexAddress();
				flexAdr.setAdr1(etAdr1.getText().toString());
				flexAdr.setAdr2(etAdr2.getText().toString());
				flexAdr.setZip(etZipcode.getText().toString());
				flexAdr.setState(etState.getText().toString());
				flexAdr.setCity(etCity.getText().toString());
				// The country comes from the spinner only while it is enabled; otherwise it is
				// copied from the existing first address below.
				if (countrySpinner.isEnabled()) {
					flexAdr.setCountryName(((Country)countrySpinner.getSelectedItem()).getName());
				}
				// An address update is considered only when the card already has an address, so a
				// card without one never sends the edited address fields.
				if (bc.getAddresses().size() > 0) {
					FlexAddress orgFlexAdr = bc.getAddresses().get(0);
					if (!countrySpinner.isEnabled()) {
						flexAdr.setCountryId(orgFlexAdr.getCountryId());
						flexAdr.setCountryName(orgFlexAdr.getCountryName());
					}
					// The original id is copied so the update targets the existing address record.
					// The spinner's country id is set only after compareTo has run, so the
					// comparison sees the new country name but not the new id.
					if (orgFlexAdr.compareTo(flexAdr) != 0) {
						flexAdr.setId(orgFlexAdr.getId());
						if (countrySpinner.isEnabled()) {
							flexAdr.setCountryId(((Country)countrySpinner.getSelectedItem()).getId());
						}
						adrUpdate = true;
						new BusinesscardCalls(EditCardDetails.this, EditCardDetails.this).updateAdrOnCard(bc, flexAdr, TAG_UPDATE_ADR);
						setProgressBarIndeterminateVisibility(Boolean.TRUE);
					}
				}
				
				// Compare model BC to new inputs, send new card details to server
				BusinessCard newBusiCard = new BusinessCard();
				newBusiCard.setBcTitle(bcTitle);
				newBusiCard.setEmail(etEmail.getText().toString());
				newBusiCard.setDirect(etDirect.getText().toString());
				newBusiCard.setMobile(etMobile.getText().toString());
				newBusiCard.setHomepage(etHomepage.getText().toString());
				newBusiCard.setTitleAtFirm(etCompanyTitle.getText().toString());
				newBusiCard.setCompany(etCompany.getText().toString());
				newBusiCard.setFewWords(etFewWords.getText().toString());
				// A non-empty title is required for the details update; the address update above
				// may already have been sent even when this branch shows the toast.
				if (bcTitle.length() > 0) { // Ensure that business card has a title
					if (newBusiCard.compareTo(bc) != 0) {
						detailsUpdate = true;
						// The order here is what updateBusinessCard receives: title, email,
						// mobile, direct, homepage, title at firm, company, few words. Mobile
						// comes before direct, unlike the setter order above.
						String[] data = {newBusiCard.getBcTitle(), newBusiCard.getEmail(), newBusiCard.getMobile(),
								newBusiCard.getDirect(), newBusiCard.getHomepage(), newBusiCard.getTitleAtFirm(),
								newBusiCard.getCompany(), newBusiCard.getFewWords()};
						new BusinesscardCalls(EditCardDetails.this, EditCardDetails.this).updateBusinessCard(bc, data, TAG_UPDATE_BC);
						setProgressBarIndeterminateVisibility(Boolean.TRUE);
					}
				} else {
					Toast.makeText(this, "Your card must have a title", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
			}
		} else {
			String toastString = "";
			if (!directValidated) {
				toastString += "Direct number is invalid";
			}
			if (!mobileValidated) {
				if (toastString.length() > 0) {
					toastString += "\nMobile number is invalid";
				} else {
					toastString += "Mobile number is invalid";
				}
			}
			Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		if (resultCode == ConnectionStatus.SUCCESS) {
			// A successful country fetch stores the JSON locally, rebuilds the spinner from it and
			// re-enables the spinner on personal cards, hiding the fallback label.
			if (tag == TAG_GET_COUNTRIES) {
				if (objs.length > 0) {
					String jsonString = (String)objs[0];
					LocalOperations.writeCountries(this, jsonString);
					getCountries(countrySpinner);
					countrySpinner.setEnabled(bc.getGroupName().equals("Personal"));
					countrySpinner.setClickable(true);
					lblSpinnerFailed.setVisibility(View.GONE);
				}
			} else {
				if (tag == TAG_UPDATE_BC) {
					detailsUpdate = false;
					flexApp.getTracker().trackEvent("SaveEvent", "Saved_New_Card_Details");
				} else if (tag == TAG_UPDATE_ADR) {
					adrUpdate = false;
					flexApp.getTracker().trackEvent("SaveEvent", "Saved_New_Card_Address");
					// The returned address replaces the first address on bc, which is the same
					// object held in flexApp.getBcs(), so the write to the phone below saves it.
					if (objs.length > 0) {
						bc.getAddresses().set(0, (FlexAddress)objs[0]);
					}
				}
				LocalOperations.writeToPhone(this, "bcs", flexApp.getBcs());
				// When both updates were sent, the first reply sees the other flag still set and
				// does nothing more; the second success shows the toast and closes the screen, or
				// reports the failure of the first.
				if (!detailsUpdate && !adrUpdate) {
					if (updateFailed) {
						Toast.makeText(EditCardDetails.this, "Card details not saved, please try again later", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(EditCardDetails.this, "Card details saved", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		} else if (resultCode == ConnectionStatus.FAILURE) {
			// A failed update clears its flag and marks the save failed. The failure toast appears
			// only when no other update is still pending; a later success then shows it instead.
			if (tag == TAG_UPDATE_BC) {
				detailsUpdate = false;
				updateFailed = true;
			} else if (tag == TAG_UPDATE_ADR) {
				adrUpdate = false;
				updateFailed = true;
			}
			if (tag == TAG_GET_COUNTRIES) {
				countrySpinner.setEnabled(false);
				countrySpinner.setClickable(false);
				lblSpinnerFailed.setVisibility(View.VISIBLE);
			} else if (!adrUpdate && !detailsUpdate) {
				Toast.makeText(EditCardDetails.this, "Card details not saved, please try again later", Toast.LENGTH_LONG).show();
			}
		}
		// Runs after every callback, including the country fetch, and hides the progress indicator
		// once no update is pending.
		if (!adrUpdate && !detailsUpdate) {
			setProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
	}
	
}
