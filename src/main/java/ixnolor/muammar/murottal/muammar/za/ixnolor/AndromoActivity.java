/*
 * Template for the app's screens. onCreate calls the subclass's setContentView, installs the
 * R.id.toolbar view as the action bar when the subclass enables it, and shows the Up arrow when
 * isParentReachable says so. onPostCreate passes the theme's colorPrimary to onToolbarSwatchReady.
 * The Up item either finishes a detail screen or restarts the last class of
 * getParentClassNamesArray with CLEAR_TOP and SINGLE_TOP. ActivityHelper gives subclasses a
 * reusable check for answering isParentReachable.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen: sets the content view, the toolbar and the Up navigation to the
 * standard parent, whose class names the subclass supplies.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen can navigate Up to its standard parent.
	 */
	public static class ActivityHelper {
		public ActivityHelper() {}

		/**
		 * In the "material" style Up is the toolbar's arrow. It is reachable when every class of
		 * the path to the parent loads and the activity is not the parent (the root) itself.
		 */
		public boolean isParentReachable(AndromoActivity activity, String navStyle) {
			String[] path = activity.getParentClassNamesArray();
			// A missing or empty path means there is no parent, so no Up arrow is shown.
			if (path == null || path.length == 0) {
				return false;
			}
			try {
				for (String className : path) {
					// Loading each class only proves that it exists. One missing name hides Up
					// here instead of failing later in onOptionsItemSelected.
					Class.forName(className);
				}
			}
			catch (ClassNotFoundException e) {
				return false;
			}
			// The last entry is the direct parent. For example, a path that ends with this
			// activity's own class name returns false.
			return !activity.getClass().getName().equals(path[path.length - 1]);
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar colours are known. -1 means no colour: the layout's or the theme's
	 * colour stays.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass's layout must be set first, because findViewById below searches it.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// This is null when the theme has no action bar and no toolbar was installed. In that case
		// no Up arrow is shown.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference to a colour resource yields the final colour value.
		// When the attribute is missing, -1 is passed.
		boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		onToolbarSwatchReady(found ? value.data : -1, -1);
	}

	/**
	 * The media screens build their menu and end here; the flag tells a podcast screen from an
	 * audio list, and the base menu is the same for both.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcastMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen only finishes, which returns to whatever screen opened it.
			if (isDetailActivity()) {
				// back to the list that opened this screen
				finish();
			}
			else if (isParentReachable()) {
				String[] path = getParentClassNamesArray();
				try {
					Intent intent = new Intent(this, Class.forName(path[path.length - 1]));
					// CLEAR_TOP drops the screens above an existing parent instance, and
					// SINGLE_TOP reuses that instance instead of creating a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
				catch (ClassNotFoundException e) {
					// If the class cannot be loaded, finishing still leaves the screen.
					finish();
				}
			}
			// Home is consumed even when neither branch applies, so the superclass never sees it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}
}
