package com.mivorio.dev594165.app804808;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts an audio screen as Android would, with the real AudioService and
 * AudioCacheService bound to it, MediaPlayer media info for every data source, and LocalHttp on
 * 127.0.0.1:18080 serving what the screen's track arrays name there: a file's audio, a live
 * stream's audio and its SHOUTcast /7.html, a feed's RSS with two episodes. Started services
 * only reach their service through deliver() (or waitFor), which hands each intent to the running
 * instance: the two bound services, or one created for it (an IntentService's worker is waited for,
 * and a service that stopped itself is destroyed).
 */
public final class ScreenHost<T extends Activity> implements AutoCloseable {

	public static final int DURATION = 30000;
	/** Body of every live stream's /7.html: 3 listeners, online, peak 9, max 100, 2 unique, 128 kbps. */
	public static final String STREAM_STATS = "3,1,9,100,2,128,Test Song";

	public final Application app = RuntimeEnvironment.getApplication();
	public final LocalHttp http = new LocalHttp(18080);
	public final AudioService audio;
	public final AudioCacheService cache;
	public final ActivityController<T> controller;
	private final Map<String, Service> running = new HashMap<>();

	public ScreenHost(Class<T> screen) throws IOException {
		byte[] audioBody = Files.readAllBytes(Paths.get("src/main/assets/Audio323293/chime.ogg"));
		String name = screen.getSimpleName();
		String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
		String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_types", "array", app.getPackageName()));
		for (int i = 0; i < files.length; i++) {
			if (!files[i].startsWith("http://127.0.0.1:18080/")) {
				continue;
			}
			String path = files[i].substring("http://127.0.0.1:18080".length());
			http.serve(path, "audio/ogg", audioBody);
			if (types[i].equals("stream")) {
				http.serve("/7.html", "text/html", "<html><body>" + STREAM_STATS + "</body></html>");
			} else if (types[i].equals("feed")) {
				String dir = http.url(path.substring(0, path.lastIndexOf('/') + 1));
				http.serve(path, "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
						+ episode(dir, 1) + episode(dir, 2) + "</channel></rss>");
				http.serve(path.substring(0, path.lastIndexOf('/') + 1) + "episode1.ogg", "audio/ogg", audioBody);
				http.serve(path.substring(0, path.lastIndexOf('/') + 1) + "episode2.ogg", "audio/ogg", audioBody);
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		running.put(AudioService.class.getName(), audio);
		running.put(AudioCacheService.class.getName(), cache);
		bindable(audio, "com.mivorio.dev594165.app804808.audio.action.START");
		bindable(cache, AudioCacheService.ACTION_START);
		controller = Robolectric.buildActivity(screen).setup();
		idle();
	}

	private static String episode(String dir, int n) {
		return "<item><title>Episode " + n + "</title><description>Episode " + n + " of the feed.</description>"
				+ "<enclosure url=\"" + dir + "episode" + n + ".ogg\" type=\"audio/ogg\" length=\"4332\"/></item>";
	}

	/** bindService with the service's class, with or without its start action, connects to its own onBind binder. */
	private void bindable(Service service, String action) {
		ComponentName component = new ComponentName(app, service.getClass());
		Intent plain = new Intent(app, service.getClass());
		IBinder binder = service.onBind(plain);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, binder);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()), component, binder);
		if (service instanceof AudioService) {
			// Any other bind intent (such as a play intent) reaches the player.
			shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
		}
	}

	public T activity() {
		return controller.get();
	}

	/** Runs what is due on the main looper. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers every started service intent, including those started while delivering; returns them in order. */
	public List<Intent> deliver() throws Exception {
		List<Intent> delivered = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			delivered.add(intent);
			String name = intent.getComponent().getClassName();
			Service service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				running.put(name, service);
			}
			service.onStartCommand(intent, 0, delivered.size());
			if (service instanceof IntentService) {
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
			if (service != audio && service != cache && shadowOf(service).isStoppedBySelf()) {
				service.onDestroy();
				running.remove(name);
			}
			idle();
		}
		return delivered;
	}

	/** Idles and delivers until the condition holds; background tasks and HTTP run on real threads. */
	public void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			deliver();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}

	@Override
	public void close() {
		http.close();
	}
}
