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
	private static final Class<?>[] SCREENS = { Audio331022.class, Audio331046.class, Audio331047.class, Audio331048.class };
	private static final int[] TITLES = { R.string.Audio331022_activity_title,
			R.string.Audio331046_activity_title, R.string.Audio331047_activity_title,
			R.string.Audio331048_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
