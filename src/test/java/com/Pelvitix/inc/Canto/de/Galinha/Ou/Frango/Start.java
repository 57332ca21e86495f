/*
 * Boots the app in Robolectric, prints Main's list, follows a click on its first item into
 * Audio331022, then prints that screen's visible texts and saves a PNG of it. AudioService is
 * created and registered as the result of bindService before any activity is set up, so a bind
 * from the screen resolves to that instance. The order matters: register the binder, set up Main,
 * click, start the captured intent by hand, then idle the main looper before reading views.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run in Robolectric (the app's host here): launches Main, prints what it lists,
 * opens the first screen, prints the texts it shows and writes a screenshot of it to
 * target/start.png. Run by the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		// The host binds the player service for the screen.
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// Registration must come before the activities are set up, because a bind made during
		// setup is answered from this mapping.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		System.out.println("Main lists:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}

		// The click only records the started intent, so it is fetched next and Audio331022 is
		// built from it by hand; the cast assumes the first item opens that screen.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Audio331022 screen = Robolectric.buildActivity(Audio331022.class, intent).setup().get();
		// Runs messages posted during setup, so the texts and layout are in place before printing
		// and drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		System.out.println(intent.getComponent().getShortClassName() + " shows:");
		print(root);

		// The root only has a size after setup's layout; xxhdpi fixes its pixel density, and
		// NATIVE graphics mode makes draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	/** Prints the non-empty texts of the visible views. */
	private static void print(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
