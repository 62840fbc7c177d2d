/*
 * Drives the app's background work from outside: after logging in through JobsBase, the tests fake
 * incoming SMS broadcasts, push intents, widget taps and network states, then check what the app
 * wrote to LocalOperations, to the gateway table and to the card service in server. The helpers at
 * the bottom tie this together. startedActivity and run drain the shadow application's start
 * queues under waitFor and turn the intents the app sent into running activities and services,
 * while push, checkNetwork and receiveSms build the system intents that set each job off. The
 * class-level @Config installs HomeScreen for every test, and forgetWidgetSelection resets the
 * widget's card pick after each one.
 */
package com.branenor.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;

import com.branenor.JobsBase;
import com.branenor.controllers.activities.Login;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.activities.ShareCard;
import com.branenor.controllers.fragments.Contactinfo;
import com.branenor.controllers.fragments.Contacts;
import com.branenor.controllers.fragments.Settings;
import com.branenor.controllers.widget.FastShareIntentReceiver;
import com.branenor.controllers.widget.FastShareWidget;
import com.branenor.controllers.widget.WidgetCardSelection;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.Contact;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.branenor.models.SQLHelper;
import com.branenor.services.GcmIntentService;
import com.branenor.services.NetworkService;
import com.branenor.services.SmsGatewaySender;
import com.branenor.stub.CardService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs: SMS gateway settings and auto-reply, home-screen widget, push messages, Wi-Fi check. */
@Config(shadows = BackgroundJobsTest.HomeScreen.class)
public class BackgroundJobsTest extends JobsBase {

	/** The home screen: a provider-wide widget update reaches every widget of that provider, as the system does. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Routes the provider-wide update to the per-id overload with every id getAppWidgetIds
		 * returns for that provider, so widgets made with createWidget get the new views and their
		 * header text can be read after an update.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * setSelectedCard is static, so a card picked in one test would otherwise still be selected
	 * when the next test builds a widget.
	 */
	@After
	public void forgetWidgetSelection() {
		FastShareWidget.setSelectedCard(null);
	}

	// ---- SMS gateway settings ----

	@Test
	public void gatewaySwitchesAskBeforeTurningOnAndKeywordIsKept() {
		Menu menu = logIn();
		SettingsSMSGatewayView gw = openGatewaySettings(menu);
		// The keyword field stays hidden while the gateway is off.
		assertEquals(View.GONE, gw.keyword.getVisibility());

		// Switching on opens a confirmation dialog, and the stored flag stays false until its
		// positive button is pressed.
		gw.enable.performClick();
		assertFalse(LocalOperations.isSMSGatewayEnable(app()));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(LocalOperations.isSMSGatewayEnable(app()));
		assertEquals(View.VISIBLE, gw.keyword.getVisibility());
		gw.keywordText().setText("card");

		// The international switch also asks first; answering no leaves both the switch and the
		// stored flag off.
		gw.international.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(gw.international.isChecked());
		assertFalse(LocalOperations.isInternationalNrAllowed(app()));

		// Leaving and reopening builds new views, so the checks below show that the switch and
		// keyword were read back from storage rather than kept in old widgets.
		menu.onBackPressed();
		gw = openGatewaySettings(menu);
		assertTrue(gw.enable.isChecked());
		assertEquals("card", gw.keywordText().getText().toString());
		assertEquals("card", LocalOperations.getSMSGatewatKeyword(app()));

		// turning off needs no answer
		gw.enable.performClick();
		assertFalse(LocalOperations.isSMSGatewayEnable(app()));
		assertEquals(View.GONE, gw.keyword.getVisibility());
	}

	// ---- SMS gateway auto-reply ----

