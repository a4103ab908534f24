/*
 * Tests the start screen. Its list comes from two parallel arrays, dashboard_titles and
 * dashboard_classes, and tapping an entry starts the class named at the same position. Store
 * entries instead start ACTION_VIEW on a market: link, falling back to a web page and finally to a
 * toast when nothing handles the link.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The start screen and the store links it runs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * Robolectric's shadow of the application, which records each activity started through it for
	 * getNextStartedActivity.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Finds a screen's list position by its class name. The titles array shares these positions.
	 */
	private int indexOf(Dashboard dashboard, Class<?> entry) {
		String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(entry.getName())) {
				return i;
			}
		}
		// Fails the test instead of returning -1, so a missing entry is reported by name.
		throw new AssertionError(entry + " is not listed");
	}

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		ListView list = dashboard.findViewById(R.id.dashboard_list);
		String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
		assertEquals(titles.length, dashboard.getResources().getStringArray(R.array.dashboard_classes).length);
		assertEquals(titles.length, list.getAdapter().getCount());
		assertEquals("Page 1", list.getAdapter().getItem(0));
		// the root has no Up
		assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		int page = indexOf(dashboard, Html55953.class);
		// The same index is passed as both position and id.
		list.performItemClick(null, page, page);
		assertEquals(Html55953.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStoreEntryOpensTheStoreApp() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		int store = indexOf(dashboard, Market113346.class);
		((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, store, store);
		Intent market = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://" + dashboard.getString(R.string.Market113346_sublink), market.getDataString());
	}

	@Test
	public void storeLinksFallBackToTheWebPageThenToAToast() {
		// With checkActivities on, startActivity throws when nothing resolves the intent, so only
		// the web search registered below can open.
		app.checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=murottal"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);

		// No store app resolves, so Market243166 falls back to the web address. Because it starts
		// from the application context, the intent carries FLAG_ACTIVITY_NEW_TASK.
		new Market243166().runIntent(RuntimeEnvironment.getApplication());
		Intent opened = app.getNextStartedActivity();
		assertEquals(web.getData(), opened.getData());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		new Market113346().runIntent(RuntimeEnvironment.getApplication());
		// Nothing resolves Market113346's links, so no activity starts and a toast reports the
		// failure instead.
		assertNull(app.getNextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
