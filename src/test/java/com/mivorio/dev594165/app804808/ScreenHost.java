package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts an audio screen as Android would, with the real AudioService and
 * AudioCacheService bound to it, MediaPlayer media info for every data source, mounted storage with
 * a MediaStore, and LocalHttp on 127.0.0.1:18080 serving what the screen's track arrays name there
 * (the audio is assets/Audio323293/chime.ogg): a file's audio, a live stream's audio and its SHOUTcast
 * /7.html, a feed's RSS with two episodes. Started services
 * only reach their service through deliver() (or waitFor), which hands each intent to the running
 * instance: the two bound services, or one created for it (an IntentService's worker is waited for,
 * and a service that stopped itself is destroyed).
 */
public final class ScreenHost<T extends Activity> implements AutoCloseable {

	public static final int DURATION = 30000;
	/** Body of every live stream's /7.html: 3 listeners, online, peak 9, max 100, 2 unique, 128 kbps. */
	public static final String STREAM_STATS = "3,1,9,100,2,128,Test Song";

	public final Application app = RuntimeEnvironment.getApplication();
	public final LocalHttp http;
	public final AudioService audio;
	public final AudioCacheService cache;
	public final ActivityController<T> controller;
	/** The MediaStore the device has, where a sound set from the screen is registered. */
	public final SetRingtoneServiceTest.MediaStoreProvider media;
	private final Map<String, Service> running = new HashMap<>();
	/** Robolectric lists bind intents with the started ones; these are not delivered. */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

	public ScreenHost(Class<T> screen) throws Exception {
		http = openPort();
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
				String dir = path.substring(0, path.lastIndexOf('/') + 1);
				http.serve(path, "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
						+ episode(http.url(dir), 1) + episode(http.url(dir), 2) + "</channel></rss>");
				http.serve(dir + "episode1.ogg", "audio/ogg", audioBody);
				http.serve(dir + "episode2.ogg", "audio/ogg", audioBody);
			}
		}
		// The cache maps are static and would carry entries over from an earlier test.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap(name + "_cache.dat", null);
		// A device with its external storage mounted and a MediaStore, as setting a sound requires.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = new SetRingtoneServiceTest.MediaStoreProvider();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		running.put(AudioService.class.getName(), audio);
		running.put(AudioCacheService.class.getName(), cache);
		bindable(audio, "com.mivorio.dev594165.app804808.audio.action.START");
		bindable(cache, AudioCacheService.ACTION_START);
		controller = Robolectric.buildActivity(screen).setup();
		deliver();
	}

	/** Waits while another test run on this machine holds the fixed port. */
	private static LocalHttp openPort() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				return new LocalHttp(18080);
			} catch (BindException e) {
				if (tries == 900) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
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
		Intent started = new Intent(action, null, app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, component, binder);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, component, binder);
		bindIntents.add(new Intent.FilterComparison(plain));
		bindIntents.add(new Intent.FilterComparison(started));
		if (service instanceof AudioService) {
			// Any other bind intent (such as a play intent) reaches the player.
			shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
		}
	}

	public T screen() {
		return controller.get();
	}

	public String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	public String string(int id, Object... args) {
		return screen().getString(id, args);
	}

	public boolean visible(int id) {
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Clicks the screen's view and delivers the service intents that started. */
	public void click(int id) throws Exception {
		screen().findViewById(id).performClick();
		deliver();
	}

	/** Taps the list row and delivers the service intents that started. */
	public void tap(int row) throws Exception {
		row(row).performClick();
		deliver();
	}

	/** Moves the seek bar to progress as the user's drag does. */
	public void dragSeekBar(int progress) {
		SeekBar seekBar = screen().findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
		idle();
	}

	public MenuItem option(int id) {
		return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Picks the options-menu entry and delivers the service intents that started. */
	public void menu(int id) throws Exception {
		((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		deliver();
	}

	/** The saved shuffle and repeat modes. */
	public SharedPreferences modes() {
		return app.getSharedPreferences("com.mivorio.dev594165.app804808.AudioActivity", 0);
	}

	/** The text of a shown view in the dialog on top, or null while no such dialog or view shows. */
	public String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Checks the message of the dialog on top and presses its positive button. */
	public void confirm(int message) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The text of the share intent the screen started last. */
	public String sharedText() {
		Intent share = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	public CacheItem cached(String uri) {
		return AudioCacheService.getCacheMap("audio_cache.dat").getItem(uri);
	}

	/** The list's row count, 0 while it has no adapter. */
	public int rows() {
		RecyclerView.Adapter adapter = ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter();
		return adapter != null ? adapter.getItemCount() : 0;
	}

	public String rowTitle(int row) {
		return ((TextView) row(row).findViewById(R.id.row_title)).getText().toString();
	}

	/** The list row that shows position (the screens' list is R.id.recycler). */
	public View row(int position) {
		RecyclerView list = screen().findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row, as the user opens its context menu; returns the menu's groups and closes it. */
	public List<Integer> rowMenuGroups(int position) {
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : openRowMenu(position)) {
			groups.add(item.getGroupId());
		}
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		return groups;
	}

	/** Long-presses the row and picks its context-menu entry of that group; false (menu closed) without one. */
	public boolean chooseFromRowMenu(int position, int group) {
		List<MenuItem> items = openRowMenu(position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return true;
			}
		}
		menu.dismiss();
		idle();
		return false;
	}

	private List<MenuItem> openRowMenu(int position) {
		row(position).performLongClick();
		idle();
		ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			items.add((MenuItem) entries.getItem(i));
		}
		return items;
	}

	/** Runs what is due on the main looper. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers every started service intent, including those started while delivering; returns them in order. */
	public List<Intent> deliver() throws Exception {
		List<Intent> delivered = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent() == null || bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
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

	/** Delivers the started service intents; true if a FileDownloader cancel is among them. */
	public boolean deliversCancel() throws Exception {
		boolean cancelled = false;
		for (Intent intent : deliver()) {
			cancelled |= "com.mivorio.dev594165.app804808.FileDownloader.action.CANCEL".equals(intent.getAction());
		}
		return cancelled;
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
