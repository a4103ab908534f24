/*
 * Shows the start list. Titles come from one string array and the screen to open comes from a
 * second array of class names at the same index, so both arrays must keep the same length and
 * order. A tap passes its position to openEntry, which loads the class by name and opens it
 * through IntentUtils. The remaining overrides feed the base activity's toolbar, analytics and up
 * navigation.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens and store links, and opens the one tapped.
 */
public class Dashboard extends AndromoActivity {
	/**
	 * Static, so one helper is shared by every Dashboard instance.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Dashboard"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return helper.isParentReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() { setContentView(R.layout.dashboard_main); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		ListView list = (ListView) findViewById(R.id.dashboard_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEntry(position);
			}
		});
	}

	/** Opens the entry's screen or store link. */
	void openEntry(int position) {
		// Relies on dashboard_classes having an entry for every title; a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		String className = getResources().getStringArray(R.array.dashboard_classes)[position];
		try {
			IntentUtils.openScreen(this, Class.forName(className), null);
		}
		catch (ReflectiveOperationException e) {
			// A class name that can't be loaded or opened is rethrown unchecked, with the name in
			// the message.
			throw new IllegalStateException("Dashboard entry " + className, e);
		}
	}
}
