package ixnolor.muammar.murottal.muammar.za.ixnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does for the screens under test what Android does for them: runs the services they start, one
 * instance each, and connects their bindings to those instances.
 */
final class ServiceHost {
	static final String P = "ixnolor.muammar.murottal.muammar.za.ixnolor.";

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/** The running instance of a service, created (and bindable) on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
			ComponentName name = new ComponentName(app, type);
			IBinder binder = controller.get().onBind(new Intent());
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
			// That default goes to the last service made bindable: the screens' bind intents go to their own
			for (String action : new String[] { "audio.action.START", "audio.action.PLAY", "AudioCache.action.START" }) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action).setComponent(name), name, binder);
			}
		}
		return (T) controller.get();
	}

	/** Hands every intent started so far to its service, as the system would. */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(type);
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs started services and delivers broadcasts until one with this action (after the
	 * package name, e.g. "broadcast.STATE_CHANGED") arrives; workers run on their own threads.
	 */
	Intent await(String action) throws Exception {
		return await(action, shadowOf(app).getBroadcastIntents().size());
	}

	/** The same, counting from the broadcast at index seen, e.g. the count before a click. */
	Intent await(String action, int seen) throws Exception {
		for (int i = 0; i < 1000; i++) {
			runStartedServices();
			List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
			for (Intent intent : sent.subList(Math.min(seen, sent.size()), sent.size())) {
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
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
	}
}
