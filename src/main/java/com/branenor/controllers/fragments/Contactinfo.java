/*
 * Shows one contact taken from the fragment arguments, lets the user edit, call, text, email,
 * search or delete it, and lists its notes. Network work goes through ContactCalls, which reports
 * back through recieveReturnData with one of the TAG_ constants so a single callback can tell a
 * notes load, a save and a delete apart. Editing any field reveals the save menu item, and
 * saveContact checks network, changes, required fields and the phone number before sending an
 * update. Notes are rebuilt as code-made views on every onResume, and tapping one, or the add
 * icon, opens PopupAddNote.
 */
package com.branenor.controllers.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.Functions;
import com.branenor.div.PhoneValidator;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Contact;
import com.branenor.domain.Note;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.ContactCalls;
import com.branenor.popups.PopupAddNote;
import com.iangclifton.android.floatlabel.FloatLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implementing OnAsyncDone lets each ContactCalls request here pass this fragment as its listener,
 * so every network result arrives in recieveReturnData.
 */
public class Contactinfo extends Fragment  implements OnAsyncDone{
	
	/**
	 * Assigned in onCreateOptionsMenu and kept hidden and disabled until a field changes; a
	 * successful save hides it again.
	 */
	private MenuItem saveItem;
	private LinearLayout contactNotes;
	
	/**
	 * These are the inner EditTexts of FloatLabel wrappers, found by the shared id edit_text
	 * inside each wrapper, and they are assigned only when the arguments hold SELECTED_CONTACT.
	 */
	private EditText etName,etCompany,etPhone,etEmail;
	private ImageView btnCall,btnSms,btnEmail,btnSearchCompany,btnDeleteContact;
	private ImageView ivAddNote;
	
	private BranenorApplication flexApp;
	
	/**
	 * Argument key under which the caller must put a serializable Contact; onCreateView reads it
	 * through getArguments, so the fragment needs an arguments bundle.
	 */
	public static final String SELECTED_CONTACT="contact.selected.in.contacts";
	
	/**
	 * Each request passes one of these tags, and recieveReturnData branches on it to choose the
	 * success or failure handling.
	 */
	private static final int TAG_GET_NOTES=431;
	private static final int TAG_SAVE_CONTACT=432;
	private static final int TAG_DELETE_CONTACT=433;
	
	/**
	 * Deserialized from the arguments, then overwritten in place from the server JSON after a
	 * successful save, so later change checks compare against the saved values.
	 */
	private Contact selectedCon;
	private ProgressBar pgbLoader;
	
