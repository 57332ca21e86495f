/*
 * Base class whose onCreate runs the subclass's setContentView before looking up R.id.toolbar, so
 * the layout must exist before the lookup. When the toolbar is found it becomes the support action
 * bar. The Up arrow appears only if isParentReachable returns true, and it returns false unless a
 * subclass overrides it. The toolbar field set in onCreate is what onPostCreate checks before
 * reading the theme colours, so screens without a toolbar never get onToolbarSwatchReady. Up in
 * onOptionsItemSelected starts the first parent class name with FLAG_ACTIVITY_CLEAR_TOP and then
 * finishes this screen.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's content view, puts the layout's toolbar
 * (R.id.toolbar) in place of the action bar, offers Up to the parent screen when that one can be
 * reached, tells the subclass the toolbar colours once they are known, and posts the delayed ad
 * load after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the parent screen of an AndromoActivity, the first class named by its
	 * getParentClassNamesArray(), can be started: the class exists and the manifest declares it.
	 */
	public static class NavigationHelper {
		/** style names the kind of Up navigation; the screens all use "material". */
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses have a parent name; any other activity yields null
			// and so counts as unreachable.
			String parent = (activity instanceof AndromoActivity)?
					((AndromoActivity)activity).getParentClassName() : null;

			if (parent == null) {
				return false;
			}

			try {
				// getActivityInfo throws NameNotFoundException when the manifest has no entry for
				// that component, and that becomes false; the returned info itself is not used.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	/**
	 * Set only in onCreate, and only when the toolbar is enabled and found in the layout; it stays
	 * null otherwise, which turns off the colour callback in onPostCreate.
	 */
	private Toolbar toolbar;

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Whether the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	/** Whether the layout's toolbar serves as the action bar. */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Whether Up leads to the parent screen. */
	protected boolean isParentReachable() {
		// The default false keeps the Up arrow hidden and sends the home item to the superclass; a
		// subclass must override this to get Up navigation.
		return false;
	}

	/** The class names of the parent screen, the first one being used for Up. */
	public abstract String[] getParentClassNamesArray();

	/** Runs once after creation, posted so that the screen is laid out first. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called after onCreate with the toolbar's background colour and the colour of its title, so
	 * that the screen can match its own controls.
	 */
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById below, which searches the layout this call sets.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);

			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();

				// The Up arrow needs both a toolbar-backed action bar and a reachable parent.
				if ((actionBar != null) && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}

		// The posted task runs on the main thread after onCreate has returned; the isFinishing
		// check drops it if the screen was finished before it ran, for example by finish() inside
		// onCreate.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (! isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * The toolbar's colours, the theme's primary colour behind the toolbar theme's text colour, go
	 * to the screen once its onCreate is done.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {
			// A themeId of 0 is treated as no toolbar theme, so the text colour is then read from
			// this activity's own theme instead of a themed context.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			int toolbarColor = ThemeUtils.getTextColor((themeId != 0)? ThemeUtils.getThemedContext(this, themeId) : this);
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), toolbarColor);
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends the screen's onCreateOptionsMenu after it inflated its items. Every screen passes false
	 * for the last argument, which changes nothing here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		// The inflater and tintIcons are not used; the result is whatever the superclass returns
		// for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up returns to the parent screen, clearing the screens above it. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is taken here only when the parent is reachable; otherwise it goes to the
		// superclass like any other item.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassName());
			// CLEAR_TOP brings back an existing parent instance and removes the screens above it
			// instead of stacking a new copy; finish() then closes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private String getParentClassName() {
		String[] names = getParentClassNamesArray();
		// A null or empty array means no parent, which NavigationHelper.isReachable reports as
		// unreachable.
		return ((names != null) && (names.length > 0))? names[0] : null;
	}
}
