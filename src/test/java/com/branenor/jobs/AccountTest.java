/*
 * Drives the account screens end to end on top of JobsBase: each test builds activities, follows
 * the intents they start and checks both the screens and what CardService has stored. Robolectric
 * routes no activity results, so drain() gathers started intents from the application into seen,
 * started() claims one, build() shows it, and receiveResult hands a screen's result back to the
 * activity that started it. Replies come on real threads, so every check that depends on one goes
 * through waitFor. The camera and gallery helpers answer the app's picture intents themselves by
 * writing real image files.
 */
package com.branenor.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branenor.JobsBase;
import com.branenor.controllers.activities.AddProfilePicture;
import com.branenor.controllers.activities.FreeUser;
import com.branenor.controllers.activities.Login;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.activities.OnBoarding;
import com.branenor.controllers.activities.UpdateNeeded;
import com.branenor.controllers.fragments.CardOverview;
import com.branenor.controllers.fragments.Contacts;
import com.branenor.controllers.fragments.Home;
import com.branenor.controllers.fragments.Settings;
import com.branenor.div.ImageOptions;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.branenor.popups.PopupProfilePictureSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the app's start: first start, sign up, log in, drawer and version check,
 * log out, account (names, picture) and the add-profile-picture prompt.
 */
public class AccountTest extends JobsBase {

	/** Activities started so far and not yet taken by started(). */
	private final List<Intent> seen = new ArrayList<>();

	@Test
	public void firstStartPagesThroughOnboardingBackToLogin() {
		// Built without openLogin, so the onboarding flag is still unset and Login starts
		// OnBoarding.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Intent toOnboarding = started(OnBoarding.class);
		OnBoarding onboarding = build(toOnboarding);
		ViewPager pager = onboarding.findViewById(R.id.a_onboard_viewpager);
		View next = onboarding.findViewById(R.id.a_onboard_next_onboard);
		View getStarted = onboarding.findViewById(R.id.a_onboard_lets_start);
		// Five pages: the loop clicks next four times, checking before each click that the start
		// button is still hidden and after it that the pager moved to that page.
		assertEquals(5, pager.getAdapter().getCount());
		for (int page = 1; page < 5; page++) {
			assertEquals(View.GONE, getStarted.getVisibility());
			next.performClick();
			assertEquals(page, pager.getCurrentItem());
		}
		// On the last page, index 4, next keeps its space but is hidden, and the start button
		// shows instead.
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, getStarted.getVisibility());

		getStarted.performClick();
		assertTrue(onboarding.isFinishing());
		// The result OnBoarding set is delivered to Login by hand; Login must stay open
		// afterwards.
		shadowOf(login).receiveResult(toOnboarding, Activity.RESULT_OK, shadowOf(onboarding).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
		assertFalse(login.isFinishing());
		assertTrue(LocalOperations.startOnBoardingShown(login));
		// the next start shows the login form at once
		Robolectric.buildActivity(Login.class).setup();
		// The second Login's intents were never taken, so an empty seen after draining shows it
		// started nothing, in particular not OnBoarding.
		drain();
		assertTrue(seen.isEmpty());
	}

