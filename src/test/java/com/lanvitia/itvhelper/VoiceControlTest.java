package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tvbox.TvBox;

/** Voice control against the TV stand-in: the voice text port and the key packets. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TvBox tv;
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		// The 2x2 PNG must exist before the TvBox is built, because its constructor is given this
		// file.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("screen.png"));
		tv = new TvBox("TV", tmp.newFile("apps.txt"), new File(tmp.getRoot(), "screen.png"));
		tv.start();
		AppUtils.setDevice(null);
		new DevicePrefs(RuntimeEnvironment.getApplication()).saveDeviceIp("127.0.0.1");
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Menu entry 3 is chosen before each test; listVoice, frameGesture and imgVoiceHome are
		// then looked up on the activity.
		TestHost.choose(menu, 3);
	}

	@After
	public void tearDown() {
		tv.close();
	}

	@Test
	public void recognizedTextGoesToTheTvAndTheStatus() {
		ListView voices = menu.findViewById(R.id.listVoice);
		TestHost.tap(voices.getChildAt(0));
		View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// find gives the dialog's first EditText in tree order; the tap below presses its first
		// Button found the same way.
		find(panel, EditText.class).setText("刘德华的电影");
		TestHost.tap(find(panel, Button.class));
		// The three lines are the opening notice, the command made by prefixing 搜索 to the entered
		// words, and the closing notice.
		assertTrue(until(() -> voice().size() == 3));
		assertEquals("语音指令：\n\t搜索刘德华的电影", ((TextView) menu.findViewById(R.id.textStatus)).getText().toString());

		// A cancelled recognition sends only the dialog's start and stop.
		TestHost.tap(voices.getChildAt(1));
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(until(() -> voice().size() == 5));
		assertEquals("[voice: 开启语音中, voice: 搜索刘德华的电影, voice: 用户关闭语音, voice: 开启语音中, voice: 用户关闭语音]",
				voice().toString());

		// An empty entry sends no text and shows the input error.
		TestHost.tap(voices.getChildAt(3));
		TestHost.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class));
		assertTrue(until(() -> voice().size() == 7));
		// subList(5, 7) is the pair this third dialog sent, after the five from the first two.
		assertEquals("[voice: 开启语音中, voice: 用户关闭语音]", voice().subList(5, 7).toString());
		assertEquals("输入指令出错，请重新输入", ((TextView) menu.findViewById(R.id.textStatus)).getText().toString());
	}

	@Test
	public void gesturePadAndButtonsSendKeys() {
		View pad = menu.findViewById(R.id.frameGesture);
		long t = SystemClock.uptimeMillis();
		// A 50 ms press and release at one spot is a tap, sent as code 23 pressed (state=1) then
		// released (state=0).
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(pad, t, t + 50, MotionEvent.ACTION_UP, 100);
		// Starting 1000 ms later keeps this a separate gesture; x falls from 300 through 200 to
		// 100 within 40 ms, a leftward swipe sent as code 21.
		touch(pad, t + 1000, t + 1000, MotionEvent.ACTION_DOWN, 300);
		touch(pad, t + 1000, t + 1020, MotionEvent.ACTION_MOVE, 200);
		touch(pad, t + 1000, t + 1040, MotionEvent.ACTION_UP, 100);
		TestHost.tap(menu.findViewById(R.id.imgVoiceHome));
		// Six key lines are a press and a release each for the tap, the swipe and the home button
		// (code 3).
		assertTrue(until(() -> tv.lines().stream().filter(l -> l.startsWith("key:")).count() == 6));
		assertEquals("[key: code=23 state=1, key: code=23 state=0, key: code=21 state=1, key: code=21 state=0, "
				+ "key: code=3 state=1, key: code=3 state=0]",
				tv.lines().stream().filter(l -> l.startsWith("key:")).collect(Collectors.toList()).toString());

		TestHost.tap(menu.findViewById(R.id.textView1));
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(menu.isFinishing());
	}

	private List<String> voice() {
		return tv.lines().stream().filter(l -> l.startsWith("voice:")).collect(Collectors.toList());
	}

	private static void touch(View view, long down, long time, int action, float x) {
		// y stays at half the view's height, so only x gives the direction.
		TestHost.touch(view, down, time, action, x, view.getHeight() / 2f);
	}

	/**
	 * Depth-first: returns the view itself when it matches, else the first match among its
	 * descendants in child order, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean until(BooleanSupplier condition) {
		return TestHost.waitFor(() -> {
			// Each poll idles the main looper by 20 ms of clock, so posted and delayed work runs
			// before the condition is read; TestHost.waitFor repeats this with 10000 as its limit.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}
}
