/*
 * Shows a popup where the user writes a note for a contact, either a new one or an edit of an
 * existing one, chosen by the intent extras. onCreate reads the contact, the optional note id and
 * the optional note text, and wires the buttons and the character counter. Save hands the text to
 * ContactCalls with this activity as the OnAsyncDone callback. The progress bar stays up until
 * recieveReturnData arrives, which hides the keyboard and then closes on success or reports the
 * failure.
 */
package com.branenor.popups;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Contact;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.ContactCalls;

public class PopupAddNote extends Activity implements OnAsyncDone{
	public static final String BUNDLE_CONTACT = "contact.to.add.note.to";
	public static final String BUNDLE_NOTE_ID = "edit.existing.note.id";
	public static final String BUNDLE_NOTE_TEXT = "edit.existing.note.text";
	
	private BranenorApplication flexApp;

	private ProgressBar pgbLoading;
	
	private EditText etTextNote;
	private TextView tvCharCounter;

	private Button btnCancel;
	private Button btnSave;
	private Contact con;
	/**
	 * -1 marks a new note; it changes only when BUNDLE_NOTE_ID is present, and save then updates
	 * instead of adding.
	 */
	private int noteId = -1;

	public static final int TAG_ADD_NOTE = 3234;
	public static final int TAG_EDIT_NOTE = 3234;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate( savedInstanceState);
		flexApp = (BranenorApplication) getApplication();
		setContentView(R.layout.popup_add_note);
		// Opens with the soft keyboard showing so the user can type at once.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Without this extra con stays null, and save then shows the same "No network connection"
		// toast as when offline.
		if (getIntent().hasExtra(BUNDLE_CONTACT)) {
			con = (Contact) getIntent().getSerializableExtra(BUNDLE_CONTACT);
		}

		btnCancel = (Button) findViewById(R.id.popup_addnote_btn_cancel);
		btnCancel.setOnClickListener(lstnCancel);
		
		btnSave = (Button) findViewById(R.id.popup_addnote_save);
		btnSave.setOnClickListener(lstnSave);
		
		etTextNote = (EditText) findViewById(R.id.popup_addnote_text);
		etTextNote.addTextChangedListener(twCharCount);
		
		tvCharCounter = (TextView) findViewById(R.id.popup_addnote_charcount);
		
		pgbLoading = (ProgressBar) findViewById(R.id.popup_addnote_pgb_loading);
		
		if (getIntent().hasExtra(BUNDLE_NOTE_ID)) {
			noteId = getIntent().getIntExtra(BUNDLE_NOTE_ID, 0);
		}
		// The text is set after twCharCount is attached, so a prefilled note also updates the
		// counter and is cut to the limit.
		if (getIntent().hasExtra(BUNDLE_NOTE_TEXT)) {
			etTextNote.setText(getIntent().getStringExtra(BUNDLE_NOTE_TEXT));
		}
	}
	
	/**
	 * Shows the length out of 160 and keeps the text under that limit. At 160 or more characters
	 * the text is cut to its first 159, so the most ever kept is 159; the cursor stays after the
	 * typed text.
	 */
	private TextWatcher twCharCount = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			tvCharCounter.setText(etTextNote.getText().length()+"/160");
			if (etTextNote.getText().length() >= 160) {
				etTextNote.setText(etTextNote.getText().toString().subSequence(0,159));
				etTextNote.setSelection(Math.min(start + count, 159));
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
	
		}
	};
	
	private OnClickListener lstnCancel = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener lstnSave = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both the contact and a connection are required before any call is made.
			if (con != null && flexApp.isNetworkConnected()) {
				// Stays visible until recieveReturnData hides it, whatever the result.
				pgbLoading.setVisibility(View.VISIBLE);
				if (noteId == -1) {
					// The activity is passed twice: once as the context and once as the listener
					// that gets the result.
					new ContactCalls(PopupAddNote.this, PopupAddNote.this).addNoteToContact(con, etTextNote.getText().toString(), TAG_ADD_NOTE);
				}else{
					new ContactCalls(PopupAddNote.this, PopupAddNote.this).updateNote(con, noteId, etTextNote.getText().toString(), TAG_EDIT_NOTE);
					
				}
			}else{
				Toast.makeText(PopupAddNote.this, "No network connection", Toast.LENGTH_SHORT).show();
			}
		}
	};
	


	/**
	 * Handles both the add and the edit result the same way; the tag is not checked.
	 */
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		// The keyboard is hidden on every result, success or failure.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etTextNote.getWindowToken(), 0);

		pgbLoading.setVisibility(View.INVISIBLE);
		if (resultCode == ConnectionStatus.SUCCESS) {
			Toast.makeText(PopupAddNote.this, "Saved", Toast.LENGTH_SHORT).show();
			// Closing only on success keeps the text in place so the user can retry after
			// "Couldn't save".
			finish();
		}else{
			Toast.makeText(PopupAddNote.this, "Couldn't save", Toast.LENGTH_SHORT).show();
		}
		
	}


}
