/*
 * Stands in for the system around the app's services and background work under Robolectric. The
 * constructor sends AsyncTask work to one background thread, gives every media source the same
 * fixed duration and registers binders for the bind actions the app uses; service() keeps one
 * instance per class. run() loops: idle the main looper, deliver each recorded start intent, wait
 * for each queued task, and repeat until neither intents nor tasks remain. Tests therefore always
 * see a settled state.
 */
package com.LanraNex.SongOfCardiB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the device's part for the app under Robolectric: one instance per service, its own binder
 * handed to bindService, every start intent delivered to onStartCommand and IntentService work run,
 * and media for every data source (the device's media engine).
 */
final class Host
{
	/**
	 * Duration in milliseconds that every media source reports.
	 */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class; removing an entry makes the next service() call build a fresh
	 * instance.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	/** AsyncTask work runs on this thread; run() waits for it. */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Futures in submission order, which run() waits on from first to last.
	 */
	private final List<Future<?>> tasks = new ArrayList<>();
	/**
	 * Counts up across all deliveries, so each onStartCommand gets a new id, as on a device.
	 */
	private int startId;

	Host()
	{
		// The executor has a single thread, so AsyncTask work runs one task at a time in the order
		// submitted.
		ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(background.submit(task)));
		// The 0 is the preparation delay, so a prepare completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// bindable calls service(), so these services are created as soon as Host is.
		bindable("com.LanraNex.SongOfCardiB.audio.action.START", AudioService.class);
		bindable("com.LanraNex.SongOfCardiB.audio.action.PLAY", AudioService.class);
		bindable("com.LanraNex.SongOfCardiB.AudioCache.action.START", AudioCacheService.class);
	}

	/** Hands the service's own binder to bindService calls with this action. */
	private void bindable(String action, Class<? extends Service> cls)
	{
		Intent intent = new Intent(action, null, app, cls);
		// The binder is matched on this intent, so a bindService call must use the same action and
		// class to receive it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		Service service = services.get(cls);
		if (service == null)
		{
			// create() runs onCreate once; later calls reuse the stored instance.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Starts the launcher activity through its lifecycle and runs what it sets going. */
	ActivityController<Audio180730> launch()
	{
		ActivityController<Audio180730> controller = Robolectric.buildActivity(Audio180730.class).setup();
		run();
		return controller;
	}

	/** Delivers start intents and idles the loopers until nothing is left to do. */
	void run()
	{
		Intent intent;
		do
		{
			// Idling first runs posted main-thread work, which may start services or queue tasks.
			shadowOf(Looper.getMainLooper()).idle();
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				deliver(intent);
				// Each delivery can post main-thread work; idling after each one runs it before
				// the next intent arrives.
				shadowOf(Looper.getMainLooper()).idle();
			}
			while (!tasks.isEmpty())
			{
				try
				{
					// get() blocks until the task ends and rethrows its failure, which becomes an
					// AssertionError so the calling test fails.
					tasks.remove(0).get();
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		while (shadowOf(app).peekNextStartedService() != null || !tasks.isEmpty());
	}

	private void deliver(Intent intent)
	{
		Class<? extends Service> cls;
		try
		{
			// Only explicit intents can be delivered, since the target class comes from the
			// component name.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		Service service = service(cls);
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService)
		{
			// IntentService hands the intent to its own looper; idling that looper runs
			// onHandleIntent now, before run() goes on.
			shadowOf(serviceLooper((IntentService) service)).idle();
		}
	}

	private static Looper serviceLooper(IntentService service)
	{
		try
		{
			// IntentService keeps its looper in a private field read by reflection; if the field
			// is not found, an AssertionError is thrown.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
