package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("chess.png"));
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("screen.png"));
		File table = tmp.newFile("apps.txt");
		Files.write(table.toPath(), "com.a.chess|Chess|1.2|true|chess.png\ncom.b.notes|Notes|3.0|false|\n".getBytes());
		tv = new TvBox("TV", table, new File(tmp.getRoot(), "screen.png"));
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
		assertEquals("版本:v1.2", ((TextView) row.findViewById(R.id.FileSize)).getText().toString());
		assertTrue(until(() -> width(row.findViewById(R.id.FileIcon)) == 4));
		assertTrue(new File(AppUtils.getServerAddress(), "package:com.a.chess").exists());

		// Starting Notes: the TV reports the change and the reopened dialog turns to stop.
		TestHost.tap(list.getChildAt(1));
		Button startStop = ShadowDialog.getLatestDialog().findViewById(R.id.start_stop_btn);
		assertEquals("启动", startStop.getText().toString());
		TestHost.tap(startStop);
		TestHost.tap(list.getChildAt(1));
		assertTrue(until(() -> "停止".equals(startStop.getText().toString())));
		assertTrue(tv.lines().contains("app: {\"action\":84,\"package_name\":\"com.b.notes\"}"));

		// Uninstall asks first; stopping the app it removed then fails, and the TV's 88 reloads the list.
		TestHost.tap(list.getChildAt(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		TestHost.tap(dialog.findViewById(R.id.uninstall_app_btn));
		ShadowLooper.idleMainLooper();
		TestHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		TestHost.tap(list.getChildAt(0));
		TestHost.tap(dialog.findViewById(R.id.start_stop_btn));
		assertTrue(until(() -> list.getAdapter().getCount() == 1 && ShadowToast.showedToast("停止应用失败")));
		assertTrue(ShadowToast.showedToast("应用列表已更新"));

		TestHost.tap(menu.findViewById(R.id.BtnRefresh));
		assertTrue(until(() -> tv.lines().stream().filter(l -> l.contains(":81}")).count() == 3));
	}

	@Test
	public void chosenDeviceReconnects() throws Exception {
		open("localhost");
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		tv.start();
		TestHost.tap(menu.findViewById(R.id.DeviceNameString));
		Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
		AppUtils.setDevice(new org.teleal.cling.model.meta.RemoteDevice(new org.jupnp.model.meta.RemoteDevice(
				new RemoteDeviceIdentity(new UDN("tv"), 1800, new URL("http://127.0.0.1:1/tv.xml"), null, null),
				new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Other TV"), (RemoteService[]) null)));
		shadowOf(menu).receiveResult(pick, 16, new Intent());
		assertEquals("Other TV\u25BC", ((TextView) menu.findViewById(R.id.DeviceNameString)).getText().toString());
		TestHost.tap(menu.findViewById(R.id.BtnRefresh));
		ListView list = menu.findViewById(R.id.FileList);
		assertTrue(until(() -> list.getChildCount() == 2));
	}

	@Test
	public void silentTvGivesTimeoutToast() throws Exception {
		try (ServerSocket silent = new ServerSocket(58001, 1, InetAddress.getByName("127.0.0.1"))) {
			open("127.0.0.1");
			silent.setSoTimeout(10000);
			silent.accept(); // the app's connection is up: only the answer is missing
			TestHost.waitFor(() -> false, 200);
			ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
			assertTrue(ShadowToast.showedToast("发送数据超时"));
		}
	}

	private static int width(View view) {
		Object icon = ((ImageView) view).getDrawable();
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getWidth() : 0;
	}

	private static boolean until(BooleanSupplier condition) {
		return TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}
}
