/*
 * Drives MenuActivity's side menu and its control screens against a TvBox, whose lines() and
 * await() expose what the app sent it. launch() optionally saves the TV's name and address before
 * building the activity, then gives the app's threads real time to start. Touches are dispatched
 * through the decor view with helper methods: touch() for one finger, two() for two, press() for a
 * tap. tearDown pauses and stops the activity, closes the TV, then turns the status bar off again,
 * because that setting is static and would carry over into the next test.
 */
package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import tvbox.TvBox;

/** The side menu and the TV control screens, driven through MenuActivity against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TvBox tv;
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		File screen = tmp.newFile("screen.png");
		// A 64 by 40 image the TV serves as its screen, for the touch screen to mirror.
		ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", screen);
		// An empty app table: these tests send keys and touches, not app lists.
		tv = new TvBox("Living Room TV", tmp.newFile("apps.txt"), screen);
		tv.start();
		AppUtils.setDevice(null);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop(); // the touch screen's grabber stops with it
		}
		tv.close();
		statusBar(false);
	}

	/** A phone's status bar above the app's window, or none; Robolectric's system UI has no public switch. */
	private static void statusBar(boolean shown) throws Exception {
		// The class, its field and its methods are not public, so each is opened with
		// setAccessible before the static call.
		Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		Field behavior = ui.getDeclaredField(shown ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR");
		Method display = ui.getDeclaredMethod("systemUiForDefaultDisplay");
		Method set = ui.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		behavior.setAccessible(true);
		display.setAccessible(true);
		set.setAccessible(true);
		// The static systemUiForDefaultDisplay gives the display's UI, and the chosen behaviour is
		// passed to it.
		set.invoke(display.invoke(null), behavior.get(null));
	}

	private void launch(boolean known) {
		if (known) {
			DevicePrefs prefs = new DevicePrefs(RuntimeEnvironment.getApplication());
			prefs.saveDeviceName("Living Room TV");
			prefs.saveDeviceIp("127.0.0.1");
		}
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = controller.get();
		TestHost.waitFor(() -> false, 300); // the controller's thread comes up
	}

	private void select(int index) {
		TestHost.choose(menu, index);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down and event times of 0, for one-off events where timing does not matter.
		TestHost.touch(v, 0, 0, action, x, y);
	}

	private static void press(View v) {
		TestHost.tap(v);
	}

	private View content() {
		// The decor view's second child, whose translationX tells how far the content has slid
		// aside.
		return ((ViewGroup) menu.getWindow().getDecorView()).getChildAt(1);
	}

	private void animate() {
		// Runs 300 ms of main looper clock, enough for the menu's slide to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void sideMenuOpensShowsChosenScreenAndComesBack() {
		List<MediaPlayer> sounds = new ArrayList<MediaPlayer>(); // each control screen's click sound
		// Every sound reports a 100 ms length and no preparation delay, so each screen's player
		// can be created and prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		launch(true);
		Object shown = menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof RemoteControlFragment);
		// The side menu holds 15 entries.
		assertEquals(15, ((ListView) menu.findViewById(R.id.MenuList)).getAdapter().getCount());

		// a fling from the left edge slides the content aside
		View root = menu.getWindow().getDecorView();
		// A drag from x=5 to x=250 within 20 ms, read as a fling from the left edge.
		touch(root, MotionEvent.ACTION_DOWN, 5, 20);
		TestHost.touch(root, 0, 10, MotionEvent.ACTION_MOVE, 100, 20);
		TestHost.touch(root, 0, 20, MotionEvent.ACTION_UP, 250, 20);
		animate();
		assertTrue(menu.menuOpen);
		assertTrue(content().getTranslationX() > 0);
		// The two images at the top of the open menu start the settings and feedback screens.
		press(menu.findViewById(R.id.imageView2));
		assertEquals(ActivitySettings.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		press(menu.findViewById(R.id.imageView3));
		assertEquals(ActivityFeedBack.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		select(2);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TouchScreenFragment);
		assertFalse(menu.menuOpen);
		assertEquals(0, content().getTranslationX(), 0);
		// One player for each screen shown so far: the key remote at start, then the touch screen.
		assertEquals(2, sounds.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.get(0)).getState()); // the screen left lets its sound go

		// Back brings the menu up; choosing the screen already shown keeps it
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		animate();
		assertTrue(menu.menuOpen);
		select(2);
		assertFalse(menu.menuOpen);
		// The touch screen stays in place, with its mirrored image still shown.
		assertNotNull(menu.findViewById(R.id.imgScreen));

		// the screen's menu button brings the menu up and puts it away
		press(menu.findViewById(R.id.btnMenu));
		animate();
		assertTrue(menu.menuOpen);
		press(menu.findViewById(R.id.btnMenu));
		animate();
		assertFalse(menu.menuOpen);
	}

	@Test
	public void keyRemoteSendsPadKeysAndPowerOnlyWhenHeld() throws Exception {
		launch(true);
		press(menu.findViewById(R.id.imgRMUp));
		// A short press of the Up image sends one key down, state 1, then one key up, state 0.
		assertNotNull(tv.await("key: code=19 state=1", 3000));
		assertNotNull(tv.await("key: code=19 state=0", 3000));

		View power = menu.findViewById(R.id.imgRMPower);
		press(power);
		// A short tap on power only shows a toast asking to hold it.
		assertEquals(menu.getString(R.string.hold_power), ShadowToast.getTextOfLatestToast());
		// Held for 700 ms, power is sent.
		TestHost.tap(power, 700);
		assertNotNull(tv.await("key: code=26 state=0", 3000));
		// Exactly one power down is logged, so the short tap before sent none.
		assertEquals(1, tv.lines().stream().filter(l -> l.startsWith("key: code=26 state=1")).count());

		// next: the number pad, next again: the qwerty pad, where shift relabels and wraps the keys
		press(menu.findViewById(R.id.imgRMNext));
		press(menu.findViewById(R.id.imgRMNum5));
		// The number pad sends its keys as "wheel" lines; the 5 key gives code 6.
		assertNotNull(tv.await("wheel: code=6 state=1", 3000));
		press(menu.findViewById(R.id.imgRMNext));
		press(menu.findViewById(R.id.btnShift));
		TextView q = menu.findViewById(R.id.btnQ);
		// After shift the key reads as a capital.
		assertEquals("Q", q.getText().toString());
		press(q);
		assertNotNull(tv.await("wheel: code=42 state=0", 3000));
		// Shift goes down, the letter goes down and up, then shift is released.
		assertTrue(tv.lines().toString().contains("wheel: code=42 state=1, wheel: code=16 state=1, wheel: code=16 state=0"));
		press(menu.findViewById(R.id.imgQwertyBackspace));
		assertNotNull(tv.await("wheel: code=14 state=0", 3000));
		press(menu.findViewById(R.id.imgRMPrev));
		// Prev goes back to the number pad.
		assertNotNull(menu.findViewById(R.id.imgRMNum0));

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the key remote, with the menu shut, finishes the activity.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void touchScreenMirrorsTheTvAndSendsTouchesAndKeys() throws Exception {
		launch(true);
		select(2);
		View screen = menu.findViewById(R.id.imgScreen);
		// The first screenshot can take several seconds to arrive and decode.
		assertTrue(TestHost.waitFor(() -> ((android.widget.ImageView) screen).getDrawable() instanceof BitmapDrawable, 8000));
		// A timeout of 0 checks the log as it stands: the screenshot was requested as JPEG.
		assertNotNull(tv.await("screenshot: jpeg", 0));

		touch(screen, MotionEvent.ACTION_DOWN, 30, 40);
		// The first finger's mapped coordinates are read from this line and compared below.
		String first = tv.await("touch: action=0", 3000);
		assertNotNull(first);
		// a second finger comes down: the first, where it stays, is mapped as on its own down
		int[] at = new int[2];
		screen.getLocationInWindow(at);
		// An empty Rect at the first finger's point, so two() puts pointer 0 exactly there.
		Rect still = new Rect(at[0] + 30, at[1] + 40, at[0] + 30, at[1] + 40);
		two(screen.getRootView(), MotionEvent.ACTION_POINTER_2_DOWN, still, at[0] + 60, at[1] + 80);
		// 261 is the value of ACTION_POINTER_2_DOWN; the first pointer's part of the line must
		// match the single-finger down, with the second pointer after the "|".
		assertNotNull(tv.await("touch: action=261" + first.substring(first.indexOf(" x=")) + " |", 3000));
		press(menu.findViewById(R.id.imgHome));
		// The home image sends a press and a release.
		assertNotNull(tv.await("key: code=3 state=1", 3000));
		assertNotNull(tv.await("key: code=3 state=0", 3000));
		press(menu.findViewById(R.id.imgBack));
		assertNotNull(tv.await("key: code=4 state=0", 3000));
	}

	@Test
	public void touchPadSendsDragsButtonsAndTwoFingerGestures() throws Exception {
		statusBar(true); // the screen starts below it
		launch(true);
		select(4);
		View pad = menu.findViewById(R.id.padbutton);
		View root = menu.getWindow().getDecorView();
		Rect p = new Rect(), l = new Rect(), r = new Rect();
		// Global rects include the status bar offset that the pad screen starts below.
		pad.getGlobalVisibleRect(p);
		menu.findViewById(R.id.padbtnleft).getGlobalVisibleRect(l);
		menu.findViewById(R.id.padbtnright).getGlobalVisibleRect(r);

		touch(root, MotionEvent.ACTION_DOWN, p.centerX(), p.centerY());
		touch(root, MotionEvent.ACTION_MOVE, p.centerX() + 20, p.centerY());
		// A 20-pixel drag on the pad is sent as a touch with action 258.
		assertNotNull(tv.await("touch: action=258", 3000));
		touch(root, MotionEvent.ACTION_UP, p.centerX() + 20, p.centerY());
		press(root, r);
		// Release is awaited first; the press must already be logged by then, hence the zero wait.
		assertNotNull(tv.await("homekey: code=273 state=0", 3000));
		assertNotNull(tv.await("homekey: code=273 state=1", 0));
		// A 4-pixel strip along the button's top, so the tap lands 2 pixels below its top edge and
		// must still count.
		press(root, new Rect(r.left, r.top, r.right, r.top + 4)); // the button's top edge
		assertTrue(TestHost.waitFor(() -> tv.lines().stream().filter("homekey: code=273 state=1"::equals).count() == 2, 3000));

		// the left button held by one finger while the other drags on the pad
		touch(root, MotionEvent.ACTION_DOWN, l.centerX(), l.centerY());
		assertNotNull(tv.await("homekey: code=272 state=1", 3000));
		two(root, MotionEvent.ACTION_POINTER_2_DOWN, l, p.centerX(), p.centerY());
		two(root, MotionEvent.ACTION_MOVE, l, p.centerX() + 30, p.centerY() + 10);
		// The pad's 30 by 10 move is sent as a gesture with the left button held.
		assertNotNull(tv.await("gesture: left=1 middle=0 right=0 dx=30 dy=10", 3000));
		touch(root, MotionEvent.ACTION_UP, l.centerX(), l.centerY());
		// Lifting the finger on the left button releases it.
		assertNotNull(tv.await("homekey: code=272 state=0", 3000));
	}

	private static void press(View root, Rect at) {
		touch(root, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
		touch(root, MotionEvent.ACTION_UP, at.centerX(), at.centerY());
	}

	private static void two(View root, int action, Rect first, float x, float y) {
		// Pointer ids 0 and 1, so the event reads as the same two fingers from call to call.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = first.centerX();
		at[0].y = first.centerY();
		at[1].x = x;
		at[1].y = y;
		// Meta and button state 0, precision 1 on both axes, and device, edge flags, source and
		// flags all 0.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void settingsTogglesAreKeptAndSensorAndHeadsetReachTheTv() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The activity can only register with an accelerometer the shadow sensor manager knows of.
		shadowOf(sensors).addSensor(accelerometer);
		AtomicInteger played = new AtomicInteger();
		// Counts every byte the app writes to an AudioTrack, to show the TV's audio is being
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		launch(true);

		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		ListView list = settings.findViewById(R.id.FileList);
		// The settings rows store their switches in the "HostInfo" preferences.
		SharedPreferences kept = app.getSharedPreferences("HostInfo", 0);
		press(list.getChildAt(0));
		// The first tap switches the sensor off, the second back on.
		assertFalse(kept.getBoolean("sensor", true));
		press(list.getChildAt(0));
		assertTrue(kept.getBoolean("sensor", false));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(7).build());
		// The values 1, 2, 3 arrive as x=-2, y=1, z=3: x is the negated second value, y the first,
		// z unchanged; the timestamp passes through as 7.
		assertNotNull(tv.await("sensor: x=-2.0 y=1.0 z=3.0 time=7", 3000));

		press(list.getChildAt(1));
		assertFalse(kept.getBoolean("vibrate", true));

		press(list.getChildAt(2));
		assertTrue(kept.getBoolean("audio", false));
		// Audio can take several seconds to start streaming.
		assertTrue(TestHost.waitFor(() -> played.get() > 0, 8000));
		// TvBox logs the audio request along with the address it came from.
		assertNotNull(tv.await("audio: audio from 127.0.0.1", 0));
		press(list.getChildAt(2));
		assertFalse(kept.getBoolean("audio", true));
	}

	@Test
	public void deviceChosenFromTheHeaderShowsWhenItComesBack() throws Exception {
		// Nothing saved, so the header shows the no-connection text.
		launch(false);
		TextView header = menu.findViewById(R.id.textView1);
		assertEquals(menu.getString(R.string.no_connect), header.getText().toString());
		press(header);
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(16, request.requestCode);

		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		ListView list = devices.findViewById(R.id.DeviceList);
		// Waits for at least one device and a list that has stopped changing, then the first row
		// is tapped.
		assertTrue(TestHost.settled(list, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		press(list.getChildAt(0));
		shadowOf(menu).receiveResult(request.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertTrue(header.getText().toString().startsWith("Living Room TV"));
		press(menu.findViewById(R.id.imgRMOK));
		// The OK image sends its key to the newly chosen TV.
		assertNotNull(tv.await("key: code=23 state=1", 3000));
	}

	@Test
	public void withoutWifiTheDialogOffersWifiSettings() {
		((TestHost) RuntimeEnvironment.getApplication()).setWifi(false);
		launch(true);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
	}

	@Test
	public void scanEntryOpensTheScanner() {
		launch(true);
		select(7);
		assertEquals(CaptureActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Only one activity is started: the scanner.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
