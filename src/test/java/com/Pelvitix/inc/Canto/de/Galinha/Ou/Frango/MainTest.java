/*
 * Checks the start activity against ScreenTest.screens(): one list entry per screen, labelled with
 * that screen's "<name>_activity_title" string, and a click on entry i starts the activity class
 * of the same name in Main's package.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/** The start lists every screen in the build by its title, and a tap opens that screen. */
	@Test
	public void theStartListsEveryScreenAndOpensTheOneChosen() {
		Application app = RuntimeEnvironment.getApplication();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		List<Object[]> screens = ScreenTest.screens();
		// Both lists must have the same length and order, since entry i is matched to screen i.
		assertEquals(screens.size(), list.getAdapter().getCount());

		for (int i = 0; i < screens.size(); i++) {
			String name = (String) screens.get(i)[0];
			assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
					app.getPackageName())), list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			// Each click is checked at once, so the next started activity is the one this click
			// opened.
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(Main.class.getPackage().getName() + "." + name, opened.getComponent().getClassName());
		}
	}
}
