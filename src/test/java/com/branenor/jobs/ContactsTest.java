/*
 * Robolectric tests of the Contacts screen, driven against the stub `server` from JobsBase. Each
 * test logs in and shares the card by e-mail, so the stub records contacts. It then opens Contacts
 * from the drawer and checks the expandable list through its adapter, or taps a row to reach the
 * contact's info. The helpers `shown`, `tap`, `menuItem` and `notes` turn the views into plain
 * strings and clicks. `returnNoConnection` is static, so `online` resets it after every test, and
 * the time zone test restores the default zone in `finally`.
 */
package com.branenor.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.branenor.JobsBase;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.activities.ShareCard;
import com.branenor.controllers.fragments.Contacts;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.branenor.popups.PopupAddNote;
import com.branenor.stub.CardService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts collected by sharing, a contact's info, and its notes. */
public class ContactsTest extends JobsBase {

	/**
	 * Runs after each test because the flag is static; a test that fails while offline would
	 * otherwise leave later tests without a connection.
	 */
	@After
	public void online() {
		BranenorApplication.returnNoConnection = false;
	}

	Menu logInWithCard() {
		// Waits until ShareTest reports the menu loaded, since sharing needs the user's card.
		Menu menu = logIn();
		waitFor(() -> ShareTest.loaded(menu));
		return menu;
	}

	/** Shares the card by e-mail through ShareCard and waits for the reply. */
	void share(Activity menu, String email, String name, String company) {
		ShareCard share = ShareTest.openShare(menu, "email");
		ShareTest.field(share, R.id.sendbc_et_note_name).setText(name);
		ShareTest.field(share, R.id.sendbc_et_company).setText(company);
		ShareTest.send(share, email);
		waitFor(share::isFinishing);
	}

	/** Opens Contacts from the drawer. */
	Contacts openContacts(Menu menu) {
		ListView drawer = (ListView) menu.findViewById(R.id.left_drawer);
		// Drawer position 3 is taken as Contacts; a row view is built for the click, and the
		// position and id are both 3.
		drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
		// Null if the click did not add a fragment under this tag.
		return (Contacts) menu.getSupportFragmentManager().findFragmentByTag(Menu.FRAG_CONTACTS);
	}

	static ExpandableListView list(Contacts contacts) {
		// getView is null until the fragment has created its view.
		return (ExpandableListView) contacts.getView().findViewById(R.id.contact_overview_listview);
	}

