/*
 * Drives ShareLinkActivity under Robolectric the way another app's SEND share would, and checks
 * that the chosen renderer receives the matching UPnP actions. setUp writes a small media store
 * under a temporary folder: two WAV songs, two PNG pictures and a 5000-byte video. It registers
 * that store as the "media" content provider, then binds the media server and UPnP services and
 * blocks until both binders arrive. Each test starts TvBox renderers through tv(), and tearDown
 * closes them. It then shares a content URI and waits on the lines those TVs print, on the app's
 * log, or on the activity's views.
 */
package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.media.MediaItem;
import com.lanvitia.mediaserver.MediaServerServiceImpl;
import com.lanvitia.upnp.RendererControl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mediastore.FolderMediaStore;
import tvbox.TvBox;

import org.jupnp.transport.Router;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.model.item.Item;

/** Casting one shared picture, song or video to the TV stand-in's renderer and controlling it there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLinkActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every TvBox made by tv() is kept here so tearDown can close it, even when the test fails
	 * midway.
	 */
	private final List<TvBox> tvs = new ArrayList<TvBox>();
	/**
	 * Both binders stay null until their service connection's callback runs, which is what setUp's
	 * wait polls for.
	 */
	private AndroidUpnpService upnp;
	private MediaServerServiceImpl.LocalBinder media;
	private ActivityController<ShareLinkActivity> controller;

	@Before
	public void setUp() throws Exception {
		// At 8000 one-byte frames a second these are 160000 and 80000 bytes of silence; the 20
		// seconds of a.wav is what the total-time check reads as 00:00:20.
		wav("Music/a.wav", 20);
		wav("Music/b.wav", 10);
		// The two pictures differ in size, and y.png is the one a fling from x.png is expected to
		// bring up.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file("store/Camera/x.png"));
		ImageIO.write(new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB), "png", file("store/Camera/y.png"));
		// The renderer is expected to fetch exactly these 5000 bytes when the clip plays.
		Files.write(file("store/Movies/clip.mp4").toPath(), new byte[5000]);
		// The store folder is served as a content provider under the authority "media", and uri()
		// reads its items back through the media server's lists.
		ContentProviderController.of(new FolderMediaStore(new File(tmp.getRoot(), "store"))).create("media");
		// An empty app list and an 8x8 screen image are what tv() hands to a TV that has a key
		// port.
		Files.write(file("apps.txt").toPath(), new byte[0]);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file("screen.png"));
		// Clears the device AppUtils holds statically, so each test starts without one.
		AppUtils.setDevice(null);
		// The binding callback does not run inside bindService, so setUp ends with a wait that
		// runs the main looper until both fields are set.
		context.bindService(new Intent(context, MediaServerServiceImpl.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				media = (MediaServerServiceImpl.LocalBinder) service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		context.bindService(new Intent(context, HomeSharedUpnpService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				upnp = (AndroidUpnpService) service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// setUp fails if either binder has not arrived within waitFor's limit.
		assertTrue(waitFor(() -> media != null && upnp != null));
	}

	@After
	public void tearDown() {
		for (TvBox tv : tvs) {
			tv.close();
		}
	}

	private File file(String path) {
		// Only the parent folders are created; the file itself is left for the caller to write.
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	private void wav(String path, int seconds) throws Exception {
		// 8000 Hz, 8 bits, one channel, signed, little-endian: one byte per frame, so the frame
		// count 8000 * seconds also equals the data length in bytes.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format,
				8000 * seconds), AudioFileFormat.Type.WAVE, file("store/" + path));
	}

	/** A TV, with its key port or only its renderer. */
	private TvBox tv(String name, boolean keys) throws Exception {
		// With keys the TV gets the app list and screen image; without them it gets nulls and acts
		// only as a renderer.
		TvBox tv = keys ? new TvBox(name, file("apps.txt"), file("screen.png")) : new TvBox(name, null, null);
		tvs.add(tv);
		tv.start();
		return tv;
	}

	/** The TV, once the app has described its renderer (the device list shows it as discovery starts). */
	private TvBox found(TvBox tv) {
		// Polls the UPnP registry until some device's UDN identifier string equals the TV's udn().
		assertTrue(waitFor(() -> upnp.getRegistry().getDevices().stream()
				.anyMatch(device -> tv.udn().equals(device.getIdentity().getUdn().getIdentifierString()))));
		return tv;
	}

	/** The renderer saved as DeviceListActivity saves the chosen one, once the app has found it. */
	private TvBox saved(TvBox tv) {
		// The TV is found before its UUID is saved, so the saved value names a device the registry
		// already holds.
		new DevicePrefs(context).saveDeviceUuid(found(tv).udn());
		return tv;
	}

	/** The content URI of the store's file of that name, as the app's lists hand it on. */
	private Uri uri(String name) {
		// Pictures, songs and videos are searched together. The "/" prefix makes the match a whole
		// file name, so "a.wav" cannot match a longer name ending the same way.
		List<Item> items = new ArrayList<Item>(media.getImageItems());
		items.addAll(media.getMusicItems());
		items.addAll(media.getVideoItems());
		for (Item item : items) {
			if (((MediaItem) item).getPath().endsWith("/" + name)) {
				return ((MediaItem) item).getUri();
			}
		}
		// No match fails the test with the wanted name as the message.
		throw new AssertionError(name);
	}

	private String url(Uri uri) {
		// The HTTP address the media server gives out for a content URI; the renderer's log lines
		// are compared against it.
		return media.getUri(uri.toString());
	}

	/** Another app's share: SEND with the stream and its type. */
	private ShareLinkActivity share(Uri uri, String type) {
		Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		// Proves the manifest routes a SEND of this type to ShareLinkActivity before the activity
		// is built directly.
		assertEquals(ShareLinkActivity.class.getName(),
				context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		// setup() runs create, start and resume; the controller is kept so tests can later pause,
		// stop and destroy the activity.
		controller = Robolectric.buildActivity(ShareLinkActivity.class, send).setup();
		return controller.get();
	}

	/** Runs the main looper, its clock going on, until the condition holds. */
	private static boolean waitFor(BooleanSupplier condition) {
		// Each poll first advances the main looper by 50 ms, so posted work and timers run, then
		// checks the condition, for up to 10000.
		return TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}

	/** Whether the TV printed that line (at least) that many times. */
	private static boolean seen(TvBox tv, String line, int times) {
		// Lines must equal the text exactly, so "upnp: Play" does not count the longer "upnp: Play
		// fetched ..." lines.
		return waitFor(() -> tv.lines().stream().filter(line::equals).count() >= times);
	}

	private static int icon(View button) {
		// The resource id the button's background was inflated from, compared with
		// R.drawable.pause_icon or play_icon.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/** Picks the renderer of that name in the device list the activity opened and hands the choice back. */
	private void choose(ShareLinkActivity activity, String name) {
		// The activity must have asked for DeviceListActivity with request code 16.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(16, started.requestCode);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView rows = list.findViewById(R.id.DeviceList);
		// A one-element array so the lambda can record the index; -1 means no row with that name
		// has appeared yet.
		int[] at = {-1};
		assertTrue(TestHost.settled(rows, () -> {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				if (name.equals(((TextView) row.findViewById(R.id.FileName)).getText().toString())) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		}));
		// Adapter positions are turned into child indices by subtracting the first visible
		// position, because the ListView keeps children only for visible rows.
		TestHost.tap(rows.getChildAt(at[0] - rows.getFirstVisiblePosition()));
		// Delivers the list's result code and intent back to the sharing activity, as the system
		// would on return.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
	}

	/**
	 * Waits until the screen, once switched to that TV, has taken its PLAYING report, as its log
	 * shows: the button's icon may still be the earlier TV's, and its state decides what a tap does.
	 */
	private static void playingReportedBy(TvBox tv) {
		assertTrue(waitFor(() -> {
			List<String> log = new ArrayList<String>();
			ShadowLog.getLogsForTag("iHomeShared").forEach(entry -> log.add(entry.msg));
			// Only PLAYING reports logged after the most recent switch to this TV count, so an
			// earlier TV's report cannot end the wait.
			int switched = log.lastIndexOf("update device:,uuid=" + tv.udn());
			return switched >= 0 && log.subList(switched, log.size()).stream()
					.anyMatch(line -> line.startsWith("=======>transport state=PLAYING"));
		}));
	}

	@Test
	public void sharedSongPlaysByItselfOnTheSavedRenderer() throws Exception {
		// The renderer is saved before sharing, so playback starts with no device list shown.
		TvBox tv = saved(tv("Cast Lounge TV", false));
		Uri song = uri("a.wav");
		share(song, "audio/x-wav");
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(song), 1));
		assertTrue(seen(tv, "upnp: Play fetched " + file("store/Music/a.wav").length() + " bytes from " + url(song), 1));
	}

	@Test
	public void withNoRendererSavedItOpensTheListAndPlaysOnTheChosenOne() throws Exception {
		TvBox living = tv("Cast Lounge TV", false);
		Uri clip = uri("clip.mp4");
		ShareLinkActivity activity = share(clip, "video/mp4");
		// With nothing saved, the activity opens the device list for a result; this may happen
		// only after discovery runs, hence the wait.
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
		choose(activity, "Cast Lounge TV");
		assertTrue(seen(living, "upnp: Play fetched 5000 bytes from " + url(clip), 1));
		playingReportedBy(living);

		// The second TV is found before the list opens, so it is among the rows choose() scans.
		TvBox bedroom = found(tv("Cast Bedroom TV", false));
		TestHost.tap(activity.findViewById(R.id.BtnDeviceList));
		choose(activity, "Cast Bedroom TV");
		// Switching stops the first TV and plays the same clip on the second.
		assertTrue(seen(living, "upnp: Stop", 1));
		assertTrue(seen(bedroom, "upnp: Play fetched 5000 bytes from " + url(clip), 1));
		// The new renderer's events arrive: its PLAYING lets the button pause it.
		View playPause = activity.findViewById(R.id.MediaButton2);
		playingReportedBy(bedroom);
		// The icon and the tap both follow the new TV's state, so Pause must reach the bedroom TV.
		assertEquals(R.drawable.pause_icon, icon(playPause));
		TestHost.tap(playPause);
		assertTrue(seen(bedroom, "upnp: Pause", 1));
	}

	@Test
	public void theSavedRendererFoundWhileTheScreenIsOpenIsLetGoForTheNextOne() throws Exception {
		Router router = upnp.get().getRouter();
		router.disable(); // the saved TV is found only once the screen is open: as described, then added
		TvBox living = tv("Cast Lounge TV", false);
		new DevicePrefs(context).saveDeviceUuid(living.udn());
		Uri clip = uri("clip.mp4");
		ShareLinkActivity activity = share(clip, "video/mp4");
		// Re-enabling and searching lets the saved TV be added to the registry while the share
		// screen is already running.
		router.enable();
		upnp.getControlPoint().search();
		found(living);
		View playPause = activity.findViewById(R.id.MediaButton2);
		assertTrue(waitFor(() -> icon(playPause) == R.drawable.pause_icon)); // the first TV's PLAYING

		TvBox bedroom = tv("Cast Bedroom TV", false);
		upnp.getControlPoint().search(); // the router may have started listening after its announcement
		found(bedroom);
		TestHost.tap(activity.findViewById(R.id.BtnDeviceList));
		choose(activity, "Cast Bedroom TV");
		assertTrue(seen(bedroom, "upnp: Play fetched 5000 bytes from " + url(clip), 1));
		playingReportedBy(bedroom);
		// Someone else casts to the first TV: its news no longer reaches this screen.
		for (Device device : upnp.getRegistry().getDevices()) {
			if (living.udn().equals(device.getIdentity().getUdn().getIdentifierString())) {
				RendererControl.setAVTransportUri(upnp, device.findService(new UDAServiceId("AVTransport")), url(clip));
			}
		}
		assertTrue(seen(living, "upnp: SetAVTransportURI " + url(clip), 1));
		// Allows up to 1000 for the icon to change and ignores the result; the assertion below
		// then requires that it did not.
		TestHost.waitFor(() -> icon(playPause) != R.drawable.pause_icon, 1000);
		assertEquals(R.drawable.pause_icon, icon(playPause));
	}

	@Test
	public void withNoRendererItSaysNoDevice() throws Exception {
		ShareLinkActivity activity = share(uri("clip.mp4"), "video/mp4");
		// With no TV running and none saved, the screen shows the no_device toast.
		assertTrue(waitFor(() -> context.getString(R.string.no_device).equals(ShadowToast.getTextOfLatestToast())));
		// No activity is started, so the device list is not opened either.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonsSeekBarAndVolumeKeysFollowTheRenderer() throws Exception {
		TvBox tv = saved(tv("Cast Lounge TV", false));
		ShareLinkActivity activity = share(uri("a.wav"), "audio/x-wav");
		View playPause = activity.findViewById(R.id.MediaButton2);
		assertTrue(waitFor(() -> icon(playPause) == R.drawable.pause_icon));
		TextView total = activity.findViewById(R.id.TotalMediaTime);
		// The total time shows the 20 seconds written into a.wav.
		assertTrue(waitFor(() -> "00:00:20".equals(total.getText().toString())));

		SeekBar bar = activity.findViewById(R.id.MediaProgressBar);
		// The middle of the track is the left padding plus half the width between paddings, so a
		// tap there should seek to half of 20 s, 00:00:10.
		float half = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		TestHost.touch(bar, t, t, MotionEvent.ACTION_DOWN, half, bar.getHeight() / 2f);
		TestHost.touch(bar, t, t + 50, MotionEvent.ACTION_UP, half, bar.getHeight() / 2f);
		assertTrue(seen(tv, "upnp: Seek REL_TIME 00:00:10", 1));
		TextView current = activity.findViewById(R.id.CurrentMediaTime);
		// Progress past 50 and an elapsed time of 10 to 19 seconds show the seek's new position
		// reached the screen.
		assertTrue(waitFor(() -> bar.getProgress() > 50 && current.getText().toString().startsWith("00:00:1")));

		TestHost.tap(playPause);
		assertTrue(seen(tv, "upnp: Pause", 1));
		// The play icon appears once the paused state has come back from the renderer.
		assertTrue(waitFor(() -> icon(playPause) == R.drawable.play_icon));
		TestHost.tap(playPause);
		// Two Play lines are needed: one from the start of playback and one from this tap.
		assertTrue(seen(tv, "upnp: Play", 2));

		for (int i = 0; i < 6; i++) {
			// Each volume key must be consumed, so onKeyDown returns true.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		}
		// Six presses must produce SetVolume 100 at least twice, and the check below excludes 110
		// to 199, so the level stays at 100.
		assertTrue(seen(tv, "upnp: SetVolume 100", 2));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		// One step down from 100 gives 90.
		assertTrue(seen(tv, "upnp: SetVolume 90", 1));
		assertFalse(tv.lines().stream().anyMatch(line -> line.matches("upnp: SetVolume 1[1-9]\\d")));

		TestHost.tap(activity.findViewById(R.id.MediaButton4));
		// MediaButton4 finishes the screen; Stop is then expected once the controller has
		// destroyed the activity.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(seen(tv, "upnp: Stop", 1));
	}

	@Test
	public void nextAndPreviousWrapAroundTheSongs() throws Exception {
		TvBox tv = saved(tv("Cast Lounge TV", false));
		Uri a = uri("a.wav");
		Uri b = uri("b.wav");
		ShareLinkActivity activity = share(a, "audio/x-wav");
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(a), 1));
		View next = activity.findViewById(R.id.MediaButton3);
		TestHost.tap(next);
		// Next from a.wav gives b.wav; next from b.wav wraps to a.wav; previous from a.wav wraps
		// back to b.wav.
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(b), 1));
		TestHost.tap(next);
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(a), 2));
		TestHost.tap(activity.findViewById(R.id.MediaButton1));
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(b), 2));
		assertTrue(seen(tv, "upnp: Play fetched " + file("store/Music/b.wav").length() + " bytes from " + url(b), 2));
		// Back leaves the TV playing.
		TestHost.tap(activity.findViewById(R.id.BtnBack));
		controller.pause().stop().destroy();
		Thread.sleep(1000);
		assertFalse(tv.lines().contains("upnp: Stop"));
	}

	@Test
	public void pictureButtonsSendDpadKeysAndFlingsSkip() throws Exception {
		// This TV has a key port, so the D-pad buttons have somewhere to send.
		TvBox tv = saved(tv("Cast Lounge TV", true));
		Uri x = uri("x.png");
		ShareLinkActivity activity = share(x, "image/png");
		assertTrue(seen(tv, "upnp: Play fetched " + file("store/Camera/x.png").length() + " bytes from " + url(x), 1));
		View up = activity.findViewById(R.id.MediaButton1);
		// Keys go only once the renderer has reported PLAYING.
		assertTrue(waitFor(() -> {
			// The tap is repeated on every poll until the TV logs a release of keycode 19,
			// Android's D-pad up.
			TestHost.tap(up);
			return tv.lines().contains("key: code=19 state=0");
		}));
		TestHost.tap(activity.findViewById(R.id.MediaButton2));
		// MediaButton2 and MediaButton3 send keycodes 20 and 23, D-pad down and center, with both
		// states logged.
		assertTrue(seen(tv, "key: code=20 state=1", 1) && seen(tv, "key: code=20 state=0", 1));
		TestHost.tap(activity.findViewById(R.id.MediaButton3));
		assertTrue(seen(tv, "key: code=23 state=1", 1) && seen(tv, "key: code=23 state=0", 1));

		View image = activity.findViewById(R.id.MediaImage);
		long t = SystemClock.uptimeMillis();
		// A 190-pixel rightward swipe over 20 ms with almost no vertical move is expected to skip
		// to the other picture, y.png.
		TestHost.touch(image, t, t, MotionEvent.ACTION_DOWN, 10, 10);
		TestHost.touch(image, t, t + 10, MotionEvent.ACTION_MOVE, 100, 12);
		TestHost.touch(image, t, t + 20, MotionEvent.ACTION_UP, 200, 14);
		assertTrue(seen(tv, "upnp: SetAVTransportURI " + url(uri("y.png")), 1));
	}

	@Test
	public void menuTogglesTheRouterAndTheLogLevel() throws Exception {
		// No TV is needed here: the menu acts on the UPnP service and logging only.
		ShareLinkActivity activity = share(uri("clip.mp4"), "video/mp4");
		Router router = upnp.get().getRouter();
		assertTrue(router.isEnabled());
		// Menu item 0 flips the UPnP router between disabled and enabled on each selection.
		activity.onOptionsItemSelected(new RoboMenuItem(0));
		assertFalse(router.isEnabled());
		activity.onOptionsItemSelected(new RoboMenuItem(0));
		assertTrue(router.isEnabled());
		Logger logger = Logger.getLogger("org.teleal.cling");
		// Menu item 1 flips the "org.teleal.cling" logger between FINEST and INFO.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(Level.FINEST, logger.getLevel());
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(Level.INFO, logger.getLevel());
	}
}
