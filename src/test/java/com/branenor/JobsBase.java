package com.branenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.branenor.controllers.activities.Login;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;
import com.branenor.stub.CardService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job from the app's start: the stand-in card service on 127.0.0.1, then Login in
 * Robolectric. Robolectric starts no activity by itself, so next() builds the one an activity
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
	protected static final String EMAIL = "anna@example.com";
	protected static final String PASSWORD = "secret1";
	protected CardService server;

	@Before
	public void startServer() {
		// The SmsManager is kept between tests, and with it the last message sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		server = CardService.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; replies come from real threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the activity starts another one, then builds and shows that one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<T> cls = (Class<T>) Class.forName(started[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens Login past the onboarding, as on any later start. */
	protected Login openLogin() {
		LocalOperations.setOnBoadingShown(RuntimeEnvironment.getApplication(), true);
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** A card the user's company gives (id 900) in this group, put on the service; not the preferred one. */
	protected CardService.Card serverCompanyCard(String name, String group) {
		CardService.Card c = new CardService.Card();
		c.id = 900;
		c.uid = "company00900";
		c.cardType = "CompanyCard";
		c.cardGroup = group;
		c.name = name;
		c.address.id = 901;
		synchronized (server) {
			server.user(EMAIL).cards.add(c);
		}
		return c;
	}

	/** Signs a user up on the service, logs in through Login and returns the Menu it opens. */
	protected <T extends Activity> T logIn() {
		server.createUser("Anna", "Berg", EMAIL, PASSWORD);
		Login login = openLogin();
		((EditText) login.findViewById(R.id.et_email_login)).setText(EMAIL);
		((EditText) login.findViewById(R.id.et_password_login)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		return next(login);
	}
}
