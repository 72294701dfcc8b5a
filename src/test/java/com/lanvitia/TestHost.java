package com.lanvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanvitia.itvhelper.ITVHelper;
import com.lanvitia.itvhelper.MenuActivity;
import com.lanvitia.itvhelper.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it, for tests and the start example (robolectric.properties
 * makes it the application): grants the manifest's permissions, reports a Wi-Fi connection on
 * 127.0.0.1, and creates and binds the app's own services when the app binds them.
 */
public class TestHost extends ITVHelper {

	private final Map<ComponentName, Service> services = new HashMap<>();
	private final Map<ComponentName, IBinder> binders = new HashMap<>();
	private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			String[] permissions = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (permissions != null) {
				shadowOf(this).grantPermissions(permissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		setWifi(true);
	}

	/** Reports Wi-Fi connected on 127.0.0.1, or no network at all. */
	public void setWifi(boolean connected) {
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		if (connected) {
			try {
				shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			} catch (java.net.UnknownHostException e) {
				throw new IllegalStateException(e);
			}
			network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		}
		wifi.setWifiEnabled(connected);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		ComponentName name = intent.getComponent();
		IBinder binder = binders.get(name);
		if (binder == null) {
			try {
				Service service = Robolectric.buildService(
						Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
				services.put(name, service);
				binder = service.onBind(intent);
				binders.put(name, binder);
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		connections.put(connection, name);
		final IBinder bound = binder;
		new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, bound));
		return true;
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		ComponentName name = connections.remove(connection);
		if (name != null && !connections.containsValue(name)) {
			destroy(name);
		}
	}

	private void destroy(ComponentName name) {
		Service service = services.remove(name);
		binders.remove(name);
		if (service != null) {
			service.onUnbind(new Intent().setComponent(name));
			service.onDestroy();
		}
	}

	/** Android ends the process after a test: the services still bound end with it. */
	@Override
	public void onTerminate() {
		connections.clear();
		for (ComponentName name : new ArrayList<>(services.keySet())) {
			destroy(name);
		}
		super.onTerminate();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Waits as a user does before picking from a list that fills itself: until the condition holds
	 * and the list has kept the same rows for half a second, since a list redrawn under a finger
	 * drops the tap.
	 */
	public static boolean settled(ListView list, BooleanSupplier condition) {
		View[] shown = {null};
		long[] since = {0};
		return waitFor(() -> {
			if (list.getChildAt(0) != shown[0]) {
				shown[0] = list.getChildAt(0);
				since[0] = System.currentTimeMillis();
			}
			return condition.getAsBoolean() && System.currentTimeMillis() - since[0] >= 500;
		}, 15000);
	}

	/** The live instances of the app's services, for tests that look at one. */
	public List<Service> services() {
		return new ArrayList<>(services.values());
	}

	/**
	 * A touch as the window delivers it: at the point (x, y) of view, in its window's coordinates,
	 * through the window's root to the activity or dialog that owns it.
	 */
	public static void touch(View view, long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = view.getRootView();
		if (at[0] + x < 0 || at[0] + x >= root.getWidth() || at[1] + y < 0 || at[1] + y >= root.getHeight()) {
			throw new AssertionError("no finger reaches " + (at[0] + x) + "," + (at[1] + y) + ": off the screen");
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
	}

	/** A finger put down on the middle of view and lifted after millis; then what it posted runs. */
	public static void tap(View view, long millis) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		touch(view, t, t + millis, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // a list's row clicks after its pressed look
	}

	public static void tap(View view) {
		tap(view, 50);
	}

	/** Opens the side menu with a swipe from the screen's left edge, if shut, and taps its entry. */
	public static void choose(MenuActivity menu, int entry) {
		View root = menu.getWindow().getDecorView();
		if (!menu.menuOpen) {
			long t = SystemClock.uptimeMillis();
			touch(root, t, t, MotionEvent.ACTION_DOWN, 5, 200);
			touch(root, t, t + 10, MotionEvent.ACTION_MOVE, 100, 200);
			touch(root, t, t + 20, MotionEvent.ACTION_UP, 250, 200);
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			if (!menu.menuOpen) {
				throw new AssertionError("the side menu did not open");
			}
		}
		ListView list = menu.findViewById(R.id.MenuList);
		View row = list.getChildAt(entry - list.getFirstVisiblePosition());
		for (int drags = 0; drags < 5 && (row == null || row.getTop() < 0 || row.getBottom() > list.getHeight()); drags++) {
			int up = entry > list.getFirstVisiblePosition() ? 20 : -20; // a slow drag brings the whole row in
			long t = SystemClock.uptimeMillis();
			float x = list.getWidth() / 4f, y = up > 0 ? list.getHeight() - 10 : 10;
			touch(list, t, t, MotionEvent.ACTION_DOWN, x, y);
			for (int i = 1; i <= 10; i++) {
				touch(list, t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * up);
			}
			touch(list, t, t + 1100, MotionEvent.ACTION_UP, x, y - 10 * up);
			ShadowLooper.idleMainLooper();
			row = list.getChildAt(entry - list.getFirstVisiblePosition());
		}
		tap(row);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}
}
