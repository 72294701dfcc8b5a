/*
 * An Android service that publishes local media over UPnP. onCreate builds a MediaServer content
 * directory, starts it, and binds to an HTTP server service and a UPnP service. When the HTTP
 * binding connects, the directory becomes its "*" handler. When the UPnP binding connects, a media
 * server device is added to the registry, the cached remote devices are cleared, a search is sent
 * and a handler starts updating remote devices every 60 seconds. Clients that bind get a
 * LocalBinder that forwards lookups and refreshes to the directory. onDestroy cancels the refresh,
 * stops the directory, removes the handler and the device, and unbinds both services.
 */
package com.lanvitia.mediaserver;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvitia.device.AddressProvider;
import com.lanvitia.httpserver.HttpServerServiceImpl;
import com.lanvitia.httpserver.ServerController;
import com.lanvitia.itvhelper.HomeSharedUpnpService;
import com.lanvitia.media.MediaItem;
import com.lanvitia.media.MediaServer;
import com.lanvitia.media.UriResolver;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.URIUtil;

public class MediaServerServiceImpl extends Service {

    private static final Logger logger = Logger.getLogger(MediaServerController.class.getName());

    protected LocalBinder binder = new LocalBinder();
    
    protected UpnpConnection upnpConnection;
    protected HttpServerConnection httpConnection;
    
    /**
     * Set when the UPnP binding connects, and cleared on disconnect or by unregisterDevice.
     * RefreshHandler stops rescheduling once it is null.
     */
    private AndroidUpnpService upnpService = null;

    private RefreshHandler refreshHandler = null;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before the bindings start, because UpnpConnection.onServiceConnected posts to
        // it. It is created on the thread running onCreate, so it uses that thread's Looper.
        refreshHandler = new RefreshHandler();
        
        httpConnection = new HttpServerConnection(this, new com.lanvitia.device.WifiAddressProvider((WifiManager)getSystemService(WIFI_SERVICE)));
        // The device is given the same MediaServer that the HTTP handler will serve.
        upnpConnection = new UpnpConnection(new MediaServerDevice(httpConnection.getDirectory()));

        httpConnection.getDirectory().start();
        logger.fine("Binding to content HTTP server service");
        // Both bindings go through the application context and are released by the matching
        // unbindService calls in onDestroy.
        getApplicationContext().bindService(new Intent(this, HttpServerServiceImpl.class), httpConnection, Context.BIND_AUTO_CREATE);

        logger.fine("Binding to UPnP service");
        getApplicationContext().bindService(new Intent(this, HomeSharedUpnpService.class), upnpConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("iHomeShared", "==>MediaServer onDestroy");
        // Cancels the pending 60-second refresh before the UPnP service is dropped.
        refreshHandler.removeMessages(CACHE_REMOTE_DEVICE);
        
        if (httpConnection != null) {
        	httpConnection.getDirectory().stop();
            logger.fine("Unbinding from HTTP server service");
            // Removes the "*" handler while httpServer is still set, before the binding is
            // released.
            httpConnection.unbind();
            getApplicationContext().unbindService(httpConnection);
        }
        if (upnpConnection != null) {
            logger.fine("Unbinding from UPnP service");
            // Removes the device by its UDN and clears upnpService.
            upnpConnection.unregisterDevice();
            getApplicationContext().unbindService(upnpConnection);
        }
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    final class UpnpConnection implements ServiceConnection {

        protected final MediaServerDevice mediaServerDevice;

        UpnpConnection(MediaServerDevice mediaServerDevice) {
            this.mediaServerDevice = mediaServerDevice;
        }

        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
        	upnpService = (AndroidUpnpService) arg1;
            // Register this server device only if it wasn't already registered
            if (upnpService.getRegistry().getLocalDevice(mediaServerDevice.getUdn(), true) == null) {
                // A failure to create or register the device is only logged; the remote-device
                // reset, search and refresh below still run.
                try {
                    logger.fine("Creating MediaServer device and registering with UPnP service");
                    LocalDevice rootDevice = mediaServerDevice.createDevice();
                    upnpService.getRegistry().addDevice(rootDevice);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Creating or registering media server device failed", e);
                }
            }
            // Drops every cached remote device, searches again, and schedules the first registry
            // update 60 seconds later.
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getControlPoint().search();
            refreshHandler.sendEmptyMessageDelayed(CACHE_REMOTE_DEVICE, 60 * 1000);
        }

        public void onServiceDisconnected(ComponentName arg0) {
        	upnpService = null;
        }
        
        public void unregisterDevice() {
        	if (upnpService != null) {
                upnpService.getRegistry().removeDevice(mediaServerDevice.getUdn());
                upnpService = null;
        	}
        }
    }
    