	@Test
	public void gatewayRepliesWithActiveCardLink() throws Exception {
		logIn();
		// Waits until login has stored the cards and the user on the phone before any SMS arrives.
		waitFor(() -> LocalOperations.getFromPhone(app(), "bcs") != null && LocalOperations.getFromPhone(app(), "user") != null);
		// A Danish SIM makes +45 senders domestic; foreign senders are covered in the next test.
		simCountry("dk");
		LocalOperations.setEnableSMSGateway(app(), true);

		// The queued row keeps the sender and the words after the keyword, so "Bc Bob Smith"
		// becomes "+4512345678 Bob Smith".
		receiveSms("+4512345678", "Bc Bob Smith");
		assertEquals(List.of("+4512345678 Bob Smith"), queued());
		// The receiver started SmsGatewaySender; run builds it, and the reply is sent from its
		// worker thread, hence the wait below.
		SmsGatewaySender sender = run(SmsGatewaySender.class);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("+4512345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The reply links the first card the service holds for EMAIL and ends with the user's
		// name.
		String uid = server.cardsOf(EMAIL).get(0).uid;
		assertEquals("Hi Bob Smith!\nClick the link below to get my business card:\n" + server.url() + "/cards/" + uid
				+ "\nBest regards,\nAnna Berg", sms.getLastSentTextMessageParams().getText());
		// a message that comes while the worker runs is left to that one worker
		Thread runner = (Thread) field(sender, "tRunner");
		receiveSms("+4587654321", "Bc Eva");
		// A second start while the worker runs stops itself, and the tRunner it holds is the same
		// Thread object, so one worker serves both rows.
		SmsGatewaySender second = run(SmsGatewaySender.class);
		waitFor(() -> shadowOf(second).isStoppedBySelf());
		assertSame(runner, field(second, "tRunner"));
		// the sender's loop sleeps 15 s between looks at the queue: wake it for the next row, then to find none and end
		runner.interrupt();
		// After the first interrupt the worker picks up the second row and replies to +4587654321.
		waitFor(() -> sms.getLastSentTextMessageParams().getDestinationAddress().equals("+4587654321"));
		// The second interrupt wakes it to an empty queue and it ends; join gives it up to 5 s
		// before the liveness check.
		runner.interrupt();
		runner.join(5000);
		assertFalse(runner.isAlive());
		// The reply also saved the sender on the service as a contact, with the number from the
		// SMS and the name from its text.
		CardService.Contact bob = server.contactsOf(EMAIL).get(0);
		assertEquals("+4512345678", bob.phone);
		assertEquals("Bob Smith", bob.name);
		// Each row is removed once answered.
		assertEquals(List.of(), queued());
	}

	@Test
	public void gatewayQueuesOnlyKeywordMessagesFromAllowedNumbers() {
		simCountry("dk");
		// With the gateway off nothing is queued, even for a bare keyword.
		receiveSms("+4512345678", "Bc");
		assertEquals(List.of(), queued());

		// Of the next four only the last passes: the first lacks the keyword, "Bcx" is not the
		// keyword, +46 is foreign to a dk SIM, and "bc" matches in lower case with no name, giving
		// "+4587654321 " with an empty name.
		LocalOperations.setEnableSMSGateway(app(), true);
		receiveSms("+4512345678", "Hello there");
		receiveSms("+4512345678", "Bcx Eva");
		receiveSms("+4612345678", "Bc Eva");
		receiveSms("+4587654321", "bc");
		assertEquals(List.of("+4587654321 "), queued());

		// Allowing international numbers lets the +46 sender through; rows are read in id order,
		// so it follows the earlier one.
		LocalOperations.setEnableInternationalNr(app(), true);
		receiveSms("+4612345678", "Bc Eva");
		assertEquals(List.of("+4587654321 ", "+4612345678 Eva"), queued());
	}

	// ---- home-screen fast-share widget ----

	@Test
	public void widgetSharesActiveCardAndFollowsPickedCard() {
		Menu menu = logIn();
		// Adds a company card on the service; drawer row 1 reloads the cards until both are
		// stored.
		serverCompanyCard("Work card", "Company");
		clickDrawer(menu, 1);
		waitFor(() -> storedCards().size() == 2);

		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
		// createWidget runs the provider's update at once, so the header already shows the user's
		// own card title.
		int id = home.createWidget(FastShareWidget.class, R.layout.widget_layout);
		assertEquals("Anna Berg", text(home.getViewFor(id), R.id.widget_lbl_header));
		// The SMS button opens ShareCard with the share type and the card as a serializable extra.
		home.getViewFor(id).findViewById(R.id.widget_btn_sms_share).performClick();
		Intent share = startedActivity(ShareCard.class);
		assertEquals("sms", share.getStringExtra(ShareCard.SHARE_TYPE));
		assertEquals("Anna Berg", ((BusinessCard) share.getSerializableExtra(ShareCard.CARD_TO_SHARE)).getBcTitle());

		// Tapping the header opens the card picker.
		home.getViewFor(id).findViewById(R.id.widget_lbl_header).performClick();
		WidgetCardSelection selection = open(WidgetCardSelection.class);
		ListView cards = (ListView) selection.findViewById(R.id.widget_select_card_list);
		assertEquals(2, cards.getAdapter().getCount());
		for (int i = 0; i < 2; i++) // the picker marks no card as the active one
			assertEquals(View.GONE, cards.getAdapter().getView(i, null, cards).findViewById(R.id.row_child_activemarker).getVisibility());
		// The list order is not fixed, so the position of "Work card" is looked up rather than
		// assumed.
		int pos = ((BusinessCard) cards.getAdapter().getItem(0)).getBcTitle().equals("Work card") ? 0 : 1;
		// Picking it reaches the widget through HomeScreen, and the header changes to title and
		// company on two lines.
		cards.performItemClick(cards.getAdapter().getView(pos, null, cards), pos, pos);
		waitFor(() -> text(home.getViewFor(id), R.id.widget_lbl_header).equals("Work card\nCompany"));
		// the picked card goes to the app's own receiver only
		Intent picked = shadowOf((Application) app()).getBroadcastIntents().stream()
				.filter(i -> "com.branenor.intent.action.SHARE_CARD_SELECTED".equals(i.getAction())).findFirst().get();
		// An explicit component means only FastShareIntentReceiver gets the pick.
		assertEquals(new ComponentName(app(), FastShareIntentReceiver.class), picked.getComponent());

		// The email button now shares the picked company card, id 900, not the one shown before.
		home.getViewFor(id).findViewById(R.id.widget_btn_email_share).performClick();
		share = startedActivity(ShareCard.class);
		assertEquals("email", share.getStringExtra(ShareCard.SHARE_TYPE));
		assertEquals(900, ((BusinessCard) share.getSerializableExtra(ShareCard.CARD_TO_SHARE)).getBcId());
	}

	@Test
	public void widgetOpensLoginWhenLoggedOut() {
		Menu menu = logIn();
		// Waits for the stored card so the widget has something to show before logout.
		waitFor(() -> storedCards().size() == 1);
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
		int id = home.createWidget(FastShareWidget.class, R.layout.widget_layout);

		// Drawer row 5 logs out and starts Login.
		clickDrawer(menu, 5);
		startedActivity(Login.class);
		// Logging out also refreshes the widget's header.
		assertEquals("Branenor\nNot logged in", text(home.getViewFor(id), R.id.widget_lbl_header));
		// Both share buttons and the header now start Login instead of sharing or picking.
		home.getViewFor(id).findViewById(R.id.widget_btn_email_share).performClick();
		startedActivity(Login.class);
		home.getViewFor(id).findViewById(R.id.widget_lbl_header).performClick();
		startedActivity(Login.class);
	}

	// ---- push messages ----

	@Test
	public void pushUpdatesRefreshCardsUserAndCountries() {
		logIn();
		BranenorApplication app = app();
		waitFor(() -> app.getOnlineUser() != null);
		// logging in registered for push and handed the id to the service
		waitFor(() -> !LocalOperations.getPreferences(app)[1].isEmpty()
				&& LocalOperations.getPreferences(app)[1].equals(server.user(EMAIL).regid));

		// Service data is changed under its lock, the same one the app's requests go through.
		synchronized (server) {
			server.user(EMAIL).cards.get(0).name = "Anna at home";
			server.user(EMAIL).firstname = "Annie";
		}
		// Each push names what changed: businesscard refetches the cards, userinfo the user and
		// countries the country list, and each change is found by polling app state.
		push("message", "update", "type", "businesscard");
		waitFor(() -> app.getBcs().get(0).getBcTitle().equals("Anna at home"));
		push("message", "update", "type", "userinfo");
		waitFor(() -> app.getOnlineUser().getFirstname().equals("Annie"));

		// No countries are stored before the push; after it there are six.
		assertNull(LocalOperations.getCountries(app));
		push("message", "update", "type", "countries");
		waitFor(() -> LocalOperations.getCountries(app) != null);
		assertEquals(6, LocalOperations.getCountries(app).length());
	}

	@Test
	public void pushNotificationOpensContactAndPushLogoutLogsOut() throws Exception {
		logIn();
		// Bob is added as a service contact so the notification can be matched to him by mail.
		synchronized (server) {
			CardService.Contact bob = new CardService.Contact();
			bob.id = 901;
			bob.name = "Bob";
			bob.mail = "bob@example.com";
			server.user(EMAIL).contacts.add(bob);
		}
		// Waits until a push registration id is stored.
		waitFor(() -> !LocalOperations.getPreferences(app())[1].isEmpty());

		// A notify push posts a notification whose text is the message as sent.
		push("message", "notify", "msg", "bob@example.com shared his business card with you");
		NotificationManager nm = (NotificationManager) app().getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 1);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals("bob@example.com shared his business card with you",
				posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A second notify with just the address posts a second notification, and the first stays.
		push("message", "notify", "msg", "bob@example.com");
		waitFor(() -> shadowOf(nm).size() == 2);
		// The intent the first notification fires opens Login.
		Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		// with a stored session Login finishes in onStart, so the system does not resume it
		Robolectric.buildActivity(Login.class, tapped).create().start();
		// Menu, started from Login, opens the contact info fragment for the contact whose mail
		// appears in the message.
		Menu menu = open(Menu.class);
		waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag(Contacts.FRAG_CONTACT_INFO) != null);
		Contact shown = (Contact) menu.getSupportFragmentManager().findFragmentByTag(Contacts.FRAG_CONTACT_INFO)
				.getArguments().getSerializable(Contactinfo.SELECTED_CONTACT);
		assertEquals("bob@example.com", shown.getEmail());

		// A logout push starts Login and clears the token, the stored cards and the stored user.
		push("message", "update", "type", "logout");
		startedActivity(Login.class);
		assertEquals("", LocalOperations.getToken(app()));
		assertNull(LocalOperations.getFromPhone(app(), "bcs"));
		assertNull(LocalOperations.getFromPhone(app(), "user"));
	}