	@Test
	public void signUpCreatesTheUserAndLogsIn() {
		// openLogin has already marked onboarding as shown, so the sign-up click is the only
		// activity Login starts here.
		Login login = openLogin();
		login.findViewById(R.id.a_login_btn_signup).performClick();
		Intent toSignUp = started(FreeUser.class);
		FreeUser signUp = build(toSignUp);
		fillIn(signUp, "Ben", "Lee", "ben@example.com", "secret2");
		// FreeUser closes itself only once the service has accepted the user, which the stored
		// last name then confirms.
		waitFor(signUp::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertEquals("Lee", server.user("ben@example.com").lastname);

		// Handing FreeUser's OK result to Login is what makes Login log in and start Menu.
		shadowOf(login).receiveResult(toSignUp, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
		build(started(Menu.class));
		// Index 2 of the stored preferences holds the email last used, here the newly signed-up
		// one.
		assertEquals("ben@example.com", LocalOperations.getPreferences(login)[2]);
		// The user is fetched after Menu opens, so this waits until the application holds it with
		// the new first name.
		waitFor(() -> app().getOnlineUser() != null && "Ben".equals(app().getOnlineUser().getFirstname()));
	}

	@Test
	public void signUpRefusesBadInputAUsedEmailAndAClosedSignUp() {
		// An existing account with this email makes the second attempt collide.
		server.createUser("Anna", "Berg", EMAIL, PASSWORD);
		Login login = openLogin();
		login.findViewById(R.id.a_login_btn_signup).performClick();
		FreeUser signUp = build(started(FreeUser.class));
		// Both fields fail the form's checks at once, so the toast joins both messages with a
		// newline.
		fillIn(signUp, "Ben", "Lee", "ben@example", "abc12");
		assertEquals("Please enter a valid email\nYour password must be off atleast 6 chars", ShadowToast.getTextOfLatestToast());

		fillIn(signUp, "Ben", "Lee", EMAIL, "secret2");
		// The used-email toast is shown only after the service replies, hence the wait; FreeUser
		// stays open so the input can be changed.
		waitFor(() -> "This e-mail is already in use".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signUp.isFinishing());
		// calls run one after another, so a call for the bad input would have arrived by now
		assertNull(server.user("ben@example"));

		// With sign-up closed, the token request is refused, and the newly built FreeUser hides
		// the form and shows the closed notice instead.
		server.setSignupOpen(false);
		login.findViewById(R.id.a_login_btn_signup).performClick();
		FreeUser closed = build(started(FreeUser.class));
		waitFor(() -> closed.findViewById(R.id.a_new_user_ll_closed_signup).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, closed.findViewById(R.id.a_new_user_ll_signup).getVisibility());
		assertEquals("Sign-up is closed at the moment. Please try again later.",
				((TextView) closed.findViewById(R.id.a_new_user_tv_information)).getText().toString());
	}

	@Test
	public void logInStoresTheSessionAndALaterStartSkipsLogin() {
		Menu menu = logIn();
		String[] prefs = LocalOperations.getPreferences(menu);
		// Index 0 is filled by a login and emptied again by logout or a failed login, as
		// assertLoggedOut and the wrong-password test check.
		assertFalse(prefs[0].isEmpty());
		assertEquals(EMAIL, prefs[2]);
		// Index 1 must equal the regid the service received, which arrives through its own signed
		// call, hence the wait.
		waitFor(() -> prefs[1].equals(server.user(EMAIL).regid));

		// A finished activity is not resumed by the system, so the later start stops after onStart.
		Login again = Robolectric.buildActivity(Login.class).create().start().get();
		// A stored session makes Login finish during create or start and start Menu directly, with
		// Home as its first fragment.
		assertTrue(again.isFinishing());
		Menu direct = build(started(Menu.class));
		assertTrue(fragment(direct, Menu.FRAG_HOMEVIEW) instanceof Home);
	}

	@Test
	public void aWrongPasswordShowsTheLoginError() {
		server.createUser("Anna", "Berg", EMAIL, PASSWORD);
		Login login = openLogin();
		((EditText) login.findViewById(R.id.et_email_login)).setText(EMAIL);
		((EditText) login.findViewById(R.id.et_password_login)).setText("wrong1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "Login error, please check your username and password".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused login, the button is usable again, index 0 stays empty and no activity
		// is started.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		assertEquals("", LocalOperations.getPreferences(login)[0]);
		drain();
		assertTrue(seen.isEmpty());
	}

	@Test
	public void drawerOpensEachScreenAndANewerVersionOpensUpdateNeeded() {
		Menu menu = logIn();
		// Waits for the user so the drawer screens have data to show.
		waitFor(() -> app().getOnlineUser() != null);
		clickRow(menu, 2);
		assertTrue(fragment(menu, Menu.FRAG_OVERVIEW) instanceof CardOverview);
		clickRow(menu, 3);
		assertTrue(fragment(menu, Menu.FRAG_CONTACTS) instanceof Contacts);
		clickRow(menu, 4);
		assertTrue(fragment(menu, Menu.FRAG_SETTINGS) instanceof Settings);
		// Opening settings replaced contacts instead of stacking on it, so the contacts tag is
		// gone.
		assertNull(fragment(menu, Menu.FRAG_CONTACTS));
		// Kept so that the reload Home triggers can be detected by object identity.
		FlexUser before = app().getOnlineUser();
		clickRow(menu, 1);
		assertTrue(fragment(menu, Menu.FRAG_HOMEVIEW) instanceof Home);
		// Main reloads the user; calls run in order, so the version reply (same version) is in
		waitFor(() -> app().getOnlineUser() != before);
		drain();
		// With the service's version unchanged, nothing collected so far may be UpdateNeeded.
		assertFalse(seen.stream().anyMatch(is(UpdateNeeded.class)));

		// After the service reports 1.1, a fresh Login with the stored session opens Menu, whose
		// version check then starts UpdateNeeded.
		server.setVersion("1.1");
		Robolectric.buildActivity(Login.class).create().start();
		build(started(Menu.class));
		UpdateNeeded update = build(started(UpdateNeeded.class));
		assertTrue(update.findViewById(R.id.updneeded_iv_playstore).isShown());
	}

	@Test
	public void logoutClearsTheStoredDataAndOpensLogin() {
		Menu menu = logIn();
		// Waits until both stored objects exist, so logout has something to clear.
		waitFor(() -> LocalOperations.getFromPhone(menu, "bcs") != null && LocalOperations.getFromPhone(menu, "user") != null);
		// Row 5 logs out: Menu finishes and starts Login.
		clickRow(menu, 5);
		Intent toLogin = started(Login.class);
		assertTrue(menu.isFinishing());
		assertLoggedOut();
		// Logout keeps the email at index 2, and the new Login puts it in its email field.
		assertEquals(EMAIL, LocalOperations.getPreferences(menu)[2]);
		Login login = build(toLogin);
		assertFalse(login.isFinishing());
		assertEquals(EMAIL, ((EditText) login.findViewById(R.id.et_email_login)).getText().toString());
	}

	@Test
	public void aRefusedSignatureLogsOut() {
		Menu menu = logIn();
		waitFor(() -> LocalOperations.getFromPhone(menu, "bcs") != null && app().getOnlineUser() != null);
		String[] client = LocalOperations.getClientIdAndToken(menu);
		// Prefixing the stored client token makes REST.sign hash the wrong token, so each signed
		// request after this carries a signature the service refuses.
		LocalOperations.saveClientIdAndToken(menu, client[0], "not-" + client[1]);
		// Home reloads the user with a signed GET; its refusal must show the toast, clear the
		// session and open Login.
		clickRow(menu, 1);
		started(Login.class);
		assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
		assertLoggedOut();
	}

	@Test
	public void accountSavesNamesAndUploadsAPickedPicture() throws IOException {
		Menu menu = logIn();
		waitFor(() -> app().getOnlineUser() != null);
		clickRow(menu, 4);
		// Row 4 shows the Settings fragment, whose view holds the account fields.
		View account = fragment(menu, Menu.FRAG_SETTINGS).getView();
		// Each field sits in a float-label wrapper; field() returns the EditText inside it.
		EditText first = field(account, R.id.et_firstname), last = field(account, R.id.et_lastname);
		assertEquals(EMAIL, field(account, R.id.et_email).getText().toString());
		assertEquals("Anna", first.getText().toString());
		assertEquals("Berg", last.getText().toString());

		first.setText("Annie");
		last.setText("Borg");
		// No real options panel exists here, so a RoboMenu is filled through onCreatePanelMenu and
		// save is selected through onMenuItemSelected, as a tap would do.
		android.view.Menu options = new RoboMenu(menu);
		menu.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		menu.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(R.id.menuitem_save));
		waitFor(() -> "Profile details saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Annie", server.user(EMAIL).firstname);
		assertEquals("Borg", server.user(EMAIL).lastname);
		// The user stored on the phone must carry the new last name too, not only the service's
		// copy.
		assertEquals("Borg", ((FlexUser) LocalOperations.getFromPhone(menu, "user")).getLastname());

		// a 1600x1200 picture is halved twice before the upload
		account.findViewById(R.id.iv_profilepic).performClick();
		pickFromGallery(menu, png(1600, 1200));
		ImageView shown = account.findViewById(R.id.iv_profilepic);
		// 1600x1200 halved once gives 800x600 and twice gives 400x300, so the shown bitmap is 400
		// wide once the pick is decoded.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 400);
		// The service keeps the picture as a URL; reading it back gives the uploaded size.
		BufferedImage uploaded = ImageIO.read(new URL(server.user(EMAIL).picture));
		assertEquals(400, uploaded.getWidth());
		assertEquals(300, uploaded.getHeight());
	}

	@Test
	public void accountUploadsACameraPictureAndKeepsAGalleryPictureAfterAFailedUpload() throws IOException {
		Menu menu = logIn();
		waitFor(() -> app().getOnlineUser() != null);
		clickRow(menu, 4);
		View account = fragment(menu, Menu.FRAG_SETTINGS).getView();
		// Kept to detect, by identity, the user fetched again after the upload.
		FlexUser before = app().getOnlineUser();
		account.findViewById(R.id.iv_profilepic).performClick();
		File taken = takePicture(menu);
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.user(EMAIL).picture != null);
		// After a successful upload, the camera file is deleted from the phone.
		assertFalse(taken.exists());
		// the screen then fetches the user again and forgets the picture it sent
		waitFor(() -> app().getOnlineUser() != before);

		// a camera picture whose upload fails, then a gallery picture: that one stays on the phone
		System.setProperty("branenor.api", "http://127.0.0.1:1/api"); // nothing listens on port 1
		// With branenor.api on port 1, REST.apiUrl sends every API URL there, so this camera
		// upload cannot connect.
		account.findViewById(R.id.iv_profilepic).performClick();
		takePicture(menu);
		waitFor(() -> "Couldn't upload the picture".equals(ShadowToast.getTextOfLatestToast()));
		// Pointing the property back at the running service lets the next upload reach it.
		System.setProperty("branenor.api", server.url() + "/api");
		account.findViewById(R.id.iv_profilepic).performClick();
		Uri picked = png(300, 300);
		pickFromGallery(menu, picked);
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		// Unlike the camera file, the picked file is left in place after its upload.
		assertTrue(new File(picked.getPath()).exists());
	}

	@Test
	public void thePromptUploadsACameraPicture() throws IOException {
		logIn();
		// The first login starts the add-profile-picture prompt as well as Menu.
		AddProfilePicture prompt = build(started(AddProfilePicture.class));
		prompt.findViewById(R.id.a_add_ppic_btn_add).performClick();
		File taken = takePicture(prompt);
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.user(EMAIL).picture != null);
		assertFalse(taken.exists());
	}

