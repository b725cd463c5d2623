/*
 * Resets the static state each test depends on, runs started services through their create and
 * start calls, drains the loopers, and captures local broadcasts so subclasses can check their
 * actions.
 */
package com.jalvaro.laguran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays Android's part for the app: it runs each service that the app starts, as the system
 * would, and lets their threads and the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	Application app;

	@Before
	public void resetStatics() {
		app = RuntimeEnvironment.getApplication();
		// Static state outlives each test's application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Downloads are allowed unless a test turns the network off itself.
		ReflectionHelpers.setStaticField(NetworkChecker.class, "connected", true);
		Audio505333_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks then run on the calling thread, so their work is done by the time the call
		// that runs them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Worker loopers go first so that whatever they post to the main looper is handled by the
		// final idle.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service started so far, and those that they start in turn. */
	void runStartedServices() throws Exception {
		// Services started while one runs join the same queue, so the loop keeps going until none
		// are left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			start(intent);
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent) throws Exception {
		final Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Uses start flags 0 and start id 1, then drains the loopers so the service's work is done
		// on return.
		final T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	/** Collects the local broadcasts of these actions. */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		listen(received::add, actions);
		return received;
	}

	void listen(Consumer<Intent> receiver, String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent matches only if each of its categories is in the filter, so intents with no
		// category or with DEFAULT are both received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.accept(intent);
			}
		}, filter);
	}

	static List<String> actions(List<Intent> intents) {
		final List<String> names = new ArrayList<>();
		for (Intent intent : intents)
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return names;
	}
}