	@Test
	public void pushWhileAppClosedStoresUserAndCards() {
		logIn();
		// Both files must exist first so the rewrite below can be told from the initial save.
		waitFor(() -> storedCards().size() == 1 && LocalOperations.getFromPhone(app(), "user") != null);
		// With no left side menu set, the pushes below are checked through the phone files.
		app().setLeftSideMenu(null);
		synchronized (server) {
			server.user(EMAIL).cards.get(0).name = "Anna at home";
			server.user(EMAIL).firstname = "Annie";
		}
		push("message", "update", "type", "userinfo");
		// the files are rewritten in the background, so a read may find nothing for a moment
		waitFor(() -> LocalOperations.getFromPhone(app(), "user") instanceof FlexUser
				&& ((FlexUser) LocalOperations.getFromPhone(app(), "user")).getFirstname().equals("Annie"));
		push("message", "update", "type", "businesscard");
		waitFor(() -> storedCards().stream().anyMatch(c -> c.getBcTitle().equals("Anna at home")));
	}

	// ---- Wi-Fi check ----

	@Test
	public void wifiCheckStoresValidity() {
		logIn();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
		// A connected Wi-Fi NetworkInfo; the current active one, kept as mobile, is used to switch
		// back later.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);

		// nothing listens on port 1
		System.setProperty("branenor.netcheck", "http://127.0.0.1:1/check");
		// checkConnectivity starts NetworkService, which requests the branenor.netcheck URL; the
		// refused connection ends in an invalid result.
		checkNetwork();
		waitFor(() -> !LocalOperations.isConnectionValid(app()));
		// On Wi-Fi an invalid check makes isNetworkConnected false.
		assertFalse(BranenorApplication.isNetworkConnected(app()));
		// the validity only counts on Wi-Fi
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertTrue(BranenorApplication.isNetworkConnected(app()));

		shadowOf(cm).setActiveNetworkInfo(wifi);
		System.setProperty("branenor.netcheck", server.url() + "/check");
		// Pointed at the service's /check, the same run stores the connection as valid.
		checkNetwork();
		waitFor(() -> LocalOperations.isConnectionValid(app()));
		assertTrue(BranenorApplication.isNetworkConnected(app()));
	}

