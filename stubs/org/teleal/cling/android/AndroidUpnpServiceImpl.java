/*
 * Stand-in for Cling's AndroidUpnpServiceImpl: an Android service running a jUPnP UPnP service
 * configured for the Wi-Fi address; its binder is the AndroidUpnpService.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.logging.Logger;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

	/** jUPnP logs under org.jupnp: the level set on Cling's logger "org.teleal.cling" governs it. */
	protected static final Logger LIBRARY_LOGGER = Logger.getLogger("org.jupnp");

	static {
		LIBRARY_LOGGER.setParent(Logger.getLogger("org.teleal.cling"));
	}

	protected UpnpService upnpService;
	protected Binder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService = new UpnpServiceImpl(createConfiguration((WifiManager) getSystemService(Context.WIFI_SERVICE)));
	}

	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration(wifiManager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {

		@Override
		public UpnpService get() {
			return upnpService;
		}

		@Override
		public Registry getRegistry() {
			return new Registry(upnpService.getRegistry());
		}

		@Override
		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}
}
