/*
 * Runs the store menu, app list, app detail, settings, download and feedback screens under
 * Robolectric against a StoreServer that serves files from a temporary folder. setUp writes XML
 * documents for the app list, the wizard's detail and the upgrade check, along with a 3x5 icon and
 * a 100000-byte APK, and then starts the server. tearDown closes the server, and some tests close
 * it early to reach the failure paths. Tests check what the views show, which activities start
 * with which extras, and the request lines the server or a TvBox logged. until() advances the main
 * looper in 20 ms steps while it polls.
 */
package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;
import tvbox.TvBox;

/** The store, app detail, update check, download and feedback jobs against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Base written into every picture and download link of the served XML; the assertions expect
	 * links built from it to come back unchanged.
	 */
	static final String HOST = "http://v.store.example:8080";
	/**
	 * The link the menu's wizard image passes on as APP_LINK, and the one detail() opens.
	 */
	static final String WIZARD = "http://v.appstore.example:8080/uvs/software/detail?pkg=com.mysoft.wizard";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StoreServer store;

	@Before
	public void setUp() throws Exception {
		// Both static AppUtils values are reset so no earlier test's app list or device carries
		// over.
		AppUtils.setAppListXml(null);
		AppUtils.setDevice(null);
		// Two types hold three classes in all: Games/chess and Software/notes, then Video/tube.
		// The count of 3 and the row at position 2 both rest on this.
		put("uvs/software/list", "<list><type>" + group("Games", "chess") + group("Software", "notes")
				+ "</type><type>" + group("Video", "tube") + "</type></list>");
		// The wizard's picture is tube.png, so its width of 3 shows that the detail image loaded.
		put("uvs/software/detail/com.mysoft.wizard", "<app><full_name>Wizard</full_name>"
				+ "<version_name>2.0</version_name><file_size>1.5M</file_size><description>Guides you</description>"
				+ "<picture>" + HOST + "/pic/tube.png</picture><download_link>" + HOST
				+ "/apk/wizard.apk</download_link></app>");
		// Version code 2, not enforced, is what the start-up check offers as an update.
		upgrade("2", "false");
		// Three pixels wide, so width() == 3 can only come from the loaded icon, since width()
		// returns 0 when no bitmap is set.
		ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", file("pic/tube.png"));
		// The download tests compare the saved file's length with these 100000 bytes.
		Files.write(file("apk/wizard.apk").toPath(), new byte[100000]);
		store = new StoreServer(tmp.getRoot()).start();
	}

	@After
	public void tearDown() {
		store.close();
	}

	@Test
	public void storeShowsChosenClassWithIconsAndWizardDetail() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		TestHost.choose(menu, 14);
		ShadowLooper.idleMainLooper();
		ListView types = menu.findViewById(R.id.FileList);
		assertEquals(3, types.getAdapter().getCount());
		// Earlier starts are cleared so the next lookup returns the activity this tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Row 2 is the Video class, whose only app is tube.
		TestHost.tap(types.getChildAt(2));
		Intent list = shadowOf(menu).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
		TestHost.tap(menu.findViewById(R.id.WizardImage));
		assertEquals(WIZARD, shadowOf(menu).getNextStartedActivity().getStringExtra("APP_LINK"));

		// APP_TYPE 2 is the third class, the first of the second type
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class, list).setup().get();
		ListView appList = apps.findViewById(R.id.AppList);
		assertTrue(until(() -> appList.getChildCount() > 0));
		View row = appList.getChildAt(0);
		assertEquals("Tube", ((TextView) row.findViewById(R.id.FileName)).getText().toString());
		// The FileSize view shows the package name in the app list.
		assertEquals("com.example.tube", ((TextView) row.findViewById(R.id.FileSize)).getText().toString());
		assertTrue(until(() -> width(row.findViewById(R.id.FileIcon)) == 3));
		// A freshly built row also shows the icon, while the server logged only one request for
		// it, so the second view did not fetch it again.
		View again = appList.getAdapter().getView(0, null, appList);
		assertEquals(3, width(again.findViewById(R.id.FileIcon)));
		assertEquals(1, store.lines().stream().filter(l -> l.contains("/pic/tube.png")).count());
	}

	@Test
	public void failedListDownloadHidesProgress() throws Exception {
		// With the server down before the list loads, the progress bar must still hide and no
		// adapter is set.
		store.close();
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
		View progress = apps.findViewById(R.id.myItemListProgressBar);
		assertTrue(until(() -> progress.getVisibility() == View.GONE));
		assertNull(((ListView) apps.findViewById(R.id.AppList)).getAdapter());
	}

	@Test
	public void corruptListIsFetchedAgainOnTheNextStart() throws Exception {
		// The valid list is kept, a truncated one is served first, and the valid one is restored
		// after the first screen is destroyed. Chess then shows up first, so the broken result was
		// not reused.
		byte[] list = Files.readAllBytes(file("uvs/software/list").toPath());
		put("uvs/software/list", "<list><type>");
		ActivityController<AppListActivity> first = Robolectric.buildActivity(AppListActivity.class).setup();
		View progress = first.get().findViewById(R.id.myItemListProgressBar);
		assertTrue(until(() -> progress.getVisibility() == View.GONE));
		first.pause().stop().destroy();
		Files.write(file("uvs/software/list").toPath(), list);
		ListView appList = Robolectric.buildActivity(AppListActivity.class).setup().get().findViewById(R.id.AppList);
		assertTrue(until(() -> appList.getChildCount() > 0));
		assertEquals("Chess", ((TextView) appList.getChildAt(0).findViewById(R.id.FileName)).getText().toString());
	}

	@Test
	public void detailShowsInfoAndPushesToTv() throws Exception {
		// The saved device IP points pushes at the TvBox on this machine.
		new DevicePrefs(RuntimeEnvironment.getApplication()).saveDeviceIp("127.0.0.1");
		File screen = file("tv/screen.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", screen);
		Files.write(file("tv/apps.txt").toPath(), new byte[0]);
		try (TvBox tv = new TvBox("TV", file("tv/apps.txt"), screen)) {
			tv.start();
			ActivityController<AppDetailActivity> controller = detail();
			AppDetailActivity detail = controller.get();
			assertTrue(until(() -> width(detail.findViewById(R.id.app_image)) == 3));
			assertEquals("Wizard", text(detail, R.id.title));
			assertEquals(detail.getString(R.string.version) + "2.0", text(detail, R.id.app_version));
			assertEquals(detail.getString(R.string.file_size) + "1.5M", text(detail, R.id.app_count));
			assertEquals("Guides you", text(detail, R.id.app_detail));

			Button push = detail.findViewById(R.id.BtnPushApp);
			TestHost.tap(push);
			// The TV line with "action":87 has its first five characters skipped, and the rest is
			// parsed as JSON.
			JSONObject sent = new JSONObject(tv.await("\"action\":87", 5000).substring(5));
			assertEquals("Wizard", sent.getString("app_name"));
			assertEquals(HOST + "/apk/wizard.apk", sent.getString("url"));
			// The push also makes the store serve the APK.
			assertNotNull(store.await("GET /apk/wizard.apk 200", 5000));
			String cancel = detail.getString(R.string.cancel_download_app);
			// While the push is in progress the button reads as cancel, and tapping it again sends
			// the "action":89 message.
			assertTrue(until(() -> cancel.equals(push.getText().toString())));
			TestHost.tap(push);
			assertNotNull(tv.await("\"action\":89", 5000));
			controller.destroy();
		}
	}

	@Test
	public void pushWithoutAnswerTimesOut() throws Exception {
		new DevicePrefs(RuntimeEnvironment.getApplication()).saveDeviceIp("127.0.0.1");
		// A loopback socket on port 58001 accepts the app's connection but never answers.
		try (ServerSocket silentTv = new ServerSocket(58001, 5, InetAddress.getLoopbackAddress())) {
			ActivityController<AppDetailActivity> controller = detail();
			AppDetailActivity detail = controller.get();
			assertTrue(until(() -> "Wizard".equals(text(detail, R.id.title))));
			// accept() waits up to 10 s for the detail screen to connect.
			silentTv.setSoTimeout(10000);
			silentTv.accept(); // the app's connection is up: only the answer is missing
			TestHost.waitFor(() -> false, 200);
			TestHost.tap(detail.findViewById(R.id.BtnPushApp));
			// Advancing the main looper's clock by 15 s lets the app's send timeout fire and show
			// its toast.
			ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
			assertEquals(detail.getString(R.string.send_data_timeout), ShadowToast.getTextOfLatestToast());
			controller.destroy();
		}
	}

	@Test
	public void startChecksVersionOffersDownloadAndLogsVisit() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Starting the menu checks the version: code 2 brings the update dialog, and a visit is
		// logged.
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertNotNull(store.await("?action-type=vistor-logs", 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// The dialog message carries the upgrade's name, version name and description from the
		// served XML.
		assertTrue(message, message.contains("iTVHelper") && message.contains("9.9") && message.contains("Faster"));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TestHost.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityDownload.class.getName(), download.getComponent().getClassName());
		// Accepting the dialog starts ActivityDownload with the upgrade's download_url as LINK.
		assertEquals(HOST + "/apk/wizard.apk", download.getStringExtra("LINK"));
	}

	@Test
	public void settingsCheckSaysLatestEnforcesOrFails() throws Exception {
		// Code 1 counts as the latest, while code 2 from setUp is offered. Code 0 with enforce
		// true still brings a dialog, and a closed server gives the check-error toast.
		upgrade("1", "false");
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		checkVersion(settings);
		assertTrue(until(() -> toast(settings, R.string.settings_last_version)));
		upgrade("0", "true");
		checkVersion(settings);
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		store.close();
		checkVersion(settings);
		assertTrue(until(() -> toast(settings, R.string.settings_check_error)));
	}

	@Test
	public void downloadSavesApkThenAsksToInstall() throws Exception {
		ActivityDownload download = Robolectric.buildActivity(ActivityDownload.class,
				new Intent().putExtra("LINK", HOST + "/apk/wizard.apk")).setup().get();
		// The screen finishes itself once the install has been started.
		assertTrue(until(download::isFinishing));
		Intent install = shadowOf(download).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The APK is saved as temp_download.apk in the cache folder, at full length, with progress
		// at 100.
		assertEquals(new File(download.getCacheDir(), "temp_download.apk"), apk);
		assertEquals(100000, apk.length());
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.DownloadProgress)).getProgress());
	}

	@Test
	public void downloadWithoutLengthSavesApk() throws Exception {
		// Port 0 takes any free port; the real one is read back for the link.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // no Content-Length: chunked
			exchange.getResponseBody().write(new byte[100000]);
			exchange.close();
		});
		chunked.start();
		try {
			ActivityDownload download = Robolectric.buildActivity(ActivityDownload.class, new Intent().putExtra("LINK",
					"http://127.0.0.1:" + chunked.getAddress().getPort() + "/wizard.apk")).setup().get();
			assertTrue(until(download::isFinishing));
			Intent install = shadowOf(download).getNextStartedActivity();
			assertNotNull(install);
			assertEquals(100000, new File(install.getData().getPath()).length());
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void failedDownloadClosesScreen() throws Exception {
		// A path the server does not have ends the screen without starting an install.
		ActivityDownload download = Robolectric.buildActivity(ActivityDownload.class,
				new Intent().putExtra("LINK", HOST + "/apk/missing.apk")).setup().get();
		assertTrue(until(download::isFinishing));
		assertNull(shadowOf(download).getNextStartedActivity());
	}

	@Test
	public void feedbackSendsEncodedContent() throws Exception {
		ActivityFeedBack feedback = Robolectric.buildActivity(ActivityFeedBack.class).setup().get();
		((EditText) feedback.findViewById(R.id.editTxt_email)).setText("a@b.c");
		((EditText) feedback.findViewById(R.id.editTxt_feed)).setText("hello world");
		TestHost.tap(feedback.findViewById(R.id.btn_commitFeedBack));
		assertTrue(until(feedback::isFinishing));
		assertTrue(toast(feedback, R.string.commit_success));
		// The form is URL-encoded: '@' becomes %40 and the space becomes '+'.
		assertNotNull(store.await("email=a%40b.c&content=hello+world 200", 0));
	}

	@Test
	public void feedbackEmptySendsNothingAndFailureSaysSo() throws Exception {
		ActivityFeedBack feedback = Robolectric.buildActivity(ActivityFeedBack.class).setup().get();
		// With both fields empty, the tap shows no dialog.
		TestHost.tap(feedback.findViewById(R.id.btn_commitFeedBack));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		store.close();
		((EditText) feedback.findViewById(R.id.editTxt_feed)).setText("x");
		TestHost.tap(feedback.findViewById(R.id.btn_commitFeedBack));
		assertTrue(until(() -> toast(feedback, R.string.commit_fail)));
		// A failed send shows commit_fail and keeps the screen open, and the server never logs a
		// feedback request.
		assertFalse(feedback.isFinishing());
		assertNull(store.await("feedback", 0));
	}

	private ActivityController<AppDetailActivity> detail() {
		return Robolectric.buildActivity(AppDetailActivity.class, new Intent().putExtra("APP_LINK", WIZARD)).setup();
	}

	/**
	 * The looper is idled first so the list has laid out its rows; then the row at adapter
	 * position 3 is tapped through its child index.
	 */
	private static void checkVersion(ActivitySettings settings) {
		ListView list = settings.findViewById(R.id.FileList);
		ShadowLooper.idleMainLooper();
		TestHost.tap(list.getChildAt(3 - list.getFirstVisiblePosition()));
	}

	/**
	 * Builds one class holding one app, e.g. ("Video", "tube") gives title Tube, picture
	 * HOST/pic/tube.png and package com.example.tube.
	 */
	private static String group(String title, String name) {
		return "<class><title>" + title + "</title><app><title>" + Character.toUpperCase(name.charAt(0))
				+ name.substring(1) + "</title><picture>" + HOST + "/pic/" + name + ".png</picture>"
				+ "<package_name>com.example." + name + "</package_name></app></class>";
	}

	/**
	 * Rewrites the upgrade-check answer; a test calls this again to change what the next check
	 * sees.
	 */
	private void upgrade(String versionCode, String enforce) throws Exception {
		put("uvs/software/upgrade_check/com.example.itvhelper", "<upgrade><name>iTVHelper</name>"
				+ "<package_name>com.lanvitia.itvhelper</package_name><version_code>" + versionCode
				+ "</version_code><verison_name>9.9</verison_name><enforce>" + enforce + "</enforce>"
				+ "<desc>Faster</desc><download_url>" + HOST + "/apk/wizard.apk</download_url></upgrade>");
	}

	private File file(String path) {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	private void put(String path, String text) throws Exception {
		Files.write(file(path).toPath(), text.getBytes("UTF-8"));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean toast(android.app.Activity activity, int id) {
		return activity.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private static int width(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// Returns 0 while the view has no bitmap yet, so waits on a width hold until the picture
		// is loaded.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	/** Waits for the condition, letting the main looper's clock run on meanwhile. */
	private static boolean until(BooleanSupplier condition) {
		// Each poll advances the main looper by 20 ms, then checks the condition, for up to 10000.
		return TestHost.waitFor(() -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		}, 10000);
	}
}
