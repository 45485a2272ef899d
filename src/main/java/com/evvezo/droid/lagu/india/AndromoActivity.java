/*
 * Gives every audio screen the same start-up and Up handling. onCreate lets the subclass install
 * its layout before the action bar is configured, and the toolbar flag wins over the Up arrow, so
 * a hidden bar never gets one. Up runs through getParentClass, which resolves names lazily with
 * the screen's class loader and skips the screen's own class. onOptionsItemSelected falls back to
 * the superclass only when no name resolves. ParentChecker caches whether that lookup succeeds.
 */
package com.evvezo.droid.lagu.india;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's content through setContentView(), uses the
 * theme's action bar, shows the Up arrow when a parent screen can be reached and takes Up to that
 * parent: the first class named by getParentClassNamesArray() that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached. Each screen class keeps one, so the answer
	 * is worked out once per class.
	 */
	public static class ParentChecker {

		/**
		 * Null until the first isReachable call, then fixed. A later activity with other parent
		 * names still gets the first answer from the same checker.
		 */
		private Boolean reachable;

		/**
		 * navStyle names the navigation style; "material" is the only one, so it changes nothing.
		 */
		public boolean isReachable(AndromoActivity activity, String navStyle) {
			if (reachable == null) {
				reachable = activity.getParentClass() != null;
			}
			return reachable;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// A disabled toolbar hides the bar, and the Up arrow is then never set even when a
			// parent exists.
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				// The parent is brought back to the top if it is in the back stack, else started.
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// The current screen finishes, so Up does not leave it in the back stack below the
				// parent it returns to.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from a screen's onCreateOptionsMenu(Menu) once it has inflated its own items. The
	 * base adds no items of its own, whatever addDefaultItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ads may be loaded again. There is no ad network (see AdManager), so the base never calls it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's background and foreground colours, -1 for none. The theme's action bar has no
	 * image to take them from, so the base never calls it; the screens use the theme's colours.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/**
	 * Sets the screen's layout; called by onCreate before anything looks up a view.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens that Up may lead to, in order of preference.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Returns null when the array is null, when it holds only empty names or this class's own
	 * name, or when none of its classes can be loaded.
	 */
	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
					try {
						// initialize false loads the class without running its static
						// initializers. Only the Class object is needed to build the Intent.
						return Class.forName(name, false, getClassLoader());
					} catch (ClassNotFoundException e) {
						// not part of this build: the next name is tried
					}
				}
			}
		}
		return null;
	}
}
