/*
 * Runs the card screens end to end from a logged-in Menu: the tests tap Home's pager pages, the
 * drawer, grid tiles and options items, then check both the app's card list from getBcs and the
 * records server holds. started and build work as a pair: started drains an activity's start queue
 * up to the first intent of the wanted class, and build creates and resumes that activity from the
 * intent. Loads finish off the main thread, so app state is polled with waitFor, and test-side
 * changes to server records go through onServer to take the service's lock. The after method
 * clears returnNoConnection, which two tests set to make the app act offline.
 */
package com.branenor.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branenor.JobsBase;
import com.branenor.controllers.activities.ActivateCard;
import com.branenor.controllers.activities.EditCardDetails;
import com.branenor.controllers.activities.EditCardWidgets;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.activities.ShareCard;
import com.branenor.controllers.activities.WidgetEdit;
import com.branenor.controllers.activities.WidgetList;
import com.branenor.controllers.fragments.CardOverview;
import com.branenor.controllers.fragments.Home;
import com.branenor.div.Functions;
import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.imported.CircularImageView;
import com.branenor.imported.DynamicGridView;
import com.branenor.models.LocalOperations;
import com.branenor.popups.PopupShare;
import com.branenor.stub.CardService;

import java.net.Authenticator;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card jobs: main screen, card overview, card editor, card details, adding, editing and
 * deleting widgets. Each runs from Login against the stand-in card service.
 */
public class CardsTest extends JobsBase {

	/**
	 * The running application, read once per test instance.
	 */
	private final BranenorApplication app = (BranenorApplication) RuntimeEnvironment.getApplication();

	@After
	public void online() {
		// returnNoConnection is static, so a test that fails while it is set would otherwise leave
		// later tests offline.
		BranenorApplication.returnNoConnection = false;
	}

	@Test
	public void homeShowsTheCardsAddsOneOpensTheEditorAndShares() {
		Menu menu = logIn();
		waitFor(() -> texts(page(home(menu), 0)).contains("Anna Berg"));
		CardService.Card personal = server.cardsOf(EMAIL).get(0);
		// Gives the personal card a position, a company and two widgets on the service; the app
		// sees them only after the reload below.
		onServer(() -> {
			personal.position = "Designer";
			personal.companyname = "Berg AS";
			return null;
		});
		serverWidget(personal, 931, "twitter");
		serverWidget(personal, 932, "youtube");

		drawer(menu, 1); // Main reloads the cards
		Home home = home(menu);
		waitFor(() -> texts(page(home, 0)).containsAll(Arrays.asList("Anna Berg", "Designer", "Berg AS")));
		// the profile picture and one circle per widget, the details one included
		assertEquals(4, circles((ViewGroup) page(home, 0).findViewById(R.id.v_bcard_container)));
		// Index 2 is the last widget added; waiting for its picture means the downloads ran before
		// the Authenticator check.
		waitFor(() -> app.getBcs().get(0).getWidgets().get(2).isPictureLoaded());
		assertNull(Authenticator.getDefault()); // the downloads leave no sign-in for other hosts

		ViewPager pager = (ViewPager) home.getView().findViewById(R.id.home_vp_cards);
		// With one card, pager position 1 is the add page, found by its tag -1.
		pager.setCurrentItem(1);
		waitFor(() -> page(home, -1) != null);
		page(home, -1).findViewById(R.id.v_bcard_add_card).performClick();
		// Adding creates a record on the service and inserts the card before the add page, giving
		// three pages with position 1 now the new card.
		waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
		assertEquals(2, server.cardsOf(EMAIL).size());
		assertEquals(server.cardsOf(EMAIL).get(1).id, app.getBcs().get(1).getBcId());

		// the new card is the user's own: its editor opens and its details are saved
		waitFor(() -> page(home, 1) != null);
		// Tapping the card opens its editor with the card's position in BUNDLE_CARD_POSITION.
		page(home, 1).findViewById(R.id.v_bcard_container).performClick();
		Intent editor = started(menu, EditCardWidgets.class);
		assertEquals(1, editor.getIntExtra(EditCardWidgets.BUNDLE_CARD_POSITION, -1));
		fillInNewCard(editor, 1);

		// Share opens PopupShare; each pass builds a fresh popup from the same intent, row 0
		// picking email and row 1 sms for the current card, and the popup finishes after the pick.
		home.getView().findViewById(R.id.home_btn_share).performClick();
		Intent share = started(menu, PopupShare.class);
		for (int row = 0; row < 2; row++) {
			PopupShare popup = build(share);
			ListView rows = (ListView) popup.findViewById(R.id.lv_share_card);
			rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
			Intent toShareCard = started(popup, ShareCard.class);
			assertEquals(row == 0 ? "email" : "sms", toShareCard.getStringExtra("type"));
			assertEquals(server.cardsOf(EMAIL).get(1).id, ((BusinessCard) toShareCard.getSerializableExtra("com.branenor.card.to.be.shared")).getBcId());
			assertTrue(popup.isFinishing());
		}

		// both own cards are in the Personal group: a reload keeps them in the service's order
		List<BusinessCard> shown = app.getBcs();
		drawer(menu, 1);
		// A different list object shows that the reload replaced the cards.
		waitFor(() -> app.getBcs() != shown);
		assertEquals(server.cardsOf(EMAIL).get(1).id, app.getBcs().get(1).getBcId());
	}