	@Test
	public void thePromptUploadsAPickedPicture() throws IOException {
		logIn();
		AddProfilePicture prompt = build(started(AddProfilePicture.class));
		prompt.findViewById(R.id.a_add_ppic_btn_add).performClick();
		pickFromGallery(prompt, png(300, 300));
		waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.user(EMAIL).picture != null);
		ImageView preview = prompt.findViewById(R.id.a_add_ppic_iv_profilepic);
		// The 300x300 pick is shown as a preview 160 pixels wide.
		assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		// The prompt closes after a delay, which idling the main looper for one second lets run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(prompt.isFinishing());
		// the menu fetches the user again, now with the picture
		waitFor(() -> app().getOnlineUser().getPicture() != null);
	}

	@Test
	public void thePromptShowsOnlyOnceAndSkipClosesIt() {
		Menu menu = logIn();
		AddProfilePicture prompt = build(started(AddProfilePicture.class));
		prompt.findViewById(R.id.a_add_ppic_btn_skip).performClick();
		assertTrue(prompt.isFinishing());
		// Skip records that the prompt was shown, so the Home reload below must not start it
		// again.
		assertTrue(LocalOperations.addPictureOnboardShown(menu));
		FlexUser before = app().getOnlineUser();
		clickRow(menu, 1);
		waitFor(() -> app().getOnlineUser() != before);
		drain();
		assertFalse(seen.stream().anyMatch(is(AddProfilePicture.class)));
	}

	@Test
	public void decodeUriHalvesOnlyWhileBothSidesStayAtLeastTheSize() throws IOException {
		// With size 200: 800x400 is halved once to 400x200, since a second halving would give
		// 200x100; 1600x300 is not halved, since 800x150 would drop the height under 200; 150x150
		// is already under 200 and stays.
		assertSize(400, 200, ImageOptions.decodeUri(app(), png(800, 400), 200));
		assertSize(1600, 300, ImageOptions.decodeUri(app(), png(1600, 300), 200));
		assertSize(150, 150, ImageOptions.decodeUri(app(), png(150, 150), 200));
	}

	// ---- helpers ----

	private static BranenorApplication app() {
		// The application holds the online user and the bcs list that the tests check.
		return (BranenorApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Every part of the session must be gone: both stored objects, preference indexes 0 and 1, the
	 * application's bcs list and its online user.
	 */
	private void assertLoggedOut() {
		assertNull(LocalOperations.getFromPhone(app(), "bcs"));
		assertNull(LocalOperations.getFromPhone(app(), "user"));
		assertEquals("", LocalOperations.getPreferences(app())[0]);
		assertEquals("", LocalOperations.getPreferences(app())[1]);
		assertTrue(app().getBcs().isEmpty());
		assertNull(app().getOnlineUser());
	}

	/**
	 * Moves every intent waiting in the application's queue into seen, each at the front, so
	 * intents drained later come first.
	 */
	private void drain() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			seen.add(0, started);
	}

	private static Predicate<Intent> is(Class<?> cls) {
		// Chooser and capture intents carry no component, so the null check keeps this from
		// throwing on them.
		return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
	}

	/** Waits until an activity matching the condition has been started and takes its intent. */
	private Intent started(Predicate<Intent> condition) {
		Intent[] found = new Intent[1];
		// Draining on each poll picks up activities started by replies that arrive while waiting.
		waitFor(() -> {
			drain();
			found[0] = seen.stream().filter(condition).findFirst().orElse(null);
			return found[0] != null;
		});
		// Removing the match keeps a later call from returning the same intent twice.
		seen.remove(found[0]);
		return found[0];
	}

	private Intent started(Class<?> cls) {
		return started(is(cls));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T build(Intent intent) {
		try {
			// setup drives the activity through create, start and resume with the given intent, so
			// its views exist on return.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static android.support.v4.app.Fragment fragment(Menu menu, String tag) {
		return menu.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void clickRow(Menu menu, int position) {
		ListView drawer = menu.findViewById(R.id.left_drawer);
		// getView with no view to reuse builds a fresh row, and the position is passed as the id
		// too.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
	}

	private static EditText field(View parent, int floatLabel) {
		return parent.findViewById(floatLabel).findViewById(R.id.edit_text);
	}

	/** Types the sign-up form once the sign-up token has come, then confirms. */
	private void fillIn(FreeUser signUp, String first, String last, String email, String password) {
		// The bottom loader stays visible until the sign-up token reply is handled, so the form is
		// filled only after that.
		waitFor(() -> signUp.findViewById(R.id.a_new_user_pgb_botloader).getVisibility() != View.VISIBLE);
		field(signUp.getWindow().getDecorView(), R.id.a_new_user_firstname).setText(first);
		field(signUp.getWindow().getDecorView(), R.id.a_new_user_lastname).setText(last);
		field(signUp.getWindow().getDecorView(), R.id.a_new_user_email).setText(email);
		field(signUp.getWindow().getDecorView(), R.id.a_new_user_password).setText(password);
		signUp.findViewById(R.id.a_new_user_confirm).performClick();
	}

	/** Answers the picture-source popup with its row 0 (Camera) or 1 (Gallery). */
	private void chooseSource(Activity host, int row) {
		Intent toPopup = started(PopupProfilePictureSource.class);
		PopupProfilePictureSource popup = build(toPopup);
		ListView sources = popup.findViewById(R.id.lv_share_card);
		sources.performItemClick(sources.getAdapter().getView(row, null, sources), row, row);
		// The popup's result is handed to the host by hand, as Robolectric routes none.
		shadowOf(host).receiveResult(toPopup, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
	}

	/** Answers the picture-source popup with Gallery and the gallery with the picture. */
	private void pickFromGallery(Activity host, Uri picture) {
		chooseSource(host, 1);
		// The app asks for the picture through a chooser; the reply carries the picture's Uri as
		// its data, as a gallery would return it.
		Intent gallery = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** Answers the popup with Camera; a camera app writes a picture where it is told and returns no data. */
	private File takePicture(Activity host) throws IOException {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registers an activity for image capture so that a package manager query finds a camera
		// app.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// MediaScan is registered before the source is chosen, so the provider exists when the
		// capture intent is built.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		chooseSource(host, 0);
		Intent capture = started(i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull("the camera is told where to write the picture", out);
		File taken = new File(out.getPath());
		// Plays the camera's part: a 640x480 JPEG written at the given output path, then an OK
		// result with no data intent.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", taken);
		shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);
		return taken;
	}

	/** The media store's file scan, which the system asks when a file Uri goes to the camera. */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call by returning the given path as a file Uri under EXTRA_STREAM; the
			// other provider methods do nothing.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Uri png(int width, int height) throws IOException {
		// Files in the app cache are named by size, so two requests for the same size write to the
		// same path.
		File file = new File(app().getCacheDir(), "picked-" + width + "x" + height + ".png");
		// A default RGB image is all black; the tests depend only on its dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return Uri.fromFile(file);
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}
}
