package com.dorvarel.lagu_wali_band.offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for services under Robolectric, which only records what is started: creates each
 * service once, hands it every intent started for it, binds it on request, and runs the main looper.
 */
final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type, new Intent(app, type)).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Creates the service and registers its binder, so that bindService connects to it. */
	<T extends Service> T bind(Class<T> type) {
		T service = service(type);
		IBinder binder = service.onBind(new Intent(app, type));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		return service;
	}

	/**
	 * Destroys the services it created, as Android does when they stop: LocalBroadcastManager is a
	 * static, so their receivers would otherwise go on handling the next test's broadcasts.
	 */
	void destroy() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
	}

	/** Records the local broadcasts of these actions, in the order they are delivered. */
	List<Intent> listen(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Hands every started intent to its service and runs the main looper until nothing more is started. */
	void run() {
		try {
			Intent intent;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				while ((intent = shadowOf(app).getNextStartedService()) != null) {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(type).onStartCommand(intent, 0, ++startId);
				}
				shadowOf(Looper.getMainLooper()).idle();
			} while (shadowOf(app).peekNextStartedService() != null);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services, their worker threads and the main looper until done holds, for ten seconds at most. */
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		run();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			run();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
