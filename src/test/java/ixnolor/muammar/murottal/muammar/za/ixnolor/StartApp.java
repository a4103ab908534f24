/*
 * Runs the app as a manual driver rather than a check: it builds the Dashboard, prints its titles
 * and clicks the entry whose title equals the system property "screen". It then builds the
 * activity that the click asked for. While that activity runs, ServiceHost serves AudioService and
 * AudioCacheService and StandInServer answers on localhost. Finally it prints the visible view
 * tree and renders both screens to PNG files. Nothing is asserted; the output is the printed text
 * and the pictures.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start in its host, Robolectric (the host's part only; not a test of its own):
 * {@code mvn -B test -Dtest=StartApp -Dscreen="Page 1"} builds the Dashboard, prints its entries,
 * opens the entry named by {@code -Dscreen}, prints what that screen shows and saves a picture of
 * each screen under target/screens/. The stand-in server answers for the outside servers meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
		String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
		System.out.println("Dashboard: " + Arrays.toString(titles));
		save(dashboard, "Dashboard");

		String screen = System.getProperty("screen");
		// indexOf gives -1 when the property is unset or matches no title exactly, e.g. a
		// difference in case, and the run then stops after the Dashboard.
		int index = Arrays.asList(titles).indexOf(screen);
		if (index < 0) {
			System.out.println("No entry named by -Dscreen=\"" + screen + "\"");
			return;
		}
		((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, index, index);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A null intent means the click started nothing. An intent without a component is
		// implicit, e.g. a link for another app, so it is only printed.
		if (next == null || next.getComponent() == null) {
			System.out.println(screen + " opens outside the app: " + next);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// the host runs the services that a screen binds and starts, and the stand-in the servers
		ServiceHost host = new ServiceHost();
		// The services are registered before the activity is built so that binds and starts made
		// during its setup find a host.
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
		StandInServer server = StandInServer.start();
		try {
			Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
			// 100 rounds of 20 ms give the started services and background work about two seconds
			// before the screen is read; a screen that takes longer is printed half-loaded.
			for (int i = 0; i < 100; i++) {
				host.runStartedServices();
				Thread.sleep(20);
			}
			System.out.println(screen + " (" + type.getSimpleName() + ") shows:");
			print(activity.getWindow().getDecorView(), "  ");
			save(activity, type.getSimpleName());
		}
		finally {
			server.stop();
		}
	}

	/** Prints the texts, pages and list sizes of the visible views. */
	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped along with its whole subtree, so its children are
		// never printed even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println(indent + "web page " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		else if (view instanceof AbsListView || view instanceof android.support.v7.widget.RecyclerView) {
			System.out.println(indent + "list of " + (view instanceof AbsListView ? ((AbsListView) view).getCount()
					: ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount()) + " entries:");
		}
		// Children are walked after the view's own line, so a list's rows follow its "list of"
		// line, two spaces deeper per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A fixed 720x1280 EXACTLY measure and layout gives every picture the same size and
		// bounds, whatever the display configuration is.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and mkdirs creates target/screens on
		// first use.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
