/*
 * Each test makes its own ServiceHost and calls destroy() when it ends. service() creates each
 * service once, keeps its controller, and registers its binder, so the screens' bind calls reach
 * that one instance. runStartedServices hands each recorded start intent to the matching instance,
 * and await repeats this while it polls the recorded broadcasts for a given action. Creating the
 * host also registers LegacyMediaStore under the media store authority. That store keeps rows that
 * name their file and passes every other call to the provider registered before it.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Does for the screens under test what Android does for them: runs the services they start, one
 * instance each, and connects their bindings to those instances, and keeps the device's media store.
 */
final class ServiceHost {
	/**
	 * The package name with its trailing dot, prepended both to class names and to broadcast
	 * actions.
	 */
	static final String P = "ixnolor.muammar.murottal.muammar.za.ixnolor.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registering the store here runs its onCreate while the provider that was registered earlier
	 * can still be looked up.
	 */
	final LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
	/**
	 * Holds one controller per service class, keyed by the exact class that was requested.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Increases before each startCommand, so the first start id is 1.
	 */
	private int startId;

	/** The running instance of a service, created (and bindable) on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			// create() runs onCreate only; onStartCommand runs later, in runStartedServices.
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
			ComponentName name = new ComponentName(app, type);
			// The binder comes from onBind with an empty intent and is used for every bind to this
			// component.
			IBinder binder = controller.get().onBind(new Intent());
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
			// That default goes to the last service made bindable: the screens' bind intents go to their own
			for (String action : new String[] { "audio.action.START", "audio.action.PLAY", "AudioCache.action.START" }) {
				// Each registered intent carries both the action and the component that the
				// screens' bind intents use.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action).setComponent(name), name, binder);
			}
		}
		// The cast holds because every controller was built from the class it is stored under.
		return (T) controller.get();
	}

	/** Hands every intent started so far to its service, as the system would. */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// Drains the intents in the order they were started, including any started by the commands
		// run in this same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Creates the service if nothing has asked for it yet.
			service(type);
			// Runs onStartCommand with no flags and the next start id.
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		// Lets main-thread work posted by the commands run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs started services and delivers broadcasts until one with this action (after the
	 * package name, e.g. "broadcast.STATE_CHANGED") arrives; workers run on their own threads.
	 */
	Intent await(String action) throws Exception {
		// Only broadcasts sent after this call count.
		return await(action, shadowOf(app).getBroadcastIntents().size());
	}

	/** The same, counting from the broadcast at index seen, e.g. the count before a click. */
	Intent await(String action, int seen) throws Exception {
		// At most 1000 rounds of 10 ms, about ten seconds, before it gives up.
		for (int i = 0; i < 1000; i++) {
			runStartedServices();
			// The list is copied so that broadcasts sent while it is scanned do not disturb the
			// loop.
			List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
			// Math.min keeps the sublist valid when seen is larger than the number sent.
			for (Intent intent : sent.subList(Math.min(seen, sent.size()), sent.size())) {
				// The full action must equal P + action exactly.
				if ((P + action).equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	/** Ends the services, as the system does when the test's process ends. */
	void destroy() {
		// destroy() runs each service's onDestroy.
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		// Clearing the map means a later service() call builds a new instance.
		running.clear();
	}

	/**
	 * The device's media store as a phone keeps it for an app with legacy storage (target SDK 28): a
	 * new row may name its file, and gets the next id. It has not scanned such files, and hands every
	 * other call to the host's own media store.
	 */
	static final class LegacyMediaStore extends ContentProvider {
		/** The rows that named their file: row i has the id i + 1. */
		final List<ContentValues> rows = new ArrayList<>();
		/**
		 * The provider that held the authority before this store was registered.
		 */
		private ContentProvider host;

		/** Runs before this store takes the host's place. */
		@Override
		public boolean onCreate() {
			// Looked up once at creation, before this store takes the provider's place.
			host = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries never read rows, so the rows kept here cannot be found through query.
			return host.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return host.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts without a file path go to the earlier provider.
			if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
				return host.insert(uri, values);
			}
			// The values object itself is kept, not a copy of it.
			rows.add(values);
			// The id is the list size after the add: the first such insert gets /1 and the second
			// /2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Deleting never removes the rows kept here.
			return host.delete(uri, selection, selectionArgs);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return host.update(uri, values, selection, selectionArgs);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return host.openFile(uri, mode);
		}
	}
}
