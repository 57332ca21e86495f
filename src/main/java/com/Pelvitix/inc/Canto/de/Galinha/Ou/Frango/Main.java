/*
 * Shows a list of screen titles and starts the screen the user picks. SCREENS and TITLES are
 * parallel arrays. The adapter is built from TITLES in order, and the clicked position indexes
 * SCREENS, so entry n of each must describe the same screen and the two arrays must have the same
 * length.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the playlist screens by title and opens the one chosen. It is the
 * parent that R.array.activity_000_classes names, so each screen's Up returns here.
 */
public class Main extends ListActivity {
	/** The screens in the build, with their titles. */
	private static final Class<?>[] SCREENS = {
			Audio331022.class, Audio331023.class, Audio331024.class, Audio331025.class, Audio331026.class,
			Audio331027.class, Audio331028.class, Audio331029.class, Audio331030.class, Audio331031.class,
			Audio331032.class, Audio331033.class, Audio331034.class, Audio331035.class, Audio331036.class,
			Audio331037.class, Audio331038.class, Audio331039.class, Audio331040.class, Audio331041.class,
			Audio331042.class, Audio331043.class, Audio331044.class, Audio331045.class, Audio331046.class,
			Audio331047.class, Audio331048.class, Audio331049.class, Audio331050.class, Audio331051.class };
	/**
	 * Must keep the order and length of SCREENS. A row past the end of SCREENS would make a click
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] TITLES = {
			R.string.Audio331022_activity_title, R.string.Audio331023_activity_title, R.string.Audio331024_activity_title,
			R.string.Audio331025_activity_title, R.string.Audio331026_activity_title, R.string.Audio331027_activity_title,
			R.string.Audio331028_activity_title, R.string.Audio331029_activity_title, R.string.Audio331030_activity_title,
			R.string.Audio331031_activity_title, R.string.Audio331032_activity_title, R.string.Audio331033_activity_title,
			R.string.Audio331034_activity_title, R.string.Audio331035_activity_title, R.string.Audio331036_activity_title,
			R.string.Audio331037_activity_title, R.string.Audio331038_activity_title, R.string.Audio331039_activity_title,
			R.string.Audio331040_activity_title, R.string.Audio331041_activity_title, R.string.Audio331042_activity_title,
			R.string.Audio331043_activity_title, R.string.Audio331044_activity_title, R.string.Audio331045_activity_title,
			R.string.Audio331046_activity_title, R.string.Audio331047_activity_title, R.string.Audio331048_activity_title,
			R.string.Audio331049_activity_title, R.string.Audio331050_activity_title, R.string.Audio331051_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles are resolved when the screen is created, so they follow the device's current
		// language.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is the row's index in the adapter, which is its index in TITLES and
		// therefore in SCREENS.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
