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

import com.lanvitia.itvhelper.ITVHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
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

	/** The live instances of the app's services, for tests that look at one. */
	public List<Service> services() {
		return new ArrayList<>(services.values());
	}
}
