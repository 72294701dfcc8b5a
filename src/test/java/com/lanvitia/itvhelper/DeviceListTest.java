/*
 * Finds TvBox's renderer over UPnP on loopback and chooses it, either in DeviceListActivity or in
 * the device finder that side menu entry 6 opens inside MenuActivity. rows() renders every adapter
 * row into a "name host;" string, and choose() finds the TV's position in it and taps that row.
 * assertChosen() checks that AppUtils, DevicePrefs and RemoteController all point at the TV once
 * it is chosen. setUp clears the device in AppUtils and the controller's remote address, so each
 * test starts with nothing chosen.
 */
package com.lanvitia.itvhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.TestHost;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.UUID;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.LocalDevice;

import tvbox.TvBox;

/** Discovering the TV stand-in's renderer over UPnP on loopback, and choosing it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/** The TV stand-in's row; other UPnP renderers on this machine's loopback may be listed too. */
	private static final String TV = "Living Room TV [127.0.0.1];";
	private TvBox tv;

	@Before
	public void setUp() throws Exception {
		// No app table or screen image: these tests only need the TV to be found.
		tv = new TvBox("Living Room TV", null, null);
		tv.start();
		AppUtils.setDevice(null);
		RemoteController.getInstance().setRemoteAddress(null);
	}

	@After
	public void tearDown() {
		tv.close();
	}

	private static String rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.DeviceList);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A row built from the adapter with no view to reuse, so rows scrolled out of sight
			// are counted too.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.FileName)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.FileSize)).getText()).append(';');
		}
		return rows.toString();
	}

	private static void choose(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.DeviceList);
		// Waits until the TV's row is listed and the list has stopped changing, so the tap lands
		// on it.
		assertTrue(TestHost.settled(list, () -> rows(activity).contains(TV)));
		// The TV's index is the number of ";"-ended rows before it: with "A [h];" in front, split
		// gives "A [h]" and "", length 2, index 1; with nothing in front, split of "" gives length
		// 1, index 0.
		int i = rows(activity).substring(0, rows(activity).indexOf(TV)).split(";", -1).length - 1;
		// Child views are counted from the first visible row, not from the adapter's start.
		TestHost.tap(list.getChildAt(i - list.getFirstVisiblePosition()));
	}

	private static void assertChosen() {
		DevicePrefs prefs = new DevicePrefs(RuntimeEnvironment.getApplication());
		assertEquals("Living Room TV", DeviceWrapper.getFriendlyName(AppUtils.getDevice()));
		// The saved UUID must be the found device's UDN, whatever was saved before.
		assertEquals(AppUtils.getDevice().getIdentity().getUdn().getIdentifierString(), prefs.getDeviceUuid());
		assertEquals("Living Room TV", prefs.getDeviceName());
		assertEquals("127.0.0.1", prefs.getDeviceIp());
		assertEquals("127.0.0.1", RemoteController.getInstance().getRemoteAddress());
	}

	@Test
	public void listsRenderersWithHostRefreshesAndDropsLeavers() throws Exception {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertTrue(TestHost.waitFor(() -> rows(activity).contains(TV), 10000));

		// A renderer this phone hosts has no host to reach: a second screen, filled from the registry, leaves it out.
		final AndroidUpnpService[] upnp = new AndroidUpnpService[1];
		// TestHost creates the service on the first bind and posts onServiceConnected to the main
		// looper, which the next wait runs.
		RuntimeEnvironment.getApplication().bindService(new Intent(activity, HomeSharedUpnpService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				upnp[0] = (AndroidUpnpService) binder;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		TestHost.waitFor(() -> upnp[0] != null, 1000);
		// A renderer known to the registry only as a local device named "Phone", with no service.
		upnp[0].getRegistry().addDevice(new LocalDevice(new org.jupnp.model.meta.LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
				new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Phone"), (LocalService) null)));
		DeviceListActivity second = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertTrue(TestHost.waitFor(() -> rows(second).contains(TV), 2000));
		assertFalse(rows(second).contains("Phone"));

		ListView list = activity.findViewById(R.id.DeviceList);
		boolean[] emptied = {false}; // answers to the earlier searches may come back at any time
		// Records whether the adapter was ever empty, since late answers can refill it before the
		// check after the refresh.
		list.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
			public void onChanged() {
				emptied[0] |= list.getAdapter().getCount() == 0;
			}
		});
		TestHost.tap(activity.findViewById(R.id.BtnDeviceRefresh));
		// The refresh button clears the list before searching again.
		assertTrue(emptied[0]);
		assertTrue(TestHost.waitFor(() -> rows(activity).contains(TV), 10000));

		tv.close();
		// Once TvBox closes, its row is dropped within ten seconds.
		assertTrue(TestHost.waitFor(() -> !rows(activity).contains(TV), 10000));
	}

	@Test
	public void choosingOnTheDeviceScreenSavesTheDeviceAndAnswers16() {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertTrue(TestHost.waitFor(() -> rows(activity).contains(TV), 10000));
		choose(activity);
		assertChosen();
		// 16 is both the request code the header uses and the result code this screen answers
		// with.
		assertEquals(16, shadowOf(activity).getResultCode());
		// The result carries the saved UUID under the extra "DEVICE_UUID".
		assertEquals(new DevicePrefs(activity).getDeviceUuid(), shadowOf(activity).getResultIntent().getStringExtra("DEVICE_UUID"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosingInTheMenusDeviceFinderSavesTheDeviceAndOpensTheMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		TestHost.choose(menu, 6);
		// The finder shows in the menu's content, so the side menu shuts while the list fills.
		assertTrue(TestHost.waitFor(() -> rows(menu).contains(TV) && !menu.menuOpen, 10000));
		choose(menu);
		assertChosen();
		// After a choice the side menu slides open again.
		assertTrue(TestHost.waitFor(() -> menu.menuOpen, 2000));
	}

	@Test
	public void menusDeviceFinderListensAgainAfterPauseAndResume() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		TestHost.choose(menu, 6);
		assertTrue(TestHost.waitFor(() -> rows(menu).contains(TV) && !menu.menuOpen, 10000));
		// A pause and resume must not leave the finder deaf: the refresh that follows has to find
		// the TV again.
		controller.pause().resume();
		TestHost.tap(menu.findViewById(R.id.BtnDeviceRefresh));
		assertTrue(TestHost.waitFor(() -> rows(menu).contains(TV), 10000));
		controller.pause();
	}

	@Test
	public void menuSelectsTheSavedDeviceAgainAtStart() {
		DevicePrefs prefs = new DevicePrefs(RuntimeEnvironment.getApplication());
		prefs.saveDeviceName("Living Room TV");
		prefs.saveDeviceIp("127.0.0.1");
		// A stale UUID: the test expects it replaced by the TV's own UDN once the TV is found by
		// its saved name and address.
		prefs.saveDeviceUuid("old");
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertTrue(TestHost.waitFor(() -> AppUtils.getDevice() != null, 10000));
		assertChosen();
	}
}
