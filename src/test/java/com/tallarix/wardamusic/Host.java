package com.tallarix.wardamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

/**
 * Android's part of the app's run under Robolectric; it holds no app logic. It launches the
 * manifest's launcher activity, delivers started and bound services to the real service classes
 * (one instance each, IntentServices destroyed once their work is done), runs AsyncTasks on
 * background threads, and gives MediaPlayer and MediaMetadataRetriever what a device reads from
 * the bundled files: their length and tags.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Activity> controller;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Map<Long, String> assetOffsets = new HashMap<>();
	private final Phaser tasks = new Phaser(1);
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private int startId;

	Host() throws Exception {
		// A new process: the app's static state starts empty, while its files stay.
		ReflectionHelpers.setStaticField(Audio558958_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			this.tasks.register();
			this.threads.execute(() -> {
				try {
					command.run();
				}
				finally {
					this.tasks.arriveAndDeregister();
				}
			});
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> this.assetOffsets.getOrDefault(offset, fd + "@" + offset));
		for (String name : this.app.getAssets().list(Playlist.ASSET_FOLDER)) {
			String path = Playlist.ASSET_FOLDER + "/" + name;
			try (AssetFileDescriptor afd = this.app.getAssets().openFd(path); InputStream in = this.app.getAssets().open(path)) {
				this.assetOffsets.put(afd.getStartOffset(), path);
				this.giveTags(path, in.readAllBytes());
			}
		}
		// A device's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(this.duration(source), 100));
		// A service that clients bind is created first, so its binder is there when they bind.
		// Robolectric looks a binder up by the whole bind intent; Android, like this, by component.
		Map<ComponentName, Object> binders = new HashMap<>();
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Map<Intent.FilterComparison, Object> byIntent = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent");
		for (ServiceInfo info : this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
			if (!IntentService.class.isAssignableFrom(type)) {
				Intent intent = new Intent(this.app, type);
				ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
				this.services.put(type, service);
				shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
				binders.put(intent.getComponent(), byIntent.get(new Intent.FilterComparison(intent)));
			}
		}
		ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
			@Override
			public boolean containsKey(Object key) {
				return binders.containsKey(((Intent.FilterComparison) key).getIntent().getComponent());
			}

			@Override
			public Object getOrDefault(Object key, Object fallback) {
				return binders.getOrDefault(((Intent.FilterComparison) key).getIntent().getComponent(), fallback);
			}
		});
	}

	/**
	 * Starts the app as its launcher icon does, and lets it settle.
	 */
	Audio558958 launch() throws Exception {
		Intent intent = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
		this.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		this.settle();
		return (Audio558958) this.controller.get();
	}

	/**
	 * Runs everything that is due, on the main thread and in the background, until nothing is
	 * left. Time does not move on.
	 */
	void settle() {
		for (int quiet = 0; quiet < 2; ) {
			boolean busy = this.deliverStartedServices();
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			this.tasks.arriveAndAwaitAdvance();
			for (Iterator<ServiceController<? extends Service>> it = this.services.values().iterator(); it.hasNext(); ) {
				ServiceController<? extends Service> service = it.next();
				if (service.get() instanceof IntentService) {
					shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
					service.destroy();
					it.remove();
					busy = true;
				}
			}
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/**
	 * Hands each started intent to its service, creating the service when it is not running.
	 * IntentServices start their work on their own thread and are not waited for.
	 */
	boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> service = this.services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					this.services.put(type, service);
				}
				service.withIntent(intent).startCommand(0, ++this.startId);
				delivered = true;
			}
			catch (ClassNotFoundException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return delivered;
	}

	/**
	 * Taps the row of a track.
	 */
	void tap(int row) {
		this.row(row).performClick();
		this.settle();
	}

	/**
	 * Clicks the view with this id.
	 */
	void click(int id) {
		this.controller.get().findViewById(id).performClick();
		this.settle();
	}

	/**
	 * Chooses an item of the options menu.
	 */
	void menu(int id) {
		shadowOf(this.controller.get()).clickMenuItem(id);
		this.settle();
	}

	/**
	 * Long-presses a row and chooses the item of its context menu with this group, as the menu's
	 * dialog does. Gives false when the menu has no such item.
	 */
	boolean context(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(this.controller.get());
		this.row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				this.controller.get().onContextItemSelected(menu.getItem(i));
				this.settle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets this much time pass on the main thread's clock, then settles.
	 */
	void waitFor(long millisecs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
		this.settle();
	}

	View row(int row) {
		RecyclerView list = this.controller.get().findViewById(R.id.recycler);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
		if (holder == null) {
			list.scrollToPosition(row);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			holder = list.findViewHolderForAdapterPosition(row);
		}
		return holder.itemView;
	}

	/**
	 * Collects the local broadcasts with these actions.
	 */
	List<Intent> listen(String... actions) {
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> service = this.services.get(type);
		return (service != null) ? type.cast(service.get()) : null;
	}

	/**
	 * A bundled or local Ogg file lasts its last granule position over its sample rate; other
	 * sources, which a device would stream, a minute.
	 */
	private int duration(DataSource source) {
		String name = sourceName(source);
		try (InputStream in = this.assetOffsets.containsValue(name) ? this.app.getAssets().open(name)
				: new File(name).isFile() ? new FileInputStream(name) : null) {
			if (in == null) {
				return 60000;
			}
			byte[] bytes = in.readAllBytes();
			int header = indexOf(bytes, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
			long rate = littleEndian(bytes, header + 12, 4);
			byte[] page = "OggS".getBytes(StandardCharsets.ISO_8859_1);
			int lastPage = -1;
			for (int i = indexOf(bytes, page, 0); i >= 0; i = indexOf(bytes, page, i + 1)) {
				lastPage = i;
			}
			return (int) (littleEndian(bytes, lastPage + 6, 8) * 1000 / rate);
		}
		catch (IOException ex) {
			return 60000;
		}
	}

	private static String sourceName(DataSource source) {
		return ReflectionHelpers.getField(source, "dataSource");
	}

	/**
	 * Gives the retriever the ARTIST, ALBUM and DATE comments of an Ogg Vorbis file.
	 */
	private void giveTags(String path, byte[] bytes) {
		String[][] keys = {{"ARTIST", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST}, {"ALBUM", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
			{"DATE", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
		for (String[] key : keys) {
			int at = indexOf(bytes, (key[0] + "=").getBytes(StandardCharsets.ISO_8859_1), 0);
			if (at >= 4) {
				int length = (int) littleEndian(bytes, at - 4, 4);
				String value = new String(bytes, at + key[0].length() + 1, length - key[0].length() - 1, StandardCharsets.UTF_8);
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), Integer.parseInt(key[1]), value);
			}
		}
	}

	private static int indexOf(byte[] bytes, byte[] part, int from) {
		for (int i = from; i <= bytes.length - part.length; i++) {
			int j = 0;
			while (j < part.length && bytes[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static long littleEndian(byte[] bytes, int at, int count) {
		long value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[at + i] & 0xff);
		}
		return value;
	}

}
