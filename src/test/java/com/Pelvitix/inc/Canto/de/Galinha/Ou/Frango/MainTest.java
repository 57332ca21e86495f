package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void theStartListsTheScreenOpensItAndUpReturns() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(null));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		assertEquals("Cantos de galinha", list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Audio331022.class.getName(), opened.getComponent().getClassName());
		Audio331022 screen = Robolectric.buildActivity(Audio331022.class, opened).setup().get();

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Main.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