	/*
	 * TextWatcher for EditText's in GUI
	 * Changing text on an edittext shows and enables the save item
	 */
	private TextWatcher textChangeListener= new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on any edit, even one that restores the original text; saveContact re-checks
			// whether anything actually differs before sending.
			saveItem.setVisible(true);
			saveItem.setEnabled(true);
		}		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/*
	 * Listener to delete a contact
	 */
	 private OnClickListener lstnDeleteContact=new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				deleteContactPopUp();
			}
		};
	/*
	 * Listener to add a note to a contact
	 */
	private OnClickListener lstnAddNote=new OnClickListener() {
		@Override
		public void onClick(View v) {
			flexApp.getTracker().trackEvent("ClickEvent", "Add_Note_To_Contact_Selected"); 
			Intent addNoteIntent=new Intent(getActivity(),PopupAddNote.class);
			// The popup gets the whole contact. When it closes, this fragment's onResume runs
			// again and reloads the notes, so a new note appears without extra wiring.
			addNoteIntent.putExtra("contact.to.add.note.to", selectedCon);			
			startActivity(addNoteIntent);
		}
	};
	/*
	 * Listener to edit a note on a contact
	 */
	private OnClickListener lstnEditNote=new OnClickListener() {
		@Override
		public void onClick(View v) {
			flexApp.getTracker().trackEvent("ClickEvent", "Edit_Note_To_Contact_Selected"); 
			Intent editNoteIntent=new Intent(getActivity(),PopupAddNote.class);
			editNoteIntent.putExtra("contact.to.add.note.to", selectedCon);
			// The clicked view is a note container whose tag recieveReturnData set to the note id,
			// and whose text child was tagged "text" so findViewWithTag can find it here.
			editNoteIntent.putExtra("edit.existing.note.id", (Integer)v.getTag());
			editNoteIntent.putExtra("edit.existing.note.text", ((TextView)v.findViewWithTag("text")).getText().toString());			
			startActivity(editNoteIntent);
		}
	};
	/*
	 * Listener to open browser and search for a company
	 */
	private OnClickListener lstnSearch=new OnClickListener() {			
		@Override
		public void onClick(View v) {
			// An empty company does nothing. Otherwise Uri.encode escapes the query, so "Acme Inc"
			// is sent as "Acme%20Inc".
			if(etCompany.getText().toString().length()>0){
				flexApp.getTracker().trackEvent("ClickEvent", "Contact_Lookup_Company_Cction"); 
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q="+Uri.encode(etCompany.getText().toString())));
				startActivity(browserIntent);
			}
		}
	};
	/*
	 * Listener to open sms client dialog
	 */
	private OnClickListener lstnSms=new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(etPhone.getText().toString().length()>0){
				flexApp.getTracker().trackEvent("ClickEvent", "Contact_SendSMS_Action"); 
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// The sms: URI uses the raw field text, not the validated number, so unsaved edits
				// are used too.
				sendIntent.setData(Uri.parse("sms:"+etPhone.getText().toString()));
				startActivity(sendIntent);
			}
		}
	};
	/*
	 * Listener to open call client dialog
	 */
	private OnClickListener lstnCall=new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(etPhone.getText().toString().length()>0){
				flexApp.getTracker().trackEvent("ClickEvent", "Contact_MakeCall_Action");				
				// ACTION_CALL places the call directly instead of only opening the dialer, which
				// on Android needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+etPhone.getText().toString()));
				startActivity(intent);
			}
		}
	};
	/*
	 * Listener to open mail-client
	 */
	private OnClickListener lstnEmail=new OnClickListener() {		
		@Override
		public void onClick(View v) {
			if(etEmail.getText().toString().length()>0){
				flexApp.getTracker().trackEvent("ClickEvent", "Contact_SendEmail_Action");				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{etEmail.getText().toString()});
				// The chooser lets the user pick a mail app; its title is left empty.
				startActivity(Intent.createChooser(intent, ""));
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the fragment never gets onCreateOptionsMenu, and saveItem would stay
		// null for the text watcher.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The application object supplies the tracker and the network check used throughout the
		// fragment.
		flexApp=(BranenorApplication)getActivity().getApplicationContext();
		flexApp.getTracker().trackScreenView("/menu/contacts/contactinto", "Contant Info");		
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contact_info, menu);
		
		saveItem=menu.findItem(R.id.coninfo_menu_edit);
		// The save item starts disabled and hidden, and only the text watcher turns it back on.
		saveItem.setEnabled(false);
		saveItem.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.coninfo_menu_edit:			
				saveContact();
				break;			
			default:
				break;
		}		
		// Returns true for every item, including ones not handled by the switch.
		return true;
	}
	
	/*
	 * Save the contact
	 */
	public void saveContact(){
		//Close keyboard
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only if some view has focus, because there is no window token
		// without one.
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		if(flexApp.isNetworkConnected()){
			// Nothing is sent when selectedCon.toString() equals the concatenated field text from
			// getValuesInGUI, so the two strings must use the same field order and format for an
			// unchanged form to be recognized.
			if(!selectedCon.toString().equals(getValuesInGUI())){
				// The check shows its own toast when it fails, so this branch just stops.
				if(zeroLengthOnContactDataCheck(selectedCon)){
					/*
					 * If user is saving contact, check the phonenumber for validation
					 */
					Boolean valid=true;
					String strNumber=etPhone.getText().toString();
					if(strNumber.length()>0){
						// The validator returns a map holding a validity flag as text and a
						// normalized number. Boolean.valueOf gives false for anything but "true",
						// including a missing value. An empty phone field skips validation and is
						// sent as an empty string.
						HashMap<String, String> result=PhoneValidator.checkPhoneNumber(strNumber,getActivity());
						valid=Boolean.valueOf(result.get(PhoneValidator.VALIDATED));
						strNumber=result.get(PhoneValidator.PHONE_NUMBER);
					}
					/*
					 * If phonenumber is valid, do the call,
					 * else toast the user with information
					 */
					if(valid){
						// Setting the formatted text fires the watcher and shows the save item
						// again; the TAG_SAVE_CONTACT success branch hides it once the server
						// answers. The request itself sends the unformatted strNumber.
						etPhone.setText(PhoneNumberUtils.formatNumber(strNumber));
						
						String name=etName.getText().toString();
						String company=etCompany.getText().toString();
						String email=etEmail.getText().toString();
						
						// The activity's title-bar spinner is cleared at the end of
						// recieveReturnData, whatever the result.
						getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
						new ContactCalls(getActivity(), this).updateContact(
								selectedCon.getId(),name,company,email,strNumber,TAG_SAVE_CONTACT);
					}else {
						Toast.makeText(getActivity(), "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}else {
			Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/*
	 * Check that no field that has data in the passed contact is empty in the GUI
	 */
	public boolean zeroLengthOnContactDataCheck(Contact conToCheck){
		// Only fields that already hold data in the contact are required. For example, if the
		// contact has a name and an email and the user clears both, the toast reads "Name is
		// required", a newline, then "Email is required", and the method returns false. A field
		// that was empty on the contact may stay empty.
		String toastInformation="";
		if(conToCheck.getName().length()>0){
			if(etName.getText().toString().length()==0){
				toastInformation+="Name is required";
			}
		}
		if(conToCheck.getCompany().length()>0){
			if(etCompany.getText().toString().length()==0){
				toastInformation+=(toastInformation.length()>0?"\n":"")+"Company is required";
			}
		}
		if(conToCheck.getEmail().length()>0){
			if(etEmail.getText().toString().length()==0){
				toastInformation+=(toastInformation.length()>0?"\n":"")+"Email is required";
			}
		}
		if(conToCheck.getPhone().length()>0){
			if(etPhone.getText().toString().length()==0){
				toastInformation+=(toastInformation.length()>0?"\n":"")+"Phone is required";
			}
		}
		/*
		 * If there is anything in the string, toast and return to the user
		 */
		if(toastInformation.length()>0){
			Toast.makeText(getActivity(), toastInformation, Toast.LENGTH_LONG).show();
			return false;
		}else {
			return true;
		}
		
	}
	/*
	 * 
	 * Get the data that is in the GUI
	 */
	public String getValuesInGUI(){
		String name=etName.getText().toString();
		String company=etCompany.getText().toString();
		String phone=etPhone.getText().toString();
		String email=etEmail.getText().toString();
		
		// Joined in the order name, company, phone, email with no separators; saveContact compares
		// this with the contact's toString.
		String str=name+company+phone+email;
		return str;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The layout root must be a ScrollView for this cast to hold.
		ScrollView cInfoView=(ScrollView)inflater.inflate(R.layout.fragment_contact_info, container, false);
		
		contactNotes=(LinearLayout)cInfoView.findViewById(R.id.coninfo_ll_notes);
		pgbLoader=(ProgressBar)cInfoView.findViewById(R.id.coninfo_pgb_loader);
		// Fails if the fragment was created without an arguments bundle; a bundle without the key
		// leaves every field and listener unset.
		Bundle args=getArguments(); //get the selected contact
		if(args.containsKey(SELECTED_CONTACT)){
			selectedCon=(Contact)args.getSerializable(SELECTED_CONTACT);
			
			FloatLabel floatingLabel;
			floatingLabel=(FloatLabel)cInfoView.findViewById(R.id.coninfo_et_name);
			etName=(EditText)floatingLabel.findViewById(R.id.edit_text);
			// Text is set before the watcher is attached so the initial fill does not reveal the
			// save item.
			etName.setText(selectedCon.getName());
			etName.addTextChangedListener(textChangeListener);
			
			floatingLabel=(FloatLabel)cInfoView.findViewById(R.id.coninfo_et_company);
			etCompany=(EditText)floatingLabel.findViewById(R.id.edit_text);
			etCompany.setText(selectedCon.getCompany());
			etCompany.addTextChangedListener(textChangeListener);
			
			floatingLabel=(FloatLabel)cInfoView.findViewById(R.id.coninfo_et_phone);
			etPhone=(EditText)floatingLabel.findViewById(R.id.edit_text);		
			etPhone.setText(selectedCon.getPhone());
			etPhone.addTextChangedListener(textChangeListener);
			
			floatingLabel=(FloatLabel)cInfoView.findViewById(R.id.coninfo_et_email);
			etEmail=(EditText)floatingLabel.findViewById(R.id.edit_text);		
			etEmail.setText(selectedCon.getEmail());
			etEmail.addTextChangedListener(textChangeListener);
			
			//Hide 'Verified Contact' if it is not verified
			if(selectedCon.isVerifiedContact()){
				cInfoView.findViewById(R.id.coninfo_iv_verified).setVisibility(View.VISIBLE);
				cInfoView.findViewById(R.id.coninfo_tv_verified).setVisibility(View.VISIBLE);
			}else {
				cInfoView.findViewById(R.id.coninfo_iv_verified).setVisibility(View.INVISIBLE);
				cInfoView.findViewById(R.id.coninfo_tv_verified).setVisibility(View.INVISIBLE);
			}
			
			TextView tvCreated=(TextView)cInfoView.findViewById(R.id.coninfo_tv_created);
			// The creation date uses the same Functions.apiFormat pattern as the note dates.
			tvCreated.setText(Functions.dateToString(selectedCon.getCreatedAt(), Functions.apiFormat));
			
			ivAddNote=(ImageView)cInfoView.findViewById(R.id.coninfo_iv_add_note);
			ivAddNote.setOnClickListener(lstnAddNote);
			
			btnSearchCompany=(ImageView)cInfoView.findViewById(R.id.contactinfo_iv_search);
			btnSearchCompany.setOnClickListener(lstnSearch);
			btnSearchCompany.setClickable(true);	
			
			btnSms=(ImageView)cInfoView.findViewById(R.id.contactinfo_iv_message);
			btnSms.setOnClickListener(lstnSms);
			
			btnCall=(ImageView)cInfoView.findViewById(R.id.contactinfo_iv_call);
			btnCall.setOnClickListener(lstnCall);
			
			btnEmail=(ImageView)cInfoView.findViewById(R.id.contactinfo_iv_mail);
			btnEmail.setOnClickListener(lstnEmail);
			
			
			btnDeleteContact=(ImageView)cInfoView.findViewById(R.id.contactinfo_iv_delete_con);
			btnDeleteContact.setOnClickListener(lstnDeleteContact);
			
			

		}
		
		//Standard navigation, no tabs
		ActionBar ab = getActivity().getActionBar();
		// Forces standard navigation so no tab or list navigation from a previous screen stays on
		// the action bar.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		return cInfoView;
	}
	
	@Override
	public void onResume() {
		
		// Runs after onCreateView and each time the fragment returns to the front, for example
		// after PopupAddNote closes, so notes are fetched again every time.
		if(flexApp.isNetworkConnected()){
			pgbLoader.setVisibility(View.VISIBLE);
			new ContactCalls(getActivity(), this).getAllNotesAttachedToContact(selectedCon, TAG_GET_NOTES);
		}else {
			pgbLoader.setVisibility(View.GONE);
			setNoNotesOnContact("No connection, please try again later.");
		}
		
		super.onResume();		
	}	
	
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		// The notes loader is hidden for every tag and result, not only for the notes request.
		pgbLoader.setVisibility(View.GONE);
		if(resultCode==ConnectionStatus.SUCCESS){
			if(tag==TAG_GET_NOTES){
				// Old note views are cleared first, so repeated onResume loads do not duplicate
				// rows.
				contactNotes.removeAllViews();
				/*
				 *  If there is a response from the API with notes
				 */
				if(objs.length>0){
					//Sort notes
					Note[] tempNotes=(Note[])objs;
					ArrayList<Note> notes=new ArrayList<Note>(Arrays.asList(tempNotes));
					// Ordered by Note.Comparators.BY_DATE before the rows are built, so the
					// display order follows that comparator.
					Collections.sort(notes, Note.Comparators.BY_DATE);
					/*
					 * Build GUI for notes
					 */
					for(int i=0;i<notes.size();i++){
						// Skip archived notes
						if(!notes.get(i).isArchived()){
							//Construct LinearLayout to configure GUI
							LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							// A 1dp bottom margin leaves a thin gap between note rows.
							lp.setMargins(0, 0, 0, intToDp(1));
							
							LinearLayout container=new LinearLayout(getActivity());
							container.setOrientation(LinearLayout.VERTICAL);
							container.setLayoutParams(lp);
							container.setPadding(intToDp(5), intToDp(5), 0, intToDp(5));
							
							//Construct LinearLayout with horizontal alignment for the date
							lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							
							LinearLayout topDateAndPicture=new LinearLayout(getActivity());
							topDateAndPicture.setOrientation(LinearLayout.HORIZONTAL);
							topDateAndPicture.setLayoutParams(lp);		
							
							//Layout params for the date, using layout weights
							lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							// Weight 0.8 lets the date share the horizontal row with anything else
							// added to it.
							lp.weight=0.8f;
	
							TextView tempDate=new TextView(getActivity());
							tempDate.setLayoutParams(lp);
							tempDate.setText(Functions.dateToString(notes.get(i).getNoteDate(), Functions.apiFormat));
							tempDate.setTextSize(12);
							tempDate.setPadding(intToDp(5), intToDp(3), intToDp(3), intToDp(0));
							tempDate.setTextColor(Color.LTGRAY);	
							
							topDateAndPicture.addView(tempDate);
							container.addView(topDateAndPicture);
							
							lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							
							TextView tempNote=new TextView(getActivity());
							tempNote.setText(notes.get(i).getText());
							tempNote.setTextSize(17);
							tempNote.setPadding(intToDp(5), intToDp(1), intToDp(3), intToDp(3));					
							tempNote.setLayoutParams(lp);
							// The "text" tag is how lstnEditNote finds this view to read the
							// note's current text.
							tempNote.setTag("text");
							container.addView(tempNote);
							
							//Set tag and listener on container, to editing note
							container.setTag(notes.get(i).getId());
							container.setOnClickListener(lstnEditNote);
							container.setBackgroundResource(R.drawable.selector_btn_white);
							
							contactNotes.addView(container);
						}
					}
					
				}
				/*
				 * No notes on the contact, alert user through simple view
				 */
				else {
					setNoNotesOnContact("No notes on this contact");				
				}
			}else if(tag==TAG_SAVE_CONTACT){
				// objs[0] must be the server's JSONObject. Loading it into selectedCon makes the
				// next change check compare against what was saved.
				selectedCon.setContactWithJSON((JSONObject)objs[0]);
				/*
				 * Set the save-button invisible
				 */
				saveItem.setVisible(false);
				saveItem.setEnabled(false);	
				Toast.makeText(getActivity(), "Saved contact information", Toast.LENGTH_SHORT).show();
			}else if(tag==TAG_DELETE_CONTACT){
				Contacts contacts=(Contacts)getFragmentManager().findFragmentByTag("frag.contacts");
				new ContactCalls(getActivity(), contacts).getAllContacts(Contacts.TAG_GET_CONTACTS);				
				// After a successful delete the fragment leaves via the back action, since the
				// contact no longer exists.
				getActivity().onBackPressed();
			}
		}
		else {
			if(tag==TAG_GET_NOTES){
				setNoNotesOnContact("No connection, please try again later");			
			}else if(tag==TAG_SAVE_CONTACT){
				Toast.makeText(getActivity(), "Couldn't save contact information", Toast.LENGTH_SHORT).show();	
			}else if(tag==TAG_DELETE_CONTACT){
				Toast.makeText(getActivity(), "Couldn't delete contact", Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after every branch, success or failure, clearing the spinner turned on by save or
		// delete.
		getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}
	
	/*
	 * Delete contact popup
	 */
	public void deleteContactPopUp(){
		new AlertDialog.Builder(getActivity())
	    .setTitle("")
	    .setMessage("Are you sure you want to delete this contact?")
	    .setPositiveButton("Yes, delete", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which) { 
	            // Connectivity is checked when the user confirms, not when the dialog opens.
	            if(flexApp.isNetworkConnected()){
	            	getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);        	
	            	// Contactinfo.this is needed because plain this would be the dialog listener,
	            	// not the OnAsyncDone fragment.
	            	new ContactCalls(getActivity(), Contactinfo.this).deleteContact(selectedCon, TAG_DELETE_CONTACT);
	            }else {
					Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT).show();
				}
	        }

			
	     })
	    .setNegativeButton("No, dismiss", new DialogInterface.OnClickListener()
	    {
	        // The dialog closes on its own after a button press, so no action is needed here.
	        public void onClick(DialogInterface dialog, int which) { 
	           //Nothing
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	/*
	 * Simple textview shown if there are no notes to show
	 */
	public void setNoNotesOnContact(String text){
		// Any note rows are removed, so this message is always the only child of the notes list.
		contactNotes.removeAllViews();
		// A fixed 50dp height keeps the message row the same size whatever the text.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,intToDp(50));
		TextView tempNote=new TextView(getActivity());
		tempNote.setText(text);
		tempNote.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tempNote.setTextSize(14);
		tempNote.setBackgroundColor(Color.WHITE);
		tempNote.setPadding(intToDp(5), intToDp(10), intToDp(5), intToDp(10));
		tempNote.setLayoutParams(lp);
		contactNotes.addView(tempNote);
	}
	
	public int intToDp(int i){
		// Every padding, margin and height in this fragment goes through here, so the sizes follow
		// the screen density through Functions.intToDp.
		return Functions.intToDp(i, getActivity());
	}
}
