/*
 * Drives the page opened from side menu entry 13, which lists a TV's apps. Most tests run a TvBox
 * over a two-app table and read its logged lines. Others bind a bare ServerSocket to port 58001 so
 * the bytes, or the silence, are under the test's control. Each test calls open() first, which
 * saves the host and builds MenuActivity; tearDown relies on the menu field it sets. The helpers
 * until() and drawn() advance the looper clock between polls, so timers the app posts can come
 * due.
 */
package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tvbox.TvBox;

/** The app manager against the TV stand-in's app list on TCP 58001. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TvBox tv;
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		// The 4 by 4 icon lets a test spot the icon by its width of 4; the 2 by 2 image serves as
		// the screen.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("chess.png"));
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("screen.png"));
		File table = tmp.newFile("apps.txt");
		Files.write(table.toPath(), "com.a.chess|Chess|1.2|true|chess.png\ncom.b.notes|Notes|3.0|false|\n".getBytes());
		tv = new TvBox("TV", table, new File(tmp.getRoot(), "screen.png"));
		// Clears the device AppUtils holds, so a device chosen in another test does not carry
		// over.
		AppUtils.setDevice(null);
	}

	@After
	public void tearDown() {
		// Leaving the page stops the shared connection before the TV goes.
		TestHost.choose(menu, 1);
		ShadowLooper.idleMainLooper();
		tv.close();
	}

	private ListView open(String host) {
		// Saved before the activity is built, so the page connects to this host.
		new DevicePrefs(RuntimeEnvironment.getApplication()).saveDeviceIp(host);
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		TestHost.choose(menu, 13);
		ShadowLooper.idleMainLooper();
		return menu.findViewById(R.id.FileList);
	}

	@Test
	public void listsAppsWithIconsAndRunsTheirActions() throws Exception {
		tv.start();
		ListView list = open("127.0.0.1");
		assertTrue(until(() -> list.getChildCount() == 2));
		View row = list.getChildAt(0);
		assertEquals("Chess", ((TextView) row.findViewById(R.id.FileName)).getText().toString());
		// Version label as the row shows it, with a fixed prefix before "v" and the version field
		// from the table.
		assertEquals("版本:v1.2", ((TextView) row.findViewById(R.id.FileSize)).getText().toString());
		assertTrue(until(() -> width(row.findViewById(R.id.FileIcon)) == 4));
		// The icon is also kept as a file named "package:" plus the package name, under AppUtils'
		// server address.
		assertTrue(new File(AppUtils.getServerAddress(), "package:com.a.chess").exists());

		// Starting Notes: the TV reports the change and the reopened dialog turns to stop.
		TestHost.tap(list.getChildAt(1));
		Button startStop = ShadowDialog.getLatestDialog().findViewById(R.id.start_stop_btn);
		assertEquals("启动", startStop.getText().toString());
		TestHost.tap(startStop);
		TestHost.tap(list.getChildAt(1));
		// The dialog is only reread when its row is tapped again, so the label is polled after
		// that second tap.
		assertTrue(until(() -> "停止".equals(startStop.getText().toString())));
		// TvBox logs every request as "app: " plus its JSON; this one is the start of Notes.
		assertTrue(tv.lines().contains("app: {\"action\":84,\"package_name\":\"com.b.notes\"}"));

		// Uninstall asks first; stopping the app it removed then fails, and the TV's 88 reloads the list.
		TestHost.tap(list.getChildAt(0));
		// Kept so its start/stop button can be tapped again after the uninstall.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TestHost.tap(dialog.findViewById(R.id.uninstall_app_btn));
		ShadowLooper.idleMainLooper();
		// The uninstall waits for this confirmation in an alert dialog.
		TestHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		TestHost.tap(list.getChildAt(0));
		TestHost.tap(dialog.findViewById(R.id.start_stop_btn));
		// The list shrinks from two rows to one, and a toast reports that stopping the app failed.
		assertTrue(until(() -> list.getAdapter().getCount() == 1 && ShadowToast.showedToast("停止应用失败")));
		assertTrue(ShadowToast.showedToast("应用列表已更新"));

		TestHost.tap(menu.findViewById(R.id.BtnRefresh));
		// Three list requests: one when the page opened, one from the reload after the uninstall,
		// one from this refresh.
		assertTrue(until(() -> tv.lines().stream().filter(l -> l.contains(":81}")).count() == 3));
	}

	@Test
	public void chosenDeviceReconnects() throws Exception {
		open("localhost");
		// With no TvBox listening yet, ten seconds of clock pass over failed connects before the
		// TV comes up.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		tv.start();
		TestHost.tap(menu.findViewById(R.id.DeviceNameString));
		ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
		// The header starts the device screen for a result with request code 16.
		assertEquals(16, pick.requestCode);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView rows = devices.findViewById(R.id.DeviceList);
		assertTrue(TestHost.settled(rows, () -> rows.getChildCount() == 1));
		TestHost.tap(rows.getChildAt(0));
		// The device screen's result is handed back to the menu as Android would deliver it.
		shadowOf(menu).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		// The header shows the chosen name followed by a down-pointing triangle.
		assertEquals("TV\u25BC", ((TextView) menu.findViewById(R.id.DeviceNameString)).getText().toString());
		TestHost.tap(menu.findViewById(R.id.BtnRefresh));
		ListView list = menu.findViewById(R.id.FileList);
		assertTrue(until(() -> list.getChildCount() == 2));
	}

	@Test
	public void silentTvGivesTimeoutToast() throws Exception {
		// A backlog of 1 is enough: the app's one connection is accepted and then never answered.
		try (ServerSocket silent = new ServerSocket(58001, 1, InetAddress.getByName("127.0.0.1"))) {
			open("127.0.0.1");
			// Without this timeout, accept would block the test if the app never connected.
			silent.setSoTimeout(10000);
			silent.accept(); // the app's connection is up: only the answer is missing
			// Real time for the app's threads to send their request before the clock is pushed on.
			TestHost.waitFor(() -> false, 200);
			// Twelve seconds of looper clock pass, enough for the app's send timeout to fire and
			// show its toast.
			ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
			assertTrue(ShadowToast.showedToast("发送数据超时"));
		}
	}

	/** The list and an icon that arrive in one piece are both read. */
	@Test
	public void framesArrivingTogetherAreEachRead() throws Exception {
		try (ServerSocket box = new ServerSocket(58001, 1, InetAddress.getByName("127.0.0.1"))) {
			ListView list = open("127.0.0.1");
			box.setSoTimeout(10000);
			// Each frame is a type byte, a four-byte big-endian length from writeInt, then the
			// body.
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(frames);
			byte[] xml = ("<apps><app><title>Chess</title><package_name>com.a.chess</package_name>"
					+ "<version>1.2</version><status>true</status></app></apps>").getBytes();
			byte[] icon = Files.readAllBytes(new File(tmp.getRoot(), "chess.png").toPath());
			out.writeByte('3');
			out.writeInt(xml.length);
			out.write(xml);
			out.writeByte('2');
			// "com.a.chess#" is 12 bytes, so the icon frame's body is those 12 plus the PNG's
			// length.
			out.writeInt(12 + icon.length);
			out.write("com.a.chess#".getBytes());
			out.write(icon);
			try (Socket phone = box.accept()) {
				// Both frames go out in one write, so the app's reader gets them in a single read.
				phone.getOutputStream().write(frames.toByteArray());
				assertTrue(until(() -> list.getChildCount() == 1 && width(list.getChildAt(0).findViewById(R.id.FileIcon)) == 4));
			}
		}
	}

	/** A refresh that redraws the list while an icon waits to be asked for asks for it once. */
	@Test
	public void iconIsAskedForOnce() throws Exception {
		// The table is cut to Chess alone before the TV starts, so the list has one row.
		Files.write(new File(tmp.getRoot(), "apps.txt").toPath(), "com.a.chess|Chess|1.2|true|chess.png\n".getBytes());
		tv.start();
		ListView list = open("127.0.0.1");
		assertTrue(until(() -> tv.lines().contains("app: {\"action\":81}")));
		assertTrue(drawn(list)); // the icon is asked for a second after this
		TestHost.tap(menu.findViewById(R.id.BtnRefresh));
		// 300 ms of clock: the list is redrawn while the icon request from the first draw is still
		// pending.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(drawn(list));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(until(() -> width(list.getChildAt(0).findViewById(R.id.FileIcon)) == 4));
		// The condition should stay false for the whole two seconds: the log holds at most one
		// icon request.
		assertFalse(TestHost.waitFor(() -> tv.lines().stream().filter(l -> l.contains(":82,")).count() > 1, 2000));
	}

	/** Leaving the page does not wait minutes for a TV that answers no connect. */
	@Test
	public void unansweredConnectLetsThePageClose() throws Exception {
		InetAddress host = InetAddress.getByName("127.0.0.1");
		try (ServerSocket busy = new ServerSocket(58001, 1, host);
				Socket first = new Socket(host, 58001); Socket second = new Socket(host, 58001)) {
			open("127.0.0.1"); // its queue is full, so the TV lets this connect go unanswered
			long start = System.currentTimeMillis();
			TestHost.choose(menu, 1);
			// Leaving the page, choosing entry 1, has to finish in under ten seconds of real time.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
	}

	private static int width(View view) {
		Object icon = ((ImageView) view).getDrawable();
		// Returns 0 while the view holds no bitmap, so a width of 4 means the decoded icon has
		// arrived.
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getWidth() : 0;
	}

	/** Waits until the list shows its one row, in 1 ms steps of the clock: an icon's request, due a second after a draw, stays pending. */
	private static boolean drawn(ListView list) {
		return TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
			return list.getVisibility() == View.VISIBLE && list.getChildCount() == 1;
		}, 5000);
	}

	private static boolean until(BooleanSupplier condition) {
		return TestHost.waitFor(() -> {
			// Each poll moves the looper clock 20 ms on, so delays the app posts come due while
			// real time passes too.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}
}