	/** The list as shown: "group[label, label] group[...]". */
	static String shown(Contacts contacts) {
		// A null adapter gives an empty string. Each child is read from a freshly built row (no
		// convertView), so two groups with one child each read as "B[x] C[y]".
		ExpandableListAdapter a = list(contacts).getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			s.append(g > 0 ? " " : "").append(a.getGroup(g)).append("[");
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, list(contacts));
				s.append(c > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.row_child_company_label)).getText());
			}
			s.append("]");
		}
		return s.toString();
	}

	/** Picks a menu item of the shown fragments, as the action bar does. */
	static void menuItem(Menu menu, int id) {
		// findItem gives null if none of the shown fragments added that id.
		android.view.Menu options = shadowOf(menu).getOptionsMenu();
		menu.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(id));
	}

	@Test
	public void contactsSortedSearchedRefreshedAndKeptOffline() {
		Menu menu = logInWithCard();
		// Each share adds one contact on the server, in this order, so index 0 is the first share.
		share(menu, "cia@example.com", "Cia Ek", "");
		share(menu, "bo@example.com", "Bo Lind", "Lind AB");
		Date cia = new Date(1425211200000L), bo = new Date(1425297600000L); // 1 and 2 March 2015, noon UTC
		// The dates are set on the server before Contacts opens, so the first load already carries
		// them.
		server.contactsOf(EMAIL).get(0).createdAt = cia;
		server.contactsOf(EMAIL).get(1).createdAt = bo;
		Contacts contacts = openContacts(menu);
		// A–Z groups by the first letter of the name and is the default order.
		waitFor(() -> shown(contacts).equals("B[Bo Lind] C[Cia Ek]"));

		EditText search = (EditText) contacts.getView().findViewById(R.id.contact_overview_et_inputSearch);
		// The upper-case query still matches, so search ignores case.
		search.setText("CIA");
		assertEquals("C[Cia Ek]", shown(contacts));
		contacts.getView().findViewById(R.id.contact_overview_btn_clear).performClick();
		assertEquals("B[Bo Lind] C[Cia Ek]", shown(contacts));

		menuItem(menu, R.id.contacts_menu_time);
		// By time, groups are headed by the %tF date (year-month-day), newest first.
		assertEquals(String.format("%tF[Bo Lind] %tF[Cia Ek]", bo, cia), shown(contacts));
		menuItem(menu, R.id.contacts_menu_a_z);
		assertEquals("B[Bo Lind] C[Cia Ek]", shown(contacts));

		server.contactsOf(EMAIL).get(0).name = "Ada Ek";
		// A contact with only a company shows as "[]": an empty header and no visible label.
		CardService.Contact companyOnly = new CardService.Contact(); // no name, e-mail or phone
		companyOnly.id = 990;
		companyOnly.companyname = "Ek AB";
		companyOnly.createdAt = null; // and no date
		synchronized (server) {
			server.user(EMAIL).contacts.add(companyOnly);
		}
		// A refresh reloads from the server, picking up the rename and the new contact.
		contacts.onRefresh();
		waitFor(() -> shown(contacts).equals("[] A[Ada Ek] B[Bo Lind]"));
		menuItem(menu, R.id.contacts_menu_time);
		// By time, the undated contact sorts after the dated ones; in A–Z it sorts first.
		assertEquals(String.format("%tF[Bo Lind] %tF[Ada Ek] []", bo, cia), shown(contacts));
		menuItem(menu, R.id.contacts_menu_a_z);

		BranenorApplication.returnNoConnection = true;
		// While offline, the copy stored on the phone still holds all three contacts from the last
		// load.
		assertEquals(3, ((ArrayList<?>) LocalOperations.getFromPhone(menu, "contacts")).size());
		// A new fragment instance must build the same list from the stored copy alone.
		Contacts offline = openContacts(menu);
		assertTrue(offline != contacts);
		assertEquals("[] A[Ada Ek] B[Bo Lind]", shown(offline));
	}

	/** Taps the contact row with this label and returns the Contactinfo it opens. */
	Fragment tap(Menu menu, Contacts contacts, String label) {
		waitFor(() -> shown(contacts).contains(label));
		ExpandableListView l = list(contacts);
		Contacts.ContactsAdapter a = (Contacts.ContactsAdapter) l.getExpandableListAdapter();
		// The flat position counts each group header as one row before its children. For "B[x]
		// C[y]", x is at 1 and y at 1+1+1 = 3. Every matching row is clicked, so a duplicate label
		// clicks twice.
		for (int g = 0, flat = 0; g < a.getGroupCount(); flat += 1 + a.getChildrenCount(g), g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (label.equals(a.getLabel(a.getChild(g, c))))
					l.performItemClick(a.getChildView(g, c, false, null, l), flat + 1 + c, c);
		waitFor(() -> true); // the action bar builds the new screen's menu
		// Null if no row with the label was clicked.
		return menu.getSupportFragmentManager().findFragmentByTag(Contacts.FRAG_CONTACT_INFO);
	}

	static EditText field(Fragment info, int floatLabel) {
		// Looks the field up through the whole activity, not only inside the fragment.
		return ShareTest.field(info.getActivity(), floatLabel);
	}

	@Test
	public void contactInfoSavesAnEditAndDeletes() {
		Menu menu = logInWithCard();
		share(menu, "bo@example.com", "Bo Lind", "Lind AB");
		Fragment info = tap(menu, openContacts(menu), "Bo Lind");
		assertEquals("bo@example.com", field(info, R.id.coninfo_et_email).getText().toString());
		assertEquals("Lind AB", field(info, R.id.coninfo_et_company).getText().toString());

		field(info, R.id.coninfo_et_company).setText("Lind Group");
		// The phone is saved with its spaces removed: "+47 912 34 567" becomes "+4791234567".
		field(info, R.id.coninfo_et_phone).setText("+47 912 34 567");
		menuItem(menu, R.id.coninfo_menu_edit);
		waitFor(() -> "Saved contact information".equals(ShadowToast.getTextOfLatestToast()));
		CardService.Contact saved = server.contactsOf(EMAIL).get(0);
		assertEquals("Lind Group", saved.companyname);
		assertEquals("+4791234567", saved.phone);
		assertEquals("Bo Lind", saved.name);

		info.getView().findViewById(R.id.contactinfo_iv_delete_con).performClick();
		// The delete only runs once the confirm dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.contactsOf(EMAIL).isEmpty());
		// After the delete, the content frame goes back to Contacts, which then lists nothing.
		waitFor(() -> menu.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Contacts);
		Contacts contacts = (Contacts) menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> shown(contacts).isEmpty());
	}

	/** The contact's rules: required fields kept, the phone checked, the buttons' intents, 24-hour dates. */
	@Test
	public void contactInfoChecksAndButtons() {
		TimeZone zone = TimeZone.getDefault();
		// The created date is formatted in the default zone; UTC makes 14:05 UTC read 14:05:00,
		// and `finally` restores the zone for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Menu menu = logInWithCard();
			share(menu, "bo@example.com", "Bo Lind", "Lind AB");
			server.contactsOf(EMAIL).get(0).createdAt = new Date(1425305100000L); // 2015-03-02 14:05 UTC
			Fragment info = tap(menu, openContacts(menu), "Bo Lind");
			assertEquals("2015-03-02 14:05:00", ((TextView) info.getView().findViewById(R.id.coninfo_tv_created)).getText().toString());

			field(info, R.id.coninfo_et_name).setText("");
			menuItem(menu, R.id.coninfo_menu_edit);
			// An empty name is refused with a toast before anything is sent.
			assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
			field(info, R.id.coninfo_et_name).setText("Bo Lind");
			field(info, R.id.coninfo_et_phone).setText("123");
			menuItem(menu, R.id.coninfo_menu_edit);
			assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
			// Lets pending work run, so the checks below show that neither refused save reached
			// the server.
			waitFor(() -> true);
			assertEquals("Bo Lind", server.contactsOf(EMAIL).get(0).name);
			assertNull(server.contactsOf(EMAIL).get(0).phone);

			// The phone is only typed, not saved; the call and SMS intents below use the field's
			// text, since the server's phone is still null.
			field(info, R.id.coninfo_et_phone).setText("+4791234567");
			info.getView().findViewById(R.id.contactinfo_iv_call).performClick();
			Intent call = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL + " tel:+4791234567", call.getAction() + " " + call.getData());
			info.getView().findViewById(R.id.contactinfo_iv_message).performClick();
			Intent sms = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " sms:+4791234567", sms.getAction() + " " + sms.getData());
			info.getView().findViewById(R.id.contactinfo_iv_mail).performClick();
			// The mail button starts a chooser; the send intent rides in its EXTRA_INTENT.
			Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("bo@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			info.getView().findViewById(R.id.contactinfo_iv_search).performClick();
			// The search uses the company name, with its space encoded as %20.
			assertEquals("http://www.google.com/search?q=Lind%20AB", shadowOf(menu).getNextStartedActivity().getDataString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The notes shown in the contact's info. */
	static ArrayList<String> notes(Fragment info) {
		LinearLayout rows = (LinearLayout) info.getView().findViewById(R.id.coninfo_ll_notes);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View text = rows.getChildAt(i).findViewWithTag("text");
			// Rows without a view tagged "text" are skipped, so note i matches row i only while
			// every row has one.
			if (text != null)
				texts.add(((TextView) text).getText().toString());
		}
		return texts;
	}

	/** The popup closed: the system pauses and resumes the screen under it. */
	static void backFromPopup(Activity menu) {
		// Pausing then resuming runs the screen's resume work, which is where the test expects the
		// new note to appear.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
	}

	@Test
	public void addAndEditANote() {
		Menu menu = logInWithCard();
		ShareCard share = ShareTest.openShare(menu, "email");
		// The note typed while sharing becomes the contact's first note.
		ShareTest.field(share, R.id.sendbc_et_note).setText("Met at the fair");
		ShareTest.send(share, "bo@example.com");
		waitFor(share::isFinishing);
		// This contact has no name, so its row is labelled with the e-mail.
		Fragment info = tap(menu, openContacts(menu), "bo@example.com");
		waitFor(() -> notes(info).equals(Arrays.asList("Met at the fair")));

		info.getView().findViewById(R.id.coninfo_iv_add_note).performClick();
		PopupAddNote popup = next(menu);
		((EditText) popup.findViewById(R.id.popup_addnote_text)).setText("Call in May");
		popup.findViewById(R.id.popup_addnote_save).performClick();
		waitFor(popup::isFinishing);
		backFromPopup(menu);
		waitFor(() -> notes(info).size() == 2 && notes(info).contains("Call in May"));

		LinearLayout rows = (LinearLayout) info.getView().findViewById(R.id.coninfo_ll_notes);
		// Assumes each row has a tagged text, so that notes(info).get(i) belongs to row i.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (notes(info).get(i).equals("Call in May"))
				rows.getChildAt(i).performClick();
		PopupAddNote edit = next(menu);
		EditText text = (EditText) edit.findViewById(R.id.popup_addnote_text);
		assertEquals("Call in May", text.getText().toString());
		// "Call in June " is 13 characters, so the text is 173 long; the field keeps the first
		// 159, and the counter shows 159 of 160.
		text.setText("Call in June " + "x".repeat(160));
		assertEquals(159, text.getText().length());
		assertEquals("159/160", ((TextView) edit.findViewById(R.id.popup_addnote_charcount)).getText().toString());
		text.getText().insert(text.getSelectionStart(), "y"); // typing on at the limit adds nothing
		edit.findViewById(R.id.popup_addnote_save).performClick();
		waitFor(edit::isFinishing);

		ArrayList<String> saved = new ArrayList<String>();
		// Edited in place: the server still holds two notes, in their original order.
		for (CardService.Note n : server.contactsOf(EMAIL).get(0).notes)
			saved.add(n.text);
		assertEquals(Arrays.asList("Met at the fair", ("Call in June " + "x".repeat(160)).substring(0, 159)), saved);
	}
}
