/*
 * Runs an HTTP server inside an Android service, starts and stops it as Wi-Fi connects and
 * disconnects, and exposes it to bound clients through a local binder. onCreate builds the server
 * with a Wi-Fi address provider and, unless NetUtils.isEmulator is set, registers a connectivity
 * receiver. onDestroy undoes that registration and stops the server. The receiver and the binder
 * both reach the same server field through the outer instance, so handlers registered through the
 * binder are served whenever the receiver has started that server.
 */
package com.lanvitia.httpserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.lanvitia.device.NetUtils;
import com.lanvitia.device.WifiAddressProvider;

import org.apache.http.protocol.HttpRequestHandler;

public class HttpServerServiceImpl extends Service {
	protected HttpServer server;
	protected LocalBinder binder = new LocalBinder();

	public void onCreate() {
		super.onCreate();
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		this.server = new HttpServer(new WifiAddressProvider(wifiManager));
		// In this class only the receiver calls start(), so when isEmulator is true nothing here
		// starts the server.
		if (!NetUtils.isEmulator) {
			registerReceiver(this.networkReceiver, new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}

	public void onDestroy() {
		// Uses the same condition as onCreate, so unregisterReceiver is only called for a receiver
		// that was registered.
		if (!NetUtils.isEmulator) {
			unregisterReceiver(this.networkReceiver);
		}

		this.server.stop();
	}

	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public final synchronized void onReceive(Context context,
				Intent intent) {
			// Ignores any other action, and does nothing if no server has been created yet.
			if ((!intent.getAction().equals(
					"android.net.conn.CONNECTIVITY_CHANGE"))
					|| (HttpServerServiceImpl.this.server == null))
				return;

			ConnectivityManager connMgr = (ConnectivityManager) HttpServerServiceImpl.this
					.getSystemService("connectivity");
			NetworkInfo wifiInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Every connectivity broadcast re-reads the Wi-Fi state, so a change on another
			// network type still leads to a start or stop call that matches the current Wi-Fi
			// state.
			if (!wifiInfo.isConnected()) {
				HttpServerServiceImpl.this.server.stop();
			} else {
				HttpServerServiceImpl.this.server.start();
			}
		}
	};

	/**
	 * Returned from onBind; each method goes straight to the shared server, so patterns registered
	 * here take effect on that server's handler registry.
	 */
	protected final class LocalBinder extends Binder implements
			ServerController {

		public final int getPort() {
			return HttpServerServiceImpl.this.server.getPort();
		}

		public final void registerHandler(String pattern,
				HttpRequestHandler handler) {
			HttpServerServiceImpl.this.server.getHandlerRegistry()
					.register(pattern, handler);
		}

		public final void unregisterHandler(String pattern) {
			HttpServerServiceImpl.this.server.getHandlerRegistry().unregister(pattern);
		}
	}
}