    /**
     * Owns the MediaServer and maps its items to and from HTTP paths. Building an item URL reads
     * the port of httpServer, so the HTTP binding must be connected by then.
     */
    final class HttpServerConnection implements ServiceConnection {
        protected ServerController httpServer;
        protected final MediaServer contentDirectory;

        HttpServerConnection(Context context, final AddressProvider addressProvider) {
            logger.fine("Creating MediaStore content");

            contentDirectory = new MediaServer(
                    context,
                    new UriResolver() {
                		@Override
                        public String resolveItemToUri(DIDLObject object) {
                    		// The object must be a MediaItem, or the cast throws
                    		// ClassCastException.
                    		String path = ((MediaItem) object).getPath();
                    		if(null != path) {
	                    		int position = path.lastIndexOf('.');
	                    		// Uses the id plus the file name's extension. For example,
	                    		// id "12" with path "/sdcard/a.mp3" gives "/12.mp3", and a file
	                    		// name with no dot gives "/12".
	                    		path = position > path.lastIndexOf('/') ? '/' + object.getId() + path.substring(position) : '/' + object.getId();
                    		}
                    		// Joins the local address from the AddressProvider, the HTTP server's
                    		// port and the path into an absolute URL string.
                    		return URIUtil.createAbsoluteURL(addressProvider.getLocalAddress(),HttpServerConnection.this.getHttpServer().getPort(),URI.create(path)).toString();
                        }

                		@Override
                        public String resolveUriToId(String uri) {
                        	// Drops the leading '/' and everything from the first dot on, so
                        	// "/12.mp3" and "/12" both give "12". This undoes the path built by
                        	// resolveItemToUri.
                        	String path = uri.substring(1);
                        	if (path != null) {
	                    		int position = path.indexOf('.');
	                    		path = position >= 0 ? path.substring(0, position) : path;
                        	}
                        	
                        	return path;
                        }
                    }
            );
        }

        public MediaServer getDirectory() {
            return contentDirectory;
        }
        
        public ServerController getHttpServer() {
            return httpServer;
        }

        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            httpServer = (ServerController) arg1;
            // Registered under "*", the same key that unbind later removes.
            httpServer.registerHandler("*", contentDirectory);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            httpServer = null;
        }

        public void unbind() {
            if (httpServer != null) {
            	httpServer.unregisterHandler("*");
            }
        }
    }
    
    /**
     * Each call forwards to the directory. If httpConnection is null, which is only the case
     * before onCreate sets it, a getter returns null and a refresh does nothing.
     */
    public final class LocalBinder extends Binder implements MediaServerController {
		public LocalBinder() {
		}

		@Override
		public String getUri(String id) {
			return httpConnection != null ? httpConnection.getDirectory().resolveUri(id) : null;
		}

		@Override
		public DIDLObject getObject(String id) {
			return httpConnection != null ? httpConnection.getDirectory().lookupObject(id) : null;
		}

		@Override
		public List<Item> getImageItems() {
			return httpConnection != null ? httpConnection.getDirectory().listImageItems() : null;
		}

		@Override
		public List<Item> getMusicItems() {
			return httpConnection != null ? httpConnection.getDirectory().listMusicItems() : null;
		}

		@Override
		public List<Item> getVideoItems() {
			return httpConnection != null ? httpConnection.getDirectory().listVideoItems() : null;
		}

		@Override
		public void refreshMusic() {
			if (httpConnection != null) {
				httpConnection.getDirectory().refreshMusic();
			}
		}
		
        public void refreshVideos() {
        	if (httpConnection != null) {
				httpConnection.getDirectory().refreshVideos();
			}
        }

        public void refreshImages() {
        	if (httpConnection != null) {
        		httpConnection.getDirectory().refreshImages();
        	}
        }
	}
    
    private static final int CACHE_REMOTE_DEVICE = 0x1200008;
	/**
	 * Every 60 seconds it passes each remote device's identity to the registry's update. It
	 * reschedules itself only while upnpService is set, so the loop ends after a disconnect or
	 * unregisterDevice.
	 */
	private final class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CACHE_REMOTE_DEVICE) {
        		if (upnpService != null) {
        			for(Device<?,?,?> device : upnpService.getRegistry().getDevices()) {
						// The registry also holds local devices, such as this service's own media
						// server; only RemoteDevice entries are updated.
						if(null != device && device instanceof RemoteDevice) {
							upnpService.getRegistry().update((RemoteDeviceIdentity) device.getIdentity());
						}
        			}
        			refreshHandler.sendEmptyMessageDelayed(CACHE_REMOTE_DEVICE, 60 * 1000);
        		}
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