	@Test
	public void offlineHomeShowsTheStoredCardsAndCannotAddOne() {
		Menu menu = logIn();
		waitFor(() -> texts(page(home(menu), 0)).contains("Anna Berg") && LocalOperations.getFromPhone(app, "bcs") != null);
		// a later start without a network: only the stored copies are left
		app.setBcs(new ArrayList<BusinessCard>());
		app.setOnlineUser(null);
		// With the static flag set the app acts as if it has no network.
		BranenorApplication.returnNoConnection = true;

		// A new Menu with no cards in memory and no user falls back to the cards stored on the
		// phone.
		Menu offline = Robolectric.buildActivity(Menu.class).setup().get();
		Home home = home(offline);
		waitFor(() -> texts(page(home, 0)).contains("Anna Berg"));
		((ViewPager) home.getView().findViewById(R.id.home_vp_cards)).setCurrentItem(1);
		waitFor(() -> page(home, -1) != null);
		// Adding needs the network, so it only toasts and the service keeps one card.
		page(home, -1).findViewById(R.id.v_bcard_add_card).performClick();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.cardsOf(EMAIL).size());
	}

	@Test
	public void cardOverviewGroupsRefreshesAndAddsACardIntoTheEditor() {
		Menu menu = logIn();
		// Drawer row 2 opens CardOverview.
		drawer(menu, 2);
		CardOverview overview = (CardOverview) menu.getSupportFragmentManager().findFragmentByTag(Menu.FRAG_OVERVIEW);
		ExpandableListView list = (ExpandableListView) overview.getView().findViewById(R.id.cardoverview_elv_cards);
		// Only the Personal group is shown at first, and it is expanded.
		waitFor(() -> groups(list).equals(Arrays.asList("Personal")) && list.isGroupExpanded(0));

		// the company makes its card the preferred one; a pull brings it in with its group open
		CardService.Card acme = serverCompanyCard("Acme sales", "acme");
		// Marks acme as the only active card on the service.
		onServer(() -> {
			for (CardService.Card c : server.user(EMAIL).cards)
				c.active = c == acme;
			return null;
		});
		// onRefresh is the pull handler; afterwards the active card's group is the expanded one.
		overview.onRefresh();
		waitFor(() -> groups(list).equals(Arrays.asList("Personal", "Acme")));
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));

		// The add item creates a third card and opens its editor, and the groups stay the same.
		menu.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item(menu, R.id.cardoverview_menuitem_add));
		Intent editor = started(menu, EditCardWidgets.class);
		assertEquals(3, server.cardsOf(EMAIL).size());
		assertEquals(Arrays.asList("Personal", "Acme"), groups(list));
		// The position extra indexes app.getBcs(), and there it names the new service record.
		int position = editor.getExtras().getInt(EditCardWidgets.BUNDLE_CARD_POSITION);
		assertEquals(server.cardsOf(EMAIL).get(2).id, app.getBcs().get(position).getBcId());
		fillInNewCard(editor, 2);
	}

	@Test
	public void cardEditorRefreshesReordersViewsPrefersAndDeletesTheCard() {
		Menu menu = logIn();
		waitFor(() -> app.getBcs().size() == 1);
		// acme gets widgets 911 and 912, and drawer row 1 reloads so Home shows it at index 1.
		CardService.Card acme = serverCompanyCard("Acme sales", "acme");
		serverWidget(acme, 911, "twitter");
		serverWidget(acme, 912, "youtube");
		drawer(menu, 1);
		EditCardWidgets editor = build(openEditor(menu, 1));
		DynamicGridView grid = (DynamicGridView) editor.findViewById(R.id.gv_widgets);
		// Grid items read as widget ids, with -1 for the details tile first.
		assertEquals(Arrays.asList("-1", "911", "912"), grid(grid));

		serverWidget(acme, 913, "linkedin");
		// A refresh picks up 913 from the service.
		editor.onRefresh();
		waitFor(() -> grid(grid).size() == 4);

		// The drag swaps the two tiles: -1, 911, 912, 913 becomes -1, 913, 912, 911.
		drag(grid, 3, 1);
		assertEquals(Arrays.asList("-1", "913", "912", "911"), grid(grid));
		// Done sends the order, and once it is accepted the app's second card has 913 right after
		// details.
		editor.findViewById(R.id.editcard_btn_edit_done).performClick();
		waitFor(() -> app.getBcs().get(1).getWidgets().get(1).getWidgetId() == 913); // the accepted order
		// The service numbers sort in display order: 913 gets 1 and 911 gets 3.
		assertEquals(Arrays.asList(3, 2, 1), onServer(() -> Arrays.asList(acme.widgets.get(0).sort, acme.widgets.get(1).sort, acme.widgets.get(2).sort)));

		// the service refuses an order naming a widget it deleted meanwhile: the order goes back
		onServer(() -> acme.widgets.remove(1));
		// This drag swaps 913 and 912; the refused order puts the grid back to the last accepted
		// one.
		drag(grid, 1, 2);
		editor.findViewById(R.id.editcard_btn_edit_done).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Couldn't sort widgets"));
		assertEquals(Arrays.asList("-1", "913", "912", "911"), grid(grid));

		// a refresh begun before the next drag lands during it; offline, the order goes back
		drag(grid, 1, 2);
		// The refresh drops 912, leaving three tiles; Done while offline then undoes the drag, so
		// the grid shows the refreshed order.
		editor.onRefresh();
		waitFor(() -> grid(grid).size() == 3);
		BranenorApplication.returnNoConnection = true;
		editor.findViewById(R.id.editcard_btn_edit_done).performClick();
		assertEquals(Arrays.asList("-1", "913", "911"), grid(grid));
		BranenorApplication.returnNoConnection = false;

		// View opens ActivateCard with a WebView loading the card's URL, signed as assertSigned
		// checks.
		editor.onOptionsItemSelected(item(editor, R.id.menuitem_view));
		ActivateCard view = build(started(editor, ActivateCard.class));
		assertSigned(shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl(), server.url() + "/cards/" + acme.uid + "?");

		// Activate makes acme the preferred card both on the service and in the app, and the
		// personal card loses the flag in both.
		editor.onOptionsItemSelected(item(editor, R.id.menuitem_activate));
		waitFor(() -> app.getActivateCard() == app.getBcs().get(1));
		assertTrue(server.cardsOf(EMAIL).get(1).active);
		assertFalse(server.cardsOf(EMAIL).get(0).active);
		assertFalse(app.getBcs().get(0).isActiveCard());

		// Delete asks first; after yes the card leaves both app and service, and within 500 ms of
		// main-looper time the editor is finishing.
		editor.onOptionsItemSelected(item(editor, R.id.menuitem_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getBcs().size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(editor.isFinishing());
		assertEquals(1, server.cardsOf(EMAIL).size());
	}

	@Test
	public void cardDetailsAreSavedWithTheAddressAndANewCountry() {
		Menu menu = logIn();
		EditCardDetails details = openDetails(menu, 0);
		field(details, R.id.et_bc_title).setText("Designer");
		field(details, R.id.et_bc_company).setText("Berg AS");
		field(details, R.id.et_bc_mobile).setText("+47 912 34 567");
		field(details, R.id.et_bc_city).setText("Bergen");
		Spinner countries = (Spinner) details.findViewById(R.id.spinner1);
		// Selects Norway by its label, so the spinner's order is not assumed.
		for (int i = 0; i < countries.getCount(); i++)
			if (countries.getItemAtPosition(i).toString().equals("Norway"))
				countries.setSelection(i);
		// the service has put another address on the card meanwhile: the address update fails
		CardService.Card card = server.cardsOf(EMAIL).get(0);
		// Shifts the address id by 1000 so the app's update names an address the service lacks,
		// and the id is put back after the failed save.
		onServer(() -> card.address.id += 1000);
		details.onOptionsItemSelected(item(details, R.id.menuitem_save));
		waitFor(() -> "Card details not saved, please try again later".equals(ShadowToast.getTextOfLatestToast()));
		// A failed save keeps the screen open for another try.
		assertFalse(details.isFinishing());
		onServer(() -> card.address.id -= 1000);
		details.onOptionsItemSelected(item(details, R.id.menuitem_save));

		waitFor(details::isFinishing);
		assertEquals("Card details saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Designer", card.position);
		assertEquals("Berg AS", card.companyname);
		// The number is stored without spaces: "+47 912 34 567" becomes "+4791234567".
		assertEquals("+4791234567", card.mobile);
		assertEquals("Bergen", card.address.city);
		assertEquals(3, card.address.countryId);
		assertEquals("Norway", card.address.countryName);
	}

	@Test
	public void cardDetailsRefuseABadNumberAndKeepCompanyCardsReadOnly() {
		Menu menu = logIn();
		waitFor(() -> app.getBcs().size() == 1);
		serverCompanyCard("Acme sales", ""); // a company card in no group
		// Drawer row 1 reloads so the company card shows at index 1.
		drawer(menu, 1);
		EditCardDetails details = openDetails(menu, 0);
		field(details, R.id.et_bc_title).setText("Designer");
		field(details, R.id.et_bc_mobile).setText("123");
		// a number invalid in the SIM's country is tried last where the phone is, and with location off no provider is found
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimCountryIso("dk");
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
		// Save refuses at once with a toast; idling then shows nothing later finishes the screen,
		// and the service's position stays empty.
		details.onOptionsItemSelected(item(details, R.id.menuitem_save));
		assertEquals("Mobile number is invalid", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(details.isFinishing());
		assertEquals("", server.cardsOf(EMAIL).get(0).position);
		assertTrue(field(details, R.id.et_bc_name).isEnabled());

		// The company card locks name and email but leaves mobile editable, and shows the
		// limited-editing notice.
		EditCardDetails company = openDetails(menu, 1);
		assertFalse(field(company, R.id.et_bc_name).isEnabled());
		assertFalse(field(company, R.id.et_bc_email).isEnabled());
		assertTrue(field(company, R.id.et_bc_mobile).isEnabled());
		assertEquals(View.VISIBLE, company.findViewById(R.id.editcard_tv_limited_editing).getVisibility());
	}

	@Test
	public void addAWidgetFromTheGroupedList() {
		Menu menu = logIn();
		EditCardWidgets editor = build(openEditor(menu, 0));
		// Add opens WidgetList, which shows its list once the catalogue arrives: one group with
		// five entries.
		editor.findViewById(R.id.editcard_w_ll_addnew).performClick();
		Intent toList = started(editor, WidgetList.class);
		WidgetList list = build(toList);
		ExpandableListView widgets = (ExpandableListView) list.findViewById(R.id.widgetlist_lv_widgets);
		waitFor(() -> widgets.getVisibility() == View.VISIBLE);
		ExpandableListAdapter adapter = widgets.getExpandableListAdapter();
		assertEquals(Arrays.asList("Widgets"), groups(widgets));
		assertEquals(5, adapter.getChildrenCount(0));

		// Flat position 1 is the first child of group 0, after the header at 0; tapping it creates
		// the widget on the service, opens WidgetEdit and finishes the list.
		widgets.performItemClick(adapter.getChildView(0, 0, false, null, widgets), 1, 0);
		WidgetEdit edit = build(started(list, WidgetEdit.class));
		assertTrue(list.isFinishing());
		CardService.CardWidget added = server.cardsOf(EMAIL).get(0).widgets.get(0);
		assertEquals("twitter", added.name);
		// The edit page is the widget's signed edit URL with an editurl parameter.
		assertSigned(shadowOf((WebView) edit.findViewById(R.id.a_widget_edit_wv)).getLastLoadedUrl(),
				server.url() + "/widgets/edit/" + added.id + "?editurl=");

		// Even a cancelled result makes the editor reload, and the new widget then follows the
		// details tile.
		shadowOf(editor).receiveResult(toList, Activity.RESULT_CANCELED, null);
		DynamicGridView grid = (DynamicGridView) editor.findViewById(R.id.gv_widgets);
		waitFor(() -> grid(grid).equals(Arrays.asList("-1", "" + added.id)));
	}

	@Test
	public void editAndDeleteAWidget() {
		Menu menu = logIn();
		waitFor(() -> app.getBcs().size() == 1);
		CardService.Card card = server.cardsOf(EMAIL).get(0);
		serverWidget(card, 921, "youtube");
		CardService.Card acme = serverCompanyCard("Acme sales", "acme");
		serverWidget(acme, 922, "sharedoc");
		// Marks acme's only widget as placed by the company.
		onServer(() -> acme.widgets.get(0).company = true);
		EditCardWidgets editor = build(openEditor(menu, 0));
		DynamicGridView grid = (DynamicGridView) editor.findViewById(R.id.gv_widgets);
		// The refresh shows 921 next to the details tile.
		editor.onRefresh();
		waitFor(() -> grid(grid).size() == 2);

		// Tile 1 is widget 921, and tapping it opens WidgetEdit at its signed edit URL.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent toEdit = started(editor, WidgetEdit.class);
		WidgetEdit edit = build(toEdit);
		assertSigned(shadowOf((WebView) edit.findViewById(R.id.a_widget_edit_wv)).getLastLoadedUrl(),
				server.url() + "/widgets/edit/921?editurl=");

		// Delete asks first; yes removes the widget on the service, sets RESULT_OK and finishes.
		edit.onOptionsItemSelected(item(edit, R.id.menu_widget_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		assertTrue(server.cardsOf(EMAIL).get(0).widgets.isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Passing that result back to the editor reloads its grid down to the details tile.
		shadowOf(editor).receiveResult(toEdit, Activity.RESULT_OK, null);
		waitFor(() -> grid(grid).equals(Arrays.asList("-1")));

		// the widget the company placed on its card is not the user's to edit
		drawer(menu, 1);
		EditCardWidgets company = build(openEditor(menu, 1));
		DynamicGridView companyGrid = (DynamicGridView) company.findViewById(R.id.gv_widgets);
		assertEquals(Arrays.asList("-1", "922"), grid(companyGrid));
		// Tapping the company widget only toasts, and the loop checks that no queued start opens
		// WidgetEdit.
		companyGrid.performItemClick(companyGrid.getAdapter().getView(1, null, companyGrid), 1, 1);
		assertEquals("You are not allowed to edit this widget", ShadowToast.getTextOfLatestToast());
		for (Intent next; (next = shadowOf(company).getNextStartedActivity()) != null; )
			assertNotEquals(WidgetEdit.class.getName(), next.getComponent().getClassName());
	}

	// ---- helpers ----

	/** Runs on the service's lock, as its own requests do. */
	private <T> T onServer(Supplier<T> work) {
		synchronized (server) {
			// Returns the supplier's value, so reads such as the sort list come out under the lock
			// too.
			return work.get();
		}
	}

	/** A widget of the catalogue put on a card on the service. */
	private void serverWidget(CardService.Card card, int id, String name) {
		CardService.CardWidget w = new CardService.CardWidget();
		w.id = id;
		w.name = name;
		onServer(() -> {
			// sort is the widget's place counting from 1, set under the lock so it matches the
			// list size at insertion.
			w.sort = card.widgets.size() + 1;
			return card.widgets.add(w);
		});
	}

	private Home home(Menu menu) {
		return (Home) menu.getSupportFragmentManager().findFragmentByTag(Menu.FRAG_HOMEVIEW);
	}

	/** The view of Home's page showing the card at position (-1: the add page), or null. */
	private View page(Home home, int position) {
		// getFragments can be null before any child is added; pages are matched by the tag on each
		// card container, the card's position or -1.
		if (home.getChildFragmentManager().getFragments() != null)
			for (Fragment f : home.getChildFragmentManager().getFragments())
				if (f != null && f.getView() != null && f.getView().findViewById(R.id.v_bcard_container).getTag().equals(position))
					return f.getView();
		return null;
	}

	/**
	 * Collects the text of every TextView under v, depth first, so a page's visible strings can be
	 * checked as a list.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/**
	 * Counts only direct children of the card container.
	 */
	private static int circles(ViewGroup card) {
		int n = 0;
		for (int i = 0; i < card.getChildCount(); i++)
			if (card.getChildAt(i) instanceof CircularImageView)
				n++;
		return n;
	}

	/**
	 * Does not idle the looper; callers poll with waitFor instead.
	 */
	private void drawer(Menu menu, int row) {
		ListView rows = (ListView) menu.findViewById(R.id.left_drawer);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
	}

	private static MenuItem item(Activity activity, int id) {
		// Reads the options menu the shadow recorded for the activity.
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	/** Waits until the activity starts one of the given class (skipping others, e.g. the picture prompt). */
	private Intent started(Activity from, Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Stops at the first match, so later starts stay queued for the next call;
			// non-matching starts before it are consumed.
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T build(Intent intent) {
		try {
			// The class comes from the intent's component name, and setup runs the activity
			// through resume.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the card at index on Home and returns the intent opening its editor. */
	private Intent openEditor(Menu menu, int index) {
		Home home = home(menu);
		// Needs at least index + 2 pages, for example three for index 1: two cards and the add
		// page.
		waitFor(() -> app.getBcs().size() > index && ((ViewPager) home.getView().findViewById(R.id.home_vp_cards)).getAdapter().getCount() > index + 1);
		((ViewPager) home.getView().findViewById(R.id.home_vp_cards)).setCurrentItem(index);
		waitFor(() -> page(home, index) != null);
		page(home, index).findViewById(R.id.v_bcard_container).performClick();
		return started(menu, EditCardWidgets.class);
	}

	/** Opens the card's editor from Home, then its details tile; waits for the countries. */
	private EditCardDetails openDetails(Menu menu, int index) {
		return openDetails(build(openEditor(menu, index)));
	}

	private EditCardDetails openDetails(EditCardWidgets editor) {
		DynamicGridView grid = (DynamicGridView) editor.findViewById(R.id.gv_widgets);
		// Tile 0 of the editor grid is the details tile, id -1.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		EditCardDetails details = build(started(editor, EditCardDetails.class));
		Spinner countries = (Spinner) details.findViewById(R.id.spinner1);
		// Six countries mean the list has loaded, so callers can pick one.
		waitFor(() -> countries.getCount() == 6);
		return details;
	}

	/** Fills in and saves the details of the card just added, opened in the editor; the service keeps them. */
	private void fillInNewCard(Intent editor, int index) {
		// The name field is enabled because the new card is the user's own.
		EditCardDetails details = openDetails((EditCardWidgets) build(editor));
		assertTrue(field(details, R.id.et_bc_name).isEnabled());
		field(details, R.id.et_bc_name).setText("Anna at work");
		field(details, R.id.et_bc_title).setText("Designer");
		field(details, R.id.et_bc_company).setText("Berg AS");
		field(details, R.id.et_bc_mobile).setText("+47 912 34 567");
		field(details, R.id.et_bc_address).setText("Strandgaten 1");
		details.onOptionsItemSelected(item(details, R.id.menuitem_save));
		waitFor(details::isFinishing);
		CardService.Card card = server.cardsOf(EMAIL).get(index);
		assertEquals(Arrays.asList("Anna at work", "Designer", "Berg AS", "+4791234567", "Strandgaten 1"),
				Arrays.asList(card.name, card.position, card.companyname, card.mobile, card.address.address1));
	}

	private static EditText field(Activity details, int id) {
		// Each form field is a float-label container whose inner EditText has the id edit_text.
		return (EditText) details.findViewById(id).findViewById(R.id.edit_text);
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			out.add("" + list.getExpandableListAdapter().getGroup(i));
		return out;
	}

	private static List<String> grid(DynamicGridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			out.add("" + grid.getAdapter().getItem(i));
		return out;
	}

	/** Long-presses the tile at from and drags it over the tile at to, as a finger would. */
	private void drag(DynamicGridView grid, int from, int to) {
		// Lets 100 ms of main-looper time pass before the long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Calls the long-click listener directly to start drag mode; a move to the target tile's
		// centre and an up there end the drag.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(from), from, from);
		View target = grid.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, target.getLeft() + target.getWidth() / 2, target.getTop() + target.getHeight() / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, target.getLeft() + target.getWidth() / 2, target.getTop() + target.getHeight() / 2, 0));
	}

	/** The URL starts with prefix and ends in clientid, timestamp and a signature made with the client's token. */
	private void assertSigned(String url, String prefix) {
		assertTrue(url, url.startsWith(prefix));
		// client[0] is the client id and client[1] the token that is hashed into the signature.
		String[] client = LocalOperations.getClientIdAndToken(app);
		String query = url.substring(url.indexOf('?') + 1);
		// 11 is the length of "&signature=", so everything after it is the signature.
		int sig = query.indexOf("&signature=");
		assertTrue(url, query.contains("clientid=" + client[0] + "&timestamp="));
		// The signed text is the query up to the signature, URL-decoded, with the token appended
		// before hashing.
		String base = URLDecoder.decode(query.substring(0, sig), StandardCharsets.UTF_8);
		assertEquals(Functions.stringToHash(base + client[1]), query.substring(sig + 11));
	}
}
