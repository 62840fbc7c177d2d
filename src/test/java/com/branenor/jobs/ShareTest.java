/*
 * Drives the share screen (ShareCard) through Robolectric and checks both sides of each share: the
 * contacts that the in-memory CardService stores for the logged-in EMAIL user, and the last
 * message recorded by the shadow SmsManager. Each test logs in and waits until Menu has put the
 * user and the card on BranenorApplication. It then opens ShareCard, either through Home and the
 * share popup or by building it with the same extras, fills the float-label fields and clicks
 * send. The @Before and @After steps reset shared static state, so each test starts with no
 * recorded SMS and with the app online.
 */
package com.branenor.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.branenor.JobsBase;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.activities.ShareCard;
import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.stub.CardService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a card by e-mail or SMS, from Home's share control or straight into ShareCard as PopupShare opens it. */
public class ShareTest extends JobsBase {

	/**
	 * Clears any SMS recorded earlier, so the assertNull checks on lastSms() only see messages
	 * sent by the current test.
	 */
	@Before
	public void noSmsYet() {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void online() {
		// returnNoConnection is a static flag, so it outlives a test. Resetting it here also
		// covers a failed offlineSmsUsesTheLocalLink run, which would otherwise leave later tests
		// offline.
		BranenorApplication.returnNoConnection = false;
	}

	/** The user's card, once Menu has loaded it. */
	static BusinessCard card(Activity menu) {
		BranenorApplication app = (BranenorApplication) menu.getApplication();
		// The first entry of getBcs() is taken as the user's card. An empty list gives null rather
		// than throwing, so loaded() can be polled before Menu has fetched anything.
		return app.getBcs().isEmpty() ? null : app.getBcs().get(0);
	}

	/** Menu has loaded the user and the user's card. */
	static boolean loaded(Activity menu) {
		return card(menu) != null && ((BranenorApplication) menu.getApplication()).getOnlineUser() != null;
	}

	Menu logInWithCard() {
		Menu menu = logIn();
		// Without this wait, card(menu) could still be null when a test puts it into the ShareCard
		// intent.
		waitFor(() -> loaded(menu));
		return menu;
	}

	/** Opens ShareCard as PopupShare does: the card and the type ("email" or "sms"). */
	static ShareCard openShare(Activity menu, String type) {
		// These extra keys must match the ones ShareCard reads; a different key would open the
		// screen without a card.
		Intent intent = new Intent(menu, ShareCard.class)
				.putExtra("com.branenor.card.to.be.shared", card(menu)).putExtra("type", type);
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test looks them up.
		return Robolectric.buildActivity(ShareCard.class, intent).setup().get();
	}

	static EditText field(Activity a, int floatLabel) {
		// Each id names a float-label layout, and the EditText inside every layout has the same id
		// edit_text. The outer id therefore picks which field is meant.
		return (EditText) a.findViewById(floatLabel).findViewById(R.id.edit_text);
	}

	/** Types the receivers and presses send. */
	static void send(ShareCard share, String receivers) {
		// This single entry takes either phone numbers or e-mail addresses, depending on the
		// selected segment.
		field(share, R.id.et_phonenumber).setText(receivers);
		share.findViewById(R.id.btn_send_bc).performClick();
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		// Returns null when nothing has been sent since noSmsYet().
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void shareByEmailFromHome() {
		Menu menu = logInWithCard();
		menu.findViewById(R.id.home_btn_share).performClick();
		Activity popup = next(menu);
		ListView rows = (ListView) popup.findViewById(R.id.lv_share_card);
		// performItemClick needs a row view, so the adapter builds one for position 0. The
		// assertions below show that this row leads to an e-mail share.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ShareCard share = next(popup);

		field(share, R.id.sendbc_et_note_name).setText("Bo Lind");
		field(share, R.id.sendbc_et_company).setText("Lind AB");
		field(share, R.id.sendbc_et_note).setText("Met at the fair");
		// The address is typed in mixed case, and the stored contact below is all lower case. So
		// ShareCard lower-cases it before the request, because the service keeps the address as it
		// is sent.
		send(share, "Bo@Example.com");
		waitFor(share::isFinishing);

		assertEquals("Business card sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		List<CardService.Contact> contacts = server.contactsOf(EMAIL);
		assertEquals(1, contacts.size());
		assertEquals("bo@example.com", contacts.get(0).mail);
		assertEquals("Bo Lind", contacts.get(0).name);
		assertEquals("Lind AB", contacts.get(0).companyname);
		assertEquals("Met at the fair", contacts.get(0).notes.get(0).text);
		assertNull("no SMS for an e-mail share", lastSms());
	}

	@Test
	public void shareBySmsSendsTheServicesLink() {
		Menu menu = logInWithCard();
		// with location services off the card goes out without a place
		shadowOf((LocationManager) menu.getSystemService(LocationManager.class)).setLocationEnabled(false);
		ShareCard share = openShare(menu, "sms");
		// The number is typed with spaces. Both the SMS destination and the stored contact phone
		// below have them removed, which gives a plus sign followed by ten digits.
		send(share, "+47 912 34 567");
		waitFor(share::isFinishing);

		assertEquals("+4791234567", lastSms().getDestinationAddress());
		// The message has to end with the link that the service returned, which is its base URL
		// plus /cards/ plus the card's uid.
		assertTrue(lastSms().getText(), lastSms().getText().endsWith(
				"see Anna Berg's business card: \n" + server.url() + "/cards/" + card(menu).getCardUID()));
		// Index 0 is the only contact, because the fresh user has not shared before.
		assertEquals("+4791234567", server.contactsOf(EMAIL).get(0).phone);
	}

	/** '#' splits receivers: all are checked first (one bad entry stops all), then each is shared. */
	@Test
	public void severalReceiversSplitByHash() {
		Menu menu = logInWithCard();
		ShareCard share = openShare(menu, "email");
		// The second entry is not an address. The toast counts positions from 1, so it reports
		// position 2.
		send(share, "a@example.com#nope");
		assertEquals("Email on postion (2) is invalid, please correct this", ShadowToast.getTextOfLatestToast());
		// The empty piece before the leading '#' does not trip the check. Both addresses are
		// shared, giving two contacts.
		send(share, "#a@example.com#b@example.com");
		waitFor(() -> server.contactsOf(EMAIL).size() == 2);

		share = openShare(menu, "sms");
		send(share, "+47 912 34 567#+47 412 34 567");
		// 4 = the two e-mail contacts from above plus one phone contact for each number.
		waitFor(() -> server.contactsOf(EMAIL).size() == 4 && lastSms() != null);
		// Contacts are appended in arrival order, so index 3 holds the second number of the entry.
		assertEquals("+4741234567", server.contactsOf(EMAIL).get(3).phone);
		// The pattern accepts either number, so the test does not depend on which SMS is sent
		// last.
		assertTrue(lastSms().getDestinationAddress().matches("\\+47[49]1234567"));
	}

	/** Offline the entry is forced to SMS and the link is built on the phone; the service is not asked. */
	@Test
	public void offlineSmsUsesTheLocalLink() {
		Menu menu = logInWithCard();
		// The flag is set only after logging in, so the log-in itself still runs online.
		BranenorApplication.returnNoConnection = true;
		ShareCard share = openShare(menu, "email");
		// Offline, the e-mail/SMS segment is hidden and the entry is treated as a phone number
		// even though "email" was passed.
		assertEquals(View.GONE, share.findViewById(R.id.a_sendbc_segment).getVisibility());
		send(share, "+4791234567");

		// There is no waitFor here: the offline path finishes within the click.
		assertTrue(share.isFinishing());
		assertEquals("SMS with business card sent", ShadowToast.getTextOfLatestToast());
		assertEquals("+4791234567", lastSms().getDestinationAddress());
		BusinessCard c = card(menu);
		// The link is built on the device from the card's tag id and uid, not taken from a reply
		// of the service.
		assertTrue(lastSms().getText().endsWith("https://branenor.com/businesscard/getcard/" + c.getTagID() + "/" + c.getCardUID()));
		assertTrue(server.contactsOf(EMAIL).isEmpty());
	}

	/** The segment sets what the entry takes and is checked against; invalid entries are refused. */
	@Test
	public void segmentSwitchesAndInvalidReceiversAreRefused() {
		Menu menu = logInWithCard();
		ShareCard share = openShare(menu, "email");
		EditText entry = field(share, R.id.et_phonenumber);
		share.findViewById(R.id.a_sendbc_segment_sms).performClick();
		// Choosing SMS switches the keyboard to the phone type and relabels the entry.
		assertEquals(InputType.TYPE_CLASS_PHONE, entry.getInputType());
		assertEquals("Phone number", ((TextView) share.findViewById(R.id.float_label)).getText().toString());
		// Three digits are refused as a number, so nothing is sent.
		send(share, "123");
		assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.a_sendbc_segment_email).performClick();
		assertEquals("Enter email", ((TextView) share.findViewById(R.id.float_label)).getText().toString());
		// An address without a dot in its domain is refused as an e-mail.
		send(share, "anna@example");
		assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		assertTrue(server.contactsOf(EMAIL).isEmpty());
		assertNull(lastSms());
	}

	/** The phone's contacts: the picked contact's numbers (or e-mails) are read with the code's queries. */
	static class PhoneContacts extends ContentProvider {
		/**
		 * A URI under /contacts/ is the lookup of the picked contact: one row carries the id from
		 * the URI's last segment and says it has a phone number. Any other URI is a data query
		 * whose args[0] is the contact id. Id 1 gives one phone or one e-mail, depending on the
		 * kind in the selection. Id 2 gives two e-mails for either kind. Every other id gives no
		 * rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				c.addRow(new Object[] { uri.getLastPathSegment(), "1" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data1" });
			// The selection names the phone MIME type when the code asks for numbers; otherwise
			// the query is answered with e-mails.
			boolean phone = selection.contains(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			if (args[0].equals("1"))
				c.addRow(new Object[] { phone ? "+4791234567" : "bo@example.com" });
			if (args[0].equals("2")) {
				c.addRow(new Object[] { "cia@example.com" });
				c.addRow(new Object[] { "cia@work.example.com" });
			}
			// An empty cursor, as for id 3, makes ShareCard show the "no e-mail" toast.
			return c;
		}

		/**
		 * The test only calls query; onCreate has to return true for the provider to be usable.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	void pick(ShareCard share, int contactId) {
		share.findViewById(R.id.imgbtn_pick_contact).performClick();
		// The click must have started a pick activity for a result. The test answers with that
		// contact's URI, as the contacts picker would, and receiveResult delivers it to ShareCard.
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contactId)));
	}

	@Test
	public void receiverPickedFromPhoneContacts() {
		// The provider is registered before anything runs, so ShareCard's queries on the contacts
		// authority reach PhoneContacts.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContacts());
		Menu menu = logInWithCard();
		ShareCard share = openShare(menu, "sms");
		pick(share, 1);
		assertEquals("+4791234567", field(share, R.id.et_phonenumber).getText().toString());
		share.findViewById(R.id.btn_send_bc).performClick();
		waitFor(share::isFinishing);
		assertEquals("+4791234567", lastSms().getDestinationAddress());

		share = openShare(menu, "email");
		pick(share, 2);
		// Contact 2 has two addresses, so ShareCard offers a choice in a list popup. Item 1 is the
		// second address.
		ListPopupWindow choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		choices.performItemClick(1);
		assertEquals("cia@work.example.com", field(share, R.id.et_phonenumber).getText().toString());
		// Contact 3 has no data rows, so nothing can be filled in.
		pick(share, 3);
		assertEquals("Contact didn't contain an email.", ShadowToast.getTextOfLatestToast());
	}
}