	// ---- helpers ----

	private static BranenorApplication app() {
		// The running application, cast to the app's own class for its card and user getters.
		return (BranenorApplication) RuntimeEnvironment.getApplication();
	}

	private void clickDrawer(Menu menu, int row) {
		ListView drawer = (ListView) menu.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		// Runs the main looper's pending work so the fragment the row opens is attached before the
		// caller looks it up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gateway settings screen: Account in the drawer, then "SMS Gateway" in its options list. */
	private SettingsSMSGatewayView openGatewaySettings(Menu menu) {
		// Drawer row 4 opens Settings, and option 0 then opens the gateway fragment under
		// FRAG_SMS_GATEWAY.
		clickDrawer(menu, 4);
		Settings settings = (Settings) menu.getSupportFragmentManager().findFragmentByTag(Menu.FRAG_SETTINGS);
		ListView options = (ListView) settings.getView().findViewById(R.id.f_settings_lv_options);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		// Views are looked up afresh on each call because reopening the screen builds new ones.
		return new SettingsSMSGatewayView(menu.getSupportFragmentManager().findFragmentByTag(Settings.FRAG_SMS_GATEWAY).getView());
	}

	/**
	 * Holds the gateway screen's two switches and the keyword container, found by id in the
	 * fragment's view.
	 */
	private static class SettingsSMSGatewayView {
		final Switch enable, international;
		final View keyword;

		SettingsSMSGatewayView(View v) {
			enable = (Switch) v.findViewById(R.id.f_gateway_swtch_enable);
			international = (Switch) v.findViewById(R.id.f_gateway_swtch_international);
			keyword = v.findViewById(R.id.f_gateway_fl_keyword);
		}

		EditText keywordText() {
			// The keyword container is a float-label view whose inner EditText uses the library's
			// edit_text id.
			return (EditText) keyword.findViewById(com.iangclifton.android.floatlabel.R.id.edit_text);
		}
	}

	/**
	 * Presses a button of the newest dialog, which must be showing, then idles the main looper so
	 * its handler has run before the caller asserts.
	 */
	private void answer(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<BusinessCard> storedCards() {
		ArrayList<BusinessCard> cards = (ArrayList<BusinessCard>) LocalOperations.getFromPhone(app(), "bcs");
		// A missing file reads as null and becomes an empty list, so size checks can poll before
		// login has saved anything.
		return cards == null ? new ArrayList<BusinessCard>() : cards;
	}

	/** Waits for the app to start an activity of this class (skipping others) and returns its intent. */
	private Intent startedActivity(Class<? extends Activity> cls) {
		// A one-slot array carries the match out of the lambda, since captured locals must be
		// effectively final.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Drains the queue, so starts of other classes are consumed and cannot be found by a
			// later call.
			while ((i = shadowOf((Application) app()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					return (found[0] = i) != null;
			return false;
		});
		return found[0];
	}

	private <T extends Activity> T open(Class<T> cls) {
		// setup takes the activity through create, start and resume with the intent the app sent.
		return Robolectric.buildActivity(cls, startedActivity(cls)).setup().get();
	}

	/** Waits for the app to start this service and runs it as the system would. */
	private <T extends Service> T run(Class<T> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf((Application) app()).getNextStartedService()) != null)
				if (i.getComponent().getClassName().equals(cls.getName()))
					return (found[0] = i) != null;
			return false;
		});
		// Creates the service, then delivers the intent with flags 0 and start id 1.
		return Robolectric.buildService(cls, found[0]).create().startCommand(0, 1).get();
	}

	/** A push message as delivered to the app's push receiver. */
	private void push(String... extras) {
		// Extras are read as key, value pairs: push("message", "update", "type", "logout") sets
		// message=update and type=logout.
		Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.branenor.flextownapp");
		for (int i = 0; i < extras.length; i += 2)
			msg.putExtra(extras[i], extras[i + 1]);
		// The receiver starts GcmIntentService, and run waits for that start and runs the service.
		app().sendOrderedBroadcast(msg, null);
		run(GcmIntentService.class);
	}

	private void checkNetwork() {
		app().checkConnectivity();
		run(NetworkService.class);
	}

	private static void simCountry(String iso) {
		shadowOf((TelephonyManager) app().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
	}

	private static void receiveSms(String from, String body) {
		// The pdus extra is an array of raw PDUs, here one built by pdu; idling lets the receiver
		// run before the caller checks the queue.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, body)});
		app().sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU from an international number, body in UCS-2. */
	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Drops the leading "+", since the 0x91 type byte marks the number international.
		String digits = from.substring(1);
		o.write(0x00); // no service centre
		o.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		o.write(digits.length());
		o.write(0x91); // international number
		// An odd digit count is padded with F to fill the last byte.
		String bcd = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < bcd.length(); i += 2)
			o.write(Integer.parseInt("" + bcd.charAt(i + 1) + bcd.charAt(i), 16));
		o.write(0x00); // protocol
		o.write(0x08); // UCS-2
		o.write(new byte[]{0x52, 0x50, 0x10, 0x21, 0x43, 0x00, 0x00}, 0, 7); // time stamp
		// UCS-2 is written as UTF-16BE, and the length byte counts octets, so "Bc Eva" gives 12.
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	/** The gateway's queue, "number name" per row. */
	private static List<String> queued() {
		// Reads the gateway table through the app's own SQLHelper, ordered by its id column;
		// number and name are joined by a space, so an empty name leaves a trailing space.
		SQLHelper helper = new SQLHelper(app());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(SQLHelper.TABLE_NAME_SMSGATEWAY, new String[]{SQLHelper.COLUMN_NUMBER_GATEWAY, SQLHelper.COLUMN_NAME},
				null, null, null, null, SQLHelper.COLUMN_ID_SMSGATEWAY);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(0) + " " + c.getString(1));
		c.close();
		helper.close();
		return rows;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, and setAccessible opens the
		// private field.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
