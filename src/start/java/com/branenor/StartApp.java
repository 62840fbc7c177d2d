/*
 * Renders one screen as proof that the app starts: native graphics mode makes drawing produce real
 * pixels, and only the first activity Login starts is followed, so a longer chain stops after one
 * step.
 */
package com.branenor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.branenor.controllers.activities.Login;
import com.branenor.stub.CardService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in card service on 127.0.0.1, then the launcher activity in Robolectric,
 * its host here. The screen it opens first (onboarding on a first start) is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CardService server = CardService.start();
		try {
			Activity shown = Robolectric.buildActivity(Login.class).setup().get();
			// Robolectric launches nothing itself, so Login's first started intent, if any, is
			// built by hand with that same intent.
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null)
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			View v = shown.getWindow().getDecorView();
			// The window is not attached to a display, so it is measured and laid out at exactly
			// the bitmap's 480x800 before drawing.
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 800);
			Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			new File("target").mkdirs();
			try (FileOutputStream o = new FileOutputStream("target/start.png")) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
		} finally {
			// Stopping in finally frees the service even when building or drawing throws.
			server.stop();
		}
	}
}
