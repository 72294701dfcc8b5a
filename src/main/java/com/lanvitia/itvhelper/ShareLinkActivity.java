/*
 * Shares one media item, received through a send intent, to a UPnP media renderer on the local
 * network and lets the user control playback there. onCreate reads the shared URI and MIME type,
 * picks a media kind and binds two services: the local media server, which maps the content URI to
 * a served URL, and the UPnP service, which discovers renderers. A single PlaybackHandler on the
 * main thread serializes the rest: delayed auto-play, position polling, renderer replies and
 * events, skips and seeks. Playback buttons act only when mControlPointStatus, the state this side
 * asked for, matches mTransportState, the state the renderer last reported. For images, the
 * buttons instead relay D-pad key packets over UDP to the renderer's host from a background
 * thread.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.device.LogRootHandler;
import com.lanvitia.media.image.ImageItem;
import com.lanvitia.media.music.MusicItem;
import com.lanvitia.media.video.VideoItem;
import com.lanvitia.mediaserver.MediaServerServiceImpl;
import com.lanvitia.upnp.DeviceWrapper;
import com.lanvitia.upnp.RendererControl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.transport.SwitchableRouter;
import org.teleal.common.logging.LoggingUtil;

/**
 * Handles clicks for its own buttons and touches on the media image; touches go to a gesture
 * detector so horizontal flings can skip between items.
 */
public class ShareLinkActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	
	private RelativeLayout mainLayout=null;
	private LinearLayout progressLayout=null;
	/**
	 * Stays true until the media server connects or the list-update message arrives; the delayed
	 * progress message reveals the spinner only while it is still true, and clears it, so the
	 * spinner can appear at most once.
	 */
	private boolean showProgress=true; 
	private AndroidUpnpService upnpService =null;
	private DeviceRegistryListener registryListener = new DeviceRegistryListener();
	/**
	 * Compared case-insensitively with a device type's short type name; only devices that match
	 * reach onDeviceFound.
	 */
	private static String rendererType="MediaRenderer";
	private static String mediaServerType="MediaServer";
	/**
	 * Content URI of the item being shared; skipMedia and onActivityResult replace it, and
	 * loadMediaInfo turns it into mMediaUrl through the media server binder.
	 */
	private Uri mMediaUri=null;
	private MediaServerServiceImpl.LocalBinder mediaServerBinder=null;
	/**
	 * URL handed to the renderer; stays null until loadMediaInfo succeeds, which is why several
	 * paths call loadMediaInfo first when it is null.
	 */
	private String mMediaUrl=null;
	private String mMediaType=null;
	// media kind: 1 image, 2 music, 3 video, 4 other
	private int mMediaKind=4;
	private TextView mediaNameView=null;
	private TextView infoView=null;
	private Button zoomInButton=null;
	private Button playPauseButton=null;
	private Button rotateButton=null;
	private Button stopButton=null;
	private Button deviceListButton=null;
	private Button backButton=null;
	private Button previousButton=null;
	private Button nextButton=null;
	private TextView currentTimeView=null;
	private TextView totalTimeView=null;
	private ImageView mediaImage=null;
	/**
	 * Selected renderer, mirrored in AppUtils so the device list screen and this activity read the
	 * same selection.
	 */
	private Device currentDevice=null;
	private String deviceName=null;
	/**
	 * Saved renderer identity; when discovery reports a device whose UDN identifier equals it,
	 * ignoring case, that device is selected automatically.
	 */
	private String deviceUuid=null;
	private Service avTransportService=null;
	private Service renderingControlService=null;
	private ServiceId avTransportServiceId=null;
	private ServiceId renderingControlServiceId=null;
	/**
	 * Renderers currently visible, changed only inside runOnUiThread blocks; validateDevice uses
	 * it to decide whether the selected renderer still exists.
	 */
	private ArrayList<Device> devices=null;
	private SubscriptionCallback avTransportSubscription =null;
	private SubscriptionCallback renderingSubscription =null;
	private DevicePrefs prefs=null;
	/**
	 * -1 means unknown; filled from position replies and reset by stopPlayback and openMediaUrl,
	 * and a seek needs the duration to be above zero.
	 */
	private int durationSeconds=-1;
	private int positionSeconds=-1;
	private boolean playPending=false;
    /**
     * -1 until the first volume reply arrives; after that only the volume keys change it, in steps
     * of 10 clamped to 0..100.
     */
    private int volume=-1;
	private PlaybackHandler playbackHandler=null;
	// playback states: 1 stopped, 2 paused, 3 playing, 4 transitioning
	private int mControlPointStatus=1;
	/**
	 * Renderer-reported state using the same 1–4 codes as mControlPointStatus; it is set only from
	 * transport-state messages, never by a button.
	 */
	private int mTransportState=1;
	/**
	 * When true and the renderer reports STOPPED while this side asked to play, the current URL is
	 * reopened; every open path resets it to false.
	 */
	private boolean mAutoNext=false;
	private SeekBar progressBar=null;
	private Bitmap mThumbnail=null;
	/**
	 * Created only for images; the looper thread keeps UDP sends off the main thread.
	 */
	private HandlerThread keyThread=null;
	private KeyRelayHandler keyHandler=null;
	private DatagramSocket remoteSocket=null;
	/**
	 * Set by the back button so onDestroy leaves the renderer playing; the stop button leaves it
	 * false, so finishing through it stops playback.
	 */
	private boolean bExitPlay=false;
	GestureDetector gestureDetector=null;
	/**
	 * Lets the delayed-play message try again once when no renderer is known yet; any click or
	 * handled delayed-play sets it to -1, which ends the retries.
	 */
	private int retryCount=3;
	
    /**
     * On connect the device list is cleared and seeded with renderers already in the registry,
     * then the listener is added and a fresh search started so later replies arrive as callbacks;
     * a device reported twice replaces its entry in onDeviceFound rather than duplicating it.
     */
    private ServiceConnection upnpConnection=new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			
			Log.d("iHomeShared","====>onServiceConnected");
			
			upnpService=( AndroidUpnpService )service;
		    devices.clear();
		    Collection<Device> deviceList;
		    deviceList = upnpService.getRegistry().getDevices();
		    for (Device device : deviceList) 
		    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
		    	   registryListener.onDeviceFound(device);

		    upnpService.getRegistry().addListener(registryListener);
		    upnpService.getControlPoint().search();
		   
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            upnpService=null;
			
		}
	};
	
	/**
	 * Once the media server is bound the spinner is hidden, media info is loaded so mMediaUrl is
	 * ready, and the delayed-play check is queued one second out.
	 */
	private ServiceConnection mediaServerConnection=new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			
			Log.d("iHomeShared","====>mediaServerConnection:onServiceConnected");
			mediaServerBinder=(MediaServerServiceImpl.LocalBinder) service;
			showProgress=false;
			mainLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			
			// delayed play
			playbackHandler.sendEmptyMessageDelayed(18874378,1000);
			ShareLinkActivity.this.loadMediaInfo();
			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
          mediaServerBinder=null;			
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise Android throws, so
        // this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.share_link);
        
        mainLayout=(RelativeLayout)findViewById(R.id.myLayout);
        progressLayout=(LinearLayout)findViewById(R.id.myItemListProgressBar);
                
        Intent mediaIntent=this.getIntent();
        
        LoggingUtil.resetRootHandler(new LogRootHandler());
        
        // The URI comes from EXTRA_STREAM and the type from the intent's MIME type; either may
        // stay null, and then the kind stays 4 and loadMediaInfo does nothing.
        mMediaUri=null;
        if(mediaIntent != null){
      	   if(mediaIntent.getExtras() != null){  
           		   mMediaUri=(Uri)mediaIntent.getExtras().get(Intent.EXTRA_STREAM);
           	   }
      	   mMediaType=mediaIntent.getType();
      	   }
        
        Log.d("test","===>mMediaType ="+mMediaType);
        mMediaUrl=null;
        
        mediaNameView=(TextView)findViewById(R.id.MediaNameString);
        infoView=(TextView)findViewById(R.id.InfoString);
        infoView.setOnClickListener(this);
        
        zoomInButton = (Button) findViewById(R.id.MediaButton1);
        zoomInButton.setOnClickListener(this);       
        playPauseButton=(Button) findViewById(R.id.MediaButton2);
        playPauseButton.setOnClickListener(this);
        rotateButton=(Button) findViewById(R.id.MediaButton3);
        rotateButton.setOnClickListener(this);
        stopButton=(Button) findViewById(R.id.MediaButton4);
        stopButton.setOnClickListener(this);
        deviceListButton=(Button) findViewById(R.id.BtnDeviceList);
        deviceListButton.setOnClickListener(this);
        previousButton=(Button) findViewById(R.id.MediaBtnPrevious);
        previousButton.setOnClickListener(this);
        nextButton=(Button) findViewById(R.id.MediaBtnNext);
        nextButton.setOnClickListener(this);
        mediaImage=(ImageView) findViewById(R.id.MediaImage);
        mediaImage.setOnTouchListener(this);
        currentTimeView=(TextView) findViewById(R.id.CurrentMediaTime);
        totalTimeView=(TextView) findViewById(R.id.TotalMediaTime);
        backButton=(Button) findViewById(R.id.BtnBack);
        backButton.setOnClickListener(this);
        
        progressBar=(SeekBar)findViewById(R.id.MediaProgressBar);
        progressBar.setOnSeekBarChangeListener(new SeekListener());
        progressBar.setProgress(0);
        
	    // Matched by substring, so "image/jpeg" gives kind 1; image mode hides the progress bar
	    // and reuses the first three buttons as zoom in, zoom out and rotate.
	    if(mMediaType != null)
	    {
	    	if(mMediaType.contains("image/"))
	    	{
	    		mMediaKind=1;
	    		progressBar.setVisibility(View.GONE);
	    		
	    		zoomInButton.setBackgroundResource(R.drawable.zoom_in_icon);
	    		playPauseButton.setBackgroundResource(R.drawable.zoom_out_icon);
	    		rotateButton.setBackgroundResource(R.drawable.rotate_icon);
	    		
	    		// The socket is created before the thread, so if it fails keyThread and keyHandler
	    		// stay null and the image buttons skip sending because they check keyHandler.
	    		try{
	    		remoteSocket=new DatagramSocket();
	    		keyThread=new HandlerThread("IControlThread");
	    		keyThread.start();
	    		keyHandler=new KeyRelayHandler(keyThread.getLooper());
	    		}catch(SocketException sockEx){
	    			sockEx.printStackTrace();
	    		}
	    	
	    	  }
	    	else if(mMediaType.contains("audio/"))
	    		{
	    		   mMediaKind=2;
	    		   mediaImage.setImageResource(R.drawable.music_bg);
	    		  }
	    	else if(mMediaType.contains("video/"))
	    	   {
	    		 mMediaKind=3;
	    		 mediaImage.setImageResource(R.drawable.video_bg2);
	    	   }
	    	else{
	    		 mMediaKind=4;
	    	    }
	    	
	    }
	    
	    // Previous and next exist only for images; for audio and video the first and third buttons
	    // act as previous and next through skipMedia.
	    if(mMediaKind !=1)
	    {
	    	previousButton.setVisibility(View.INVISIBLE);
	    	previousButton.setEnabled(false);
	    	nextButton.setVisibility(View.INVISIBLE);
	    	nextButton.setEnabled(false);
	    }
        
        devices=new ArrayList<Device>();
        prefs=new DevicePrefs(this);
        if(prefs != null)
        {
        	deviceUuid=prefs.getDeviceUuid();
        	deviceName=prefs.getDeviceName();
        }
       
        
        // May hold a renderer from an earlier run; validateDevice drops it if discovery has not
        // listed it.
        currentDevice=AppUtils.getDevice();
        avTransportService=null;
        renderingControlService=null;
        // Built once so findService can be called on every newly selected device.
        avTransportServiceId=new UDAServiceId(RendererControl.avTransportServiceName);
        renderingControlServiceId=new UDAServiceId(RendererControl.renderingControlServiceName);
        avTransportSubscription = null;
        renderingSubscription = null;
        
        playbackHandler=new PlaybackHandler();
        
        durationSeconds=-1;
        positionSeconds=-1;
        playPending=false;
        volume=-1;
        mControlPointStatus=1;
    	mTransportState=1;
    	mAutoNext=false;
    	bExitPlay=false;
    	gestureDetector=new GestureDetector(this,new SwipeGestureListener());
    	
    	Log.d("iHomeShared","====>begin to start service!");
       
    	// Binding and unbinding both use the application context, and they must use the same
    	// context for unbindService in onDestroy to match.
    	startService(new Intent(this,MediaServerServiceImpl.class));
    	getApplicationContext().bindService(new Intent(this,MediaServerServiceImpl.class),mediaServerConnection,Context.BIND_AUTO_CREATE);
    	getApplicationContext().bindService(new Intent(this,HomeSharedUpnpService.class),upnpConnection,Context.BIND_AUTO_CREATE);
       
    	// start polling the renderer's position
    	playbackHandler.sendEmptyMessageDelayed(18874371,2000);
    	
    	// Missing Wi-Fi only triggers a warning dialog with a shortcut to wireless settings; the
    	// activity carries on either way.
    	if(AppUtils.isWifiConnected(this) ==false)
    	{
    	
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setTitle(R.string.wifi_disabed);
    	builder.setMessage(R.string.need_open_wifi);

    	builder.setPositiveButton(R.string.action_ensure, new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
    		Intent wifiIntent=new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); 
            startActivity(wifiIntent);
     	  }
        });
    	builder.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener(){   
    	    public void onClick(DialogInterface dialog, int which) {
    	     
    	    }   
    	});
    	builder.show();  	}
    }

    
    @Override
	protected void onDestroy() {
        super.onDestroy();
        
        // Every pending handler message is removed first so no delayed callback touches views or
        // services after teardown.
        playbackHandler.removeMessages(18874371);
        playbackHandler.removeMessages(18874372);
        playbackHandler.removeMessages(18874373);
        playbackHandler.removeMessages(18874374);
        playbackHandler.removeMessages(18874375);
        playbackHandler.removeMessages(18874378);
        playbackHandler.removeMessages(18874379);
        playbackHandler.removeMessages(18874380);
        playbackHandler.removeMessages(18874370);
        playbackHandler.removeMessages(18874383);
        playbackHandler.removeMessages(18874384);
        playbackHandler.removeMessages(18874385);
        
        retryCount=-1;
        
        if(mThumbnail != null)
        {
        	mThumbnail.recycle();
        	mThumbnail=null;
        }
        
        // stopPlayback sends Stop only if this side believes it started playback; the back button
        // skips it entirely.
        if(bExitPlay == false)
        	stopPlayback();
        // Subscriptions are ended while the service fields are still set, because
        // unsubscribeServices checks them before ending anything.
        unsubscribeServices();
        mTransportState=1;
        
        currentDevice=null;
        avTransportService=null;
        renderingControlService=null;
        if(keyHandler != null)
        {
        	keyHandler.removeMessages(18874387);
        	keyHandler.removeMessages(18874388);
        	keyHandler.removeMessages(18874389);
        }
        
        // Quitting ends the key thread's looper; its pending key messages were already removed
        // above.
        if(keyThread != null)
        	keyThread.quit();
        	
        if(remoteSocket != null)
        {
        	remoteSocket.close();
        	remoteSocket=null;
        }
        
        if(upnpService !=null)
        {
	        upnpService.getRegistry().removeListener(registryListener);
        }
        // onServiceDisconnected is not called for a normal unbind, so mediaServerBinder is cleared
        // by hand.
        getApplicationContext().unbindService(upnpConnection);
        mediaServerBinder=null;
        getApplicationContext().unbindService(mediaServerConnection);
        
      
    }
    
    /**
     * Builds a multi-line status text from the renderer's friendly name and host; nothing happens
     * for a null device.
     */
    private void showDeviceInfo(Device device){ 

         if(device == null)
        	 return;
		
         String friendlyname=DeviceWrapper.getFriendlyName(device);
         String ipaddress=DeviceWrapper.getHost(device);
       
         String remoteStr=getString(R.string.remote_device_connected)+"\n["
        			 +getString(R.string.name_string)+":"+friendlyname+","+
        			 getString(R.string.ip_address)+":"+ipaddress+"]\n"+getString(R.string.put_media_to_device);
        
         infoView.setText(remoteStr);

        }

    /**
     * Adds no items, so the selection handler below only runs if items come from elsewhere.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	return true;
    }

    /**
     * Item 0 toggles the UPnP router on or off; item 1 toggles the library logger between INFO and
     * FINEST, treating an unset level as INFO first so the equals check cannot fail on null.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case 0:
    			if (upnpService != null) {
    				SwitchableRouter router = (SwitchableRouter) upnpService.get().getRouter();
    				if (router.isEnabled()) {
    					Toast.makeText(this, R.string.disabling_router, Toast.LENGTH_SHORT).show();
    					router.disable();
    				} else {
    					Toast.makeText(this, R.string.enabling_router, Toast.LENGTH_SHORT).show();
    					router.enable();
    				}
    			}
    			break;
    		case 1:
    			Logger logger = Logger.getLogger("org.teleal.cling");
    			if(logger != null)
    			{
    				if (logger.getLevel() == null) {
    					logger.setLevel(Level.INFO);
    				}
    				if (logger.getLevel().equals(Level.FINEST)) {
    					Toast.makeText(this, R.string.disabling_debug_logging, Toast.LENGTH_SHORT).show();
    					logger.setLevel(Level.INFO);
    				} else {
    					Toast.makeText(this, R.string.enabling_debug_logging, Toast.LENGTH_SHORT).show();
    					logger.setLevel(Level.FINEST);
    				}	
    			}
    			break;
    	}
		return false;
	}

 /**
  * Filters registry callbacks down to renderer types and funnels them into onDeviceFound and
  * onDeviceLost, which post their work to the UI thread so the list and selection fields change on
  * one thread only.
  */
 protected final class DeviceRegistryListener extends DefaultRegistryListener {

		public void onDeviceFound(Device device) {
	
		 runOnUiThread(new Runnable() {
	        public void run() {  
				if(devices != null) {
				 // indexOf relies on Device.equals, so a device announced again replaces its old
				 // entry instead of being added twice.
				 int position=devices.indexOf(device);
				 if(position >=0)
					 devices.set(position, device); 
				 else
					 devices.add(device);
				 
				 if(deviceUuid != null && device != null)
				 {
				 // Only the saved renderer is selected automatically; others are just added to the
				 // list for the chooser.
				 if(deviceUuid.equalsIgnoreCase(device.getIdentity().getUdn().getIdentifierString()) == true)
				 {
					Log.d("iHomeShared","==>find the Default device:uuid ="+deviceUuid+",name="+deviceName);
					
			        String friendlyname=DeviceWrapper.getFriendlyName(device);
					// A renamed renderer updates the stored name, so later runs show the current
					// name.
					if(friendlyname != null && friendlyname.equalsIgnoreCase(deviceName) == false){
						   deviceName=friendlyname;
						   if(prefs != null)
							   prefs.saveDeviceName(deviceName);
						 }
					currentDevice=device;
					AppUtils.setDevice(currentDevice);
					showDeviceInfo(device);
			
					if(currentDevice != null){
					// An earlier report's subscriptions end before new ones replace them, while
					// the service fields still hold their services.
					unsubscribeServices();
					avTransportService=currentDevice.findService(avTransportServiceId);
					renderingControlService=currentDevice.findService(renderingControlServiceId);
					subscribeServices();
					}
				   }
				 }
				}
	          }
	        });
	  }
	    
	    private void onDeviceLost(Device device){
	    	
	    runOnUiThread(new Runnable() {
		   public void run() {
			 if(devices != null) {
			 	// Only when the lost device is the selected one are its subscriptions ended and
			 	// its service fields cleared, in that order.
			 	if(currentDevice != null && currentDevice.equals(device))
			 	{
			 	Log.d("iHomeShared","====>remove the current play device:name ="+DeviceWrapper.getFriendlyName(currentDevice));
				
			 	unsubscribeServices();
				currentDevice=null;
			    avTransportService=null;
				avTransportSubscription = null;
			  	renderingControlService=null;
				renderingSubscription = null;
			 	}
				
			 	devices.remove(device);
			 	}
		  }
		  });
	    }

	    /**
	     * A started discovery counts as found, so a renderer can be selected before its discovery
	     * finishes.
	     */
	    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	    	
	    	Log.d("iHomeShared","====>remoteDeviceDiscoveryStarted,device type="+device.getType().getType());
	    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
	    		onDeviceFound(device);
	    }

	    /**
	     * Removes the device whatever its type; onDeviceLost simply does nothing for a device not
	     * in the list or not selected.
	     */
	    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, final Exception ex) {
	    	onDeviceLost(device);
	    }

	    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	    	Log.d("iHomeShared","====>remoteDeviceAdded,device type="+device.getType().getType());
	    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
	    		onDeviceFound(device);
	    }

	    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	     
	    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
	    	{
	    	Log.d("iHomeShared","====>remoteDeviceRemoved,device type="+device.getType().getType());
	    	onDeviceLost(device);
	    	}
	    }

	    public void localDeviceAdded(Registry registry, LocalDevice device) {
	    	
	    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
	    		onDeviceFound(device);
	    }

	    public void localDeviceRemoved(Registry registry, LocalDevice device) {
	     
	    	if(rendererType.equalsIgnoreCase(device.getType().getType()))
	    		onDeviceLost(device);
	    }
	}
    
  
  /**
   * Posts to the UI thread so handlers and background threads can call it alike.
   */
  protected final void showToast(final String message){

     runOnUiThread(new Runnable() {
         public void run() {
        	 Toast.makeText(ShareLinkActivity.this, message, Toast.LENGTH_SHORT).show();
          }
      });
	
   }

	/**
	 * Volume keys change the renderer's volume by 10 and clamp it, for example 95 plus 10 gives
	 * 100; both keys are consumed even when nothing is sent, so the phone's own volume never
	 * changes here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    
		boolean keyConsumed=true;
		Log.d("test","===========>keyCode = "+keyCode);
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(renderingControlService != null && volume !=-1 && mMediaKind != 1)
			{
				volume=volume-10;
				if(volume <0)
					volume=0;
				RendererControl.setVolume(upnpService,renderingControlService,volume);
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if(renderingControlService != null && volume !=-1 && mMediaKind != 1)
			{
				volume=volume+10;
				if(volume > 100)
					volume=100;
				    RendererControl.setVolume(upnpService,renderingControlService,volume);
			}
		}
		else{
		 keyConsumed=super.onKeyDown(keyCode, event);		
		}
	 
		return keyConsumed;
	}
	
		
	@Override
	public void onClick(View v) {
		
		  // Any click cancels a pending delayed-play and disables its retry, so auto-play cannot
		  // fire after the user has acted.
		  playbackHandler.removeMessages(18874378);
		  retryCount=-1;
		  if(v == deviceListButton || v== infoView)
		  {
			  Intent deviceListIntent=new Intent(); 
			  deviceListIntent.setClass(this,DeviceListActivity.class);
			  startActivityForResult(deviceListIntent,16);
			  
		  }
		  else if(v== backButton)
		  {
			  bExitPlay=true;
			  finish();
		  }
		  else if(v== stopButton)
		  {
			  // Finishing with bExitPlay still false makes onDestroy stop playback on the
			  // renderer.
			  finish();
		  }
		  else{
			// validateDevice returns -1 when no renderer is visible, 1 when some are visible but
			// none is selected (so the chooser opens), and 0 when the selection is usable.
			int deviceState=validateDevice();
		 	if(deviceState ==-1)
		 		showToast(getString(R.string.no_device));
		 	else if(deviceState ==1)
		 	  {
			   Intent deviceListIntent=new Intent(); 
			   deviceListIntent.setClass(this,DeviceListActivity.class);
			   startActivityForResult(deviceListIntent,16);
			  
		 	  }
		 	else{
		 		
		  // For images this sends a D-pad up key only while both states read playing; for other
		  // kinds it means previous.
		  if(v == zoomInButton && avTransportService != null)
		  {
			  if(mMediaKind == 1)
			  {
				  if(mControlPointStatus == 3 
					   && mTransportState==3)
				  {
					  if(keyHandler != null) 
					  {
						  keyHandler.removeMessages(18874387);
						  keyHandler.removeMessages(18874388);
						  keyHandler.removeMessages(18874389);
						  keyHandler.sendEmptyMessage(18874387);					  
					  }
				  }
			  }
			  else
				  skipMedia(-1);
		  }
		  else if(v == playPauseButton && avTransportService != null)
		  {
			  if(mMediaKind != 1)
			  {
				  
				  // Each branch needs requested and reported states to agree: 1/1 opens the URL,
				  // 2/2 resumes, 3/3 pauses; any mismatch, such as a renderer still transitioning
				  // (4), ignores the click until the renderer reports.
				  if(mControlPointStatus == 1 
						  && mTransportState==1)
				  {
					  if(mMediaUrl == null)
						    loadMediaInfo();
					  
					  if(mMediaUrl != null)
					  {
						openMediaUrl(); 
						mControlPointStatus=3;
					  }				
				  }
				  else if(mControlPointStatus == 2 
						  && mTransportState==2)
				  {
					  RendererControl.play(upnpService,avTransportService);
					  mControlPointStatus =3;
		    		  
				  }
				  else if(mControlPointStatus == 3 
						  && mTransportState==3)
		    	  {
					  RendererControl.pause(upnpService,avTransportService);
					  mControlPointStatus =2;
		    	  
		    	  }
			  }
			  else{
				  // For images this button sends a D-pad down key under the same both-playing
				  // condition.
				  bExitPlay=false;
				  if(mControlPointStatus == 3 
					   && mTransportState==3)
				  {
					  if(keyHandler != null) 
					  {
					  keyHandler.removeMessages(18874387);
					  keyHandler.removeMessages(18874388);
					  keyHandler.removeMessages(18874389);
					  keyHandler.sendEmptyMessage(18874388);					  
					}
				  }
			  }
			  
		  }
		  else if(v == rotateButton && avTransportService != null)
		  {
		  	 if(mMediaKind == 1)
			  {
				 if(mControlPointStatus == 3 
					   && mTransportState==3)
				  {
					  if(keyHandler != null)
					  {
						  keyHandler.removeMessages(18874387);
						  keyHandler.removeMessages(18874388);
						  keyHandler.removeMessages(18874389);
						  keyHandler.sendEmptyMessage(18874389);				  
					  }
				  }
			  }
			  else{
				skipMedia(1);
			  }
		  }
		  else if(v == previousButton)
		  {
			   skipMedia(-1);
		  }
		  else if(v == nextButton)
		  {
			   skipMedia(1);
		  }
		  }   
		 }
	}
	
	
	
    /**
     * Returns 0 while the selected renderer is still in the list; if it has vanished, its
     * subscriptions and services are cleared and the result falls back to the list size, so with
     * two other renderers visible the result is 1.
     */
    private int validateDevice(){
   	 
   	 if(currentDevice != null)
   	 {
   		
   	 int position=devices.indexOf(currentDevice);
   	    if(position < 0) 
   	    {
   	    	unsubscribeServices();
   	    	currentDevice=null;
   	    	avTransportService=null;
   	    	renderingControlService=null;
   	    }
   	    else
   	    	return 0;
   	 }
   	 
	 if(devices.size() <=0){
	  return -1;
	 }else 
		{
			return 1;
	    }
   }
	
	
	
	/**
	 * onDown returns true so the detector receives the rest of the gesture; a fling counts only
	 * when horizontal speed beats vertical, rightward meaning next and leftward previous, and
	 * never for video.
	 */
	class SwipeGestureListener implements GestureDetector.OnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(mMediaKind != 3)
			{
		     if(Math.abs(velocityX)> Math.abs(velocityY))
			  {
			   if(velocityX >0)
			    skipMedia(1);
			   else
			    skipMedia(-1);
			  }
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}
	
	
	/**
	 * Passes playbackHandler to RendererControl so renderer events arrive as handler messages; the
	 * returned callbacks are kept so they can be ended later.
	 */
	private void subscribeServices(){
		  
		if(avTransportService != null)
		   avTransportSubscription=RendererControl.subscribeRendererEvents(upnpService,avTransportService,playbackHandler);
		if( renderingControlService != null)
		  renderingSubscription=RendererControl.subscribeRendererEvents(upnpService,renderingControlService,playbackHandler);
	 }
	
	/**
	 * Ends and forgets each subscription, but only while its service field is still set, so
	 * callers must run this before clearing the services.
	 */
	private void unsubscribeServices(){
		
		if(avTransportService != null && avTransportSubscription  != null)
		{
			avTransportSubscription.end();
			avTransportSubscription= null;
		}
		
		if(renderingControlService != null && renderingSubscription  != null)
		{
			renderingSubscription.end();
			renderingSubscription = null;
		}
		
	}
	
	/**
	 * Sends Stop only when this side asked for playback; the progress bar, time labels and cached
	 * times are always reset.
	 */
	private void stopPlayback(){
		
		if(avTransportService != null && mControlPointStatus != 1)
		{
			RendererControl.stop(upnpService,avTransportService);
			mControlPointStatus=1;
		}
		progressBar.setProgress(0);
		currentTimeView.setText("");
	    totalTimeView.setText("");
		durationSeconds=-1;
	    positionSeconds=-1;
		
	}
	
	/**
	 * Sets the transport URI and plays straight away; for non-image media it also requests
	 * position, mute and volume, whose replies arrive as handler messages, and callers set
	 * mControlPointStatus to 3 afterwards.
	 */
	private void openMediaUrl(){
	 	
		Log.d("iHomeShared","openMediaURL:url="+mMediaUrl);
		RendererControl.setAVTransportUri(upnpService, avTransportService,mMediaUrl);
		RendererControl.play(upnpService,avTransportService);
		durationSeconds=-1;
		positionSeconds=-1;
		if(mMediaKind != 1)
		{
		 RendererControl.getPositionInfo(upnpService,avTransportService,playbackHandler);
		
		 if(renderingControlService != null)
		  {
			RendererControl.getMute(upnpService, renderingControlService, playbackHandler);
			RendererControl.getVolume(upnpService,renderingControlService,playbackHandler);
		  }
		}
		
	}
    
    /**
     * Does nothing until the binder is bound and a URI is known; otherwise the URI string is
     * mapped to a served URL and a DIDL object whose title is shown, and images also get a
     * MediaStore mini thumbnail.
     */
    final void loadMediaInfo(){
    	
    	if(mediaServerBinder == null || mMediaUri==null)
    		return; 
    	
    	String mediaNameString=null;
    	BitmapFactory.Options options=new BitmapFactory.Options();
    	options.inPreferredConfig=Bitmap.Config.ARGB_8888;
    	
    	if(mMediaUri !=null)
    	{
    	  mMediaUrl=mediaServerBinder.getUri(mMediaUri.toString());
    	  
    	  DIDLObject oldObject=mediaServerBinder.getObject(mMediaUri.toString());
    	  if(oldObject != null)
    	  {
    		  mediaNameString=oldObject.getTitle();
    	  }
    	
    	  if(mMediaKind == 1 && oldObject != null && oldObject instanceof ImageItem)
          {
        	  long id=((ImageItem)oldObject).getMediaId();
              Bitmap thumbnail=MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(),id,MediaStore.Images.Thumbnails.MINI_KIND,options);
        	
              if(thumbnail != null)
              {
        	   // The old bitmap is recycled only once a new one has decoded, and the new one is
        	   // kept so onDestroy can recycle it.
        	   if(mThumbnail != null)
        		  mThumbnail.recycle();
        	   mThumbnail=thumbnail;
        	   mediaImage.setImageBitmap(mThumbnail);
              }
          }
    	}
    	
        if(mediaNameString != null)
        	mediaNameView.setText(mediaNameString);
        
        Log.d("iHomeShared","===>uri ="+mMediaUrl);
       
    }
  
    /**
     * Picks the list by kind (music, video or image items; none for
     * kind 4) and wraps around, so with five items position 0 moving -1 gives 4 and position 4
     * moving 1 gives 0; lists with fewer than two items are ignored.
     */
    private void skipMedia(int move)
    {
    	int index=-1;
    	if(mMediaUri == null)
    		return;
    	
    	List<Item> itemList=null;
    	
    	if(mMediaKind == 2)
    	  itemList=mediaServerBinder.getMusicItems();
    	else if(mMediaKind ==3)
    	  itemList=mediaServerBinder.getVideoItems();
    	else if(mMediaKind ==1)
    	  itemList=mediaServerBinder.getImageItems();
    	
    	if(itemList != null && itemList.size() > 1)
    	{
    	   
    	   DIDLObject oldObject=mediaServerBinder.getObject(mMediaUri.toString());
    	   int position=-1;
    	   if(oldObject != null)
    	   {
    		   // indexOf relies on the DIDL object's equals; when the current item is not found,
    		   // nothing changes.
    		   position=itemList.indexOf(oldObject);
    		   Log.d("iHomeShared","===>position ="+position);
    	   }
    	   if(position >=0){
    	    if(move == -1)
    	    {
    		 if(position==0)
    			position=itemList.size()-1;
    		 else
    		   position=position-1;
    	    }
    	    else if(move ==1)
    	    {
    		 if(position == (itemList.size()-1))
    			 position=0;
    		 else
    		   position=position+1;
    	    }
    	    else
    		  return;	
    		index=position;
    	    }
    	   
    	  if(index >= 0 && index < itemList.size()){
    	   Item newItem=itemList.get(index);
    	   
    	   if(newItem != null)
    	   {
    		// An item of another class leaves mMediaUri unchanged, yet the info is still reloaded
    		// and the open still scheduled.
    		if(newItem instanceof MusicItem)
    		    mMediaUri=((MusicItem)newItem).getUri();
    		else if(newItem instanceof VideoItem)
        	    mMediaUri =((VideoItem) newItem).getUri();
    		else if(newItem instanceof ImageItem)
        	    mMediaUri =((ImageItem) newItem).getUri();
    		
    		// Pending announce and open messages are removed first, so rapid skips act only on the
    		// latest item.
    		playbackHandler.removeMessages(18874380);
    		playbackHandler.removeMessages(18874383);
        	
        	// announce the next item, then open it
        	Message msg=new Message();
    	    msg.what=18874380;
    	    msg.obj=getString(R.string.play_next_media)+"["+newItem.getTitle()+"],"+getString(R.string.please_wait);
            playbackHandler.sendMessageDelayed(msg,500);
        	
    		// Loading now updates mMediaUrl before the open message fires 500 ms later.
    		loadMediaInfo();
    		playbackHandler.sendEmptyMessageDelayed(18874383,500);
       		
    	   }
    	  
    	  }
    	}
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// 16: a device was chosen in DeviceListActivity
    	if(resultCode==16 && requestCode == 16)
    	{
    		 String uuid=data.getStringExtra("DEVICE_UUID");
    		 Device tempDevice=AppUtils.getDevice();
    		  
    		 if(uuid != null && tempDevice != null)
    		 {
    		    // Switching happens only when the chosen uuid differs from the saved one, nothing
    		    // is selected, or the device object differs; choosing the same renderer again does
    		    // nothing.
    		    if((deviceUuid == null || deviceUuid.equalsIgnoreCase(uuid) == false) || currentDevice == null || (tempDevice.equals(currentDevice) == false))
    		    {
    			
    			  Log.d("iHomeShared","update device:,uuid="+uuid);
    			  
    			  // Stop goes to the old renderer while avTransportService still points at it,
    			  // before the fields are replaced.
    			  stopPlayback();
    			  try{
    				  Thread.sleep(100);
    			  }catch(Exception ex){} 
                  deviceUuid= uuid;
                  deviceName=DeviceWrapper.getFriendlyName(tempDevice);
         		  if(prefs != null)
         		  {
         		    prefs.saveDeviceUuid(deviceUuid);
         		    prefs.saveDeviceName(deviceName);
         		  }
                  
                  currentDevice=tempDevice;
                  AppUtils.setDevice(currentDevice);
                  showDeviceInfo(currentDevice);
                  
        		  // The old subscriptions are ended before the service fields are overwritten,
        		  // because unsubscribeServices only acts while they are set.
        		  unsubscribeServices();
        		  avTransportService=currentDevice.findService(avTransportServiceId);
        		  renderingControlService=currentDevice.findService(renderingControlServiceId);
        		  subscribeServices();
        		  if(mMediaUrl == null)
        			   loadMediaInfo();
        		  if(mMediaUrl != null && avTransportService != null)
				  {
					openMediaUrl(); 
					mControlPointStatus=3;
				  }
    		    }
    		}
    	}
    	// 17: a media item was chosen to play
    	else if(resultCode==17 && requestCode == 17)
    	{
    		Uri currenturi=(Uri)data.getExtras().get(Intent.EXTRA_STREAM);
    		if(currenturi != null)
    		{
    		String playUrl=mediaServerBinder.getUri(currenturi.toString());
    		// The same URL as the current one, ignoring case, leaves playback as it is.
    		if(mMediaUrl != null && mMediaUrl.equalsIgnoreCase(playUrl.toString()) && playUrl != null)
    		{}else
    		{
    		 if(playUrl != null)
    		 {
    		   mMediaUri=currenturi;
    		   loadMediaInfo();
    		   if(mMediaUrl != null && avTransportService != null)
			   {
				openMediaUrl(); 
				mControlPointStatus=3;
			    }
    		   mAutoNext=false;
    		 }
    		}
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Created in onCreate with the no-argument constructor, so it runs on the main looper and may
     * touch views and state fields directly.
     */
    private final class PlaybackHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			// periodic position polling while playing
			if(msg.what==18874371)
			{
	          // Polls only while the renderer reports playing, yet keeps rescheduling so polling
	          // resumes after a pause.
	          if(mTransportState==3 
	  					  		&& mMediaKind != 1){
	          if(avTransportService != null){
	          RendererControl.getPositionInfo(upnpService,avTransportService,playbackHandler);
	          }
	         }
	         if(mMediaKind != 1)
			   this.sendEmptyMessageDelayed(18874371,1000);
			}
			// position info received
			else if(msg.what==18874375)
			{
			  PositionInfo positionInfo=(PositionInfo)msg.obj;
										
			  if(positionInfo != null)
			  {	

				   // A zero duration means the length is unknown, so the update stops here; an
				   // elapsed percent outside 0..100 is also ignored, and 30 s of 120 s shows as
				   // 25.
				   positionSeconds=(int)positionInfo.getTrackElapsedSeconds();
								
				   durationSeconds=(int)positionInfo.getTrackDurationSeconds();
				   if(durationSeconds == 0)
					   return;
										
				   int percent=positionInfo.getElapsedPercent();
				   if(percent >=0 && percent <=100)
				   {
						   
					  progressBar.setProgress(percent);			    
					  currentTimeView.setText(ModelUtil.toTimeString(positionSeconds));
					  totalTimeView.setText(ModelUtil.toTimeString(durationSeconds));
				   }
			    
			  }
										
			}
			// volume received
			else if(msg.what==18874372)
			{
				// Only the first valid reading is stored, so later replies never overwrite a level
				// the volume keys have changed.
				Integer vol=msg.arg1;
				if(vol >=0 && vol <=100){
					if(volume == -1)
						volume=vol;
				}
				
			}
			// mute state received
			else if(msg.what==18874373)
			{
				boolean isMuted =((Boolean)msg.obj).booleanValue();
				
			}
			else if(msg.what==18874374)
			{
				Log.d("iHomeShared","==========>HOMESHARED_SUBSCRIPTION_MESSAGE");
				// Re-checks the selection, then resubscribes whichever service the message's
				// ServiceId names, matched case-insensitively.
				validateDevice();
				ServiceId serviceId=(ServiceId)msg.obj;
				if(RendererControl.avTransportServiceName.equalsIgnoreCase(serviceId.getId())){
				  if(avTransportService != null)
					  avTransportSubscription=RendererControl.subscribeRendererEvents(upnpService,avTransportService,playbackHandler); 
				}
				else if(RendererControl.renderingControlServiceName.equalsIgnoreCase(serviceId.getId())){
				    if( renderingControlService != null)
				    	renderingSubscription=RendererControl.subscribeRendererEvents(upnpService,renderingControlService,playbackHandler);
				}
			}
			// next item announcement
			else if(msg.what == 18874380)
			{
				String playMsg=(String)msg.obj;
				showToast(playMsg);
			}
			// open the item chosen by skipMedia
			else if(msg.what == 18874383)
			{
			    // Both branches do the same thing: open the URL if known and clear the auto-next
			    // flag.
			    if(mTransportState !=1)
				{
				 if(mMediaUrl != null)
				 {
				  openMediaUrl(); 
				  mControlPointStatus=3;
			    }
	            mAutoNext=false;
				}
				else{
					if(mMediaUrl != null )
					{
					 openMediaUrl(); 
					 mControlPointStatus=3;
					}
					mAutoNext=false;
				}
			}
			else if(msg.what == 18874378)
			{
				Log.d("iHomeShared","=====>receive msg HOMESHARED_DELAY_PLAY_MESSAGE");
				// With no renderer and retries left, one more check is queued a second later;
				// since retryCount becomes -1, the second failure shows the no-device toast.
				int deviceState=validateDevice();
				if(deviceState ==-1)
				{
					if(retryCount >0)
					{
						retryCount=-1;
						playbackHandler.sendEmptyMessageDelayed(18874378,1000);
					}
					else
						showToast(getString(R.string.no_device));
				}
				else if(deviceState ==1)
				{
					retryCount=-1;
				 	 Intent deviceListIntent=new Intent(); 
					  deviceListIntent.setClass(ShareLinkActivity.this,DeviceListActivity.class);
					  startActivityForResult(deviceListIntent,16);
				}
				else{
					retryCount=-1;
					if(avTransportService != null)
					{
						if(mMediaUrl == null)
							loadMediaInfo();
					 if(mMediaUrl != null)
					 {
					  openMediaUrl(); 
					  mControlPointStatus=3;
					 }
					}
				}
			}
			// transport state changed
			else if(msg.what == 18874379)
			{
				// Maps renderer state strings to codes; the play/pause icon follows them for
				// non-image media, while images keep their zoom icons.
				String transportState=((String)msg.obj);
				Log.d("iHomeShared","=======>transport state="+transportState+",mControlPointStatus="+mControlPointStatus);
				
				if(transportState !=null)
				{
				  if(transportState.equalsIgnoreCase("STOPPED") )
				  {
					// A stop while this side still asked to play, with auto-next set, reopens the
					// current URL.
					if(mControlPointStatus==3 && mAutoNext)
					{
						if(mMediaUrl != null && avTransportService != null)
							openMediaUrl(); 
						mAutoNext=false;
					}
					mTransportState=1;
					if(mMediaKind != 1){
					playPauseButton.setBackgroundResource(R.drawable.play_icon);
			        }
				  }
				  else if(transportState.equalsIgnoreCase("PLAYING"))
				  {
					  mTransportState=3;
					  if(mMediaKind != 1){
					  playPauseButton.setBackgroundResource(R.drawable.pause_icon);
			         }
				  }
				  else if(transportState.equalsIgnoreCase("PAUSED_PLAYBACK"))
				  {
					  mTransportState=2;
					  if(mMediaKind != 1){
				      playPauseButton.setBackgroundResource(R.drawable.play_icon);
				     }
				  }
				  else if(transportState.equalsIgnoreCase("TRANSITIONING"))
				  {
				   mTransportState=4;
				  }
				}
			}
			// seek to position in seconds
			else if(msg.what ==18874384)
			{
				// arg1 carries seconds, formatted into the time string the seek call takes.
				String curPosition=ModelUtil.toTimeString(msg.arg1);
				
				if(curPosition != null && upnpService != null && avTransportService != null)
				{
				  RendererControl.seek(upnpService,avTransportService,curPosition);
				}
				
			}
			else if(msg.what == 18874385)
			{
			  Log.d("iHomeShared","==========>HomeSharedCommonID.HOMESHARED_UPDATE_LIST_MESSAGE");
			  // Repeats the media-server-connected path: hide the spinner, queue delayed play,
			  // load media info.
			  showProgress=false;
			  mainLayout.setVisibility(View.VISIBLE);
			  progressLayout.setVisibility(View.GONE);
				
			  playbackHandler.sendEmptyMessageDelayed(18874378,1000);
			  ShareLinkActivity.this.loadMediaInfo();
			}
			// show the progress bar if loading takes long
			else if(msg.what == 18874370)
			{
				// The spinner appears at most once, and only if loading has not finished yet.
				if(showProgress)
				{
				  showProgress=false;
				  Log.d("iHomeShared","--------------------------------> progressbar show");
				  progressLayout.setVisibility(View.VISIBLE);
				}
			}
			else{
			super.handleMessage(msg);
			}
			
		  }
		
	  	}
    
    /**
     * Constructed with keyThread's looper, so every message runs on that thread; each message
     * sends the down and then the up event of one D-pad key.
     */
    private final class KeyRelayHandler extends Handler{
   	 
   	 public KeyRelayHandler(Looper looper){
   		 super(looper);
   	 }

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 18874387)
			{
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_UP));		
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_UP));		
		    }
			else if(msg.what == 18874388)
			{
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN));		
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_DOWN));		
		    }
			else if(msg.what == 18874389)
			{
			
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_CENTER));		
			  sendRemoteKey(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_CENTER));		
			}
			else{
				super.handleMessage(msg);
		    }
			
		   }
    }
    
    
    /**
     * Little-endian split, so 16 becomes 10 00 00 00.
     */
    private static byte[] intToBytes( int value ) 
	{ 
	    byte[] src = new byte[4];
	    src[0] =  (byte) ((value>>0) & 0xFF); 
	    src[1] =  (byte) ((value>>8) & 0xFF);
	    src[2] =  (byte) ((value>>16) & 0xFF);
	    src[3] =  (byte) ((value>>24) & 0xFF);
	    return src; 
	}
    
    
    /**
     * Sends to the host in the selected renderer's base URL; it returns false without a device,
     * base URL or down/up action, and returns true once a packet was attempted, even if the send
     * threw.
     */
    private boolean sendRemoteKey(KeyEvent event){
   	 
   	 boolean sent=false;
   	 
   	 if(event == null || currentDevice == null)
   		 return sent;
   	 
   	 if(currentDevice.getDetails() == null || currentDevice.getDetails().getBaseURL() == null)
   		 return sent;
   	 
  	 String targetIP=currentDevice.getDetails().getBaseURL().getHost();
   	 
   	 
   	 int keycode=event.getKeyCode();
   	 int action=event.getAction();
   	 
   	 if(KeyEvent.ACTION_DOWN == action || KeyEvent.ACTION_UP == action  )
   	 {
   		// 16-byte key packet: EE FF, command type, key code, key state, FF EE
   		byte head1=(byte)0xEE;
   		byte head2=(byte)0xFF;
   		// The packet is a two-byte header, three little-endian ints (command 16, key code, state)
   		// and a two-byte trailer, for 2 + 12 + 2 = 16 bytes; a key-down puts 01 00 00 00 at
   		// offsets 10..13, a key-up 00 00 00 00.
   		byte commandType[]=intToBytes(16);
   		byte keyID[]=intToBytes(keycode);
   		byte keyStatus=(byte)(KeyEvent.ACTION_DOWN == action?1:0);
   		byte tail1=(byte)0xFF;
   		byte tail2=(byte)0xEE;
   		
   		byte sendByte[]=new byte[16];
   		sendByte[0]=head1;
   		sendByte[1]=head2;
   		System.arraycopy(commandType, 0, sendByte, 2, 4);
   		System.arraycopy(keyID, 0, sendByte, 6, 4);
   		System.arraycopy(intToBytes(keyStatus), 0, sendByte, 10, 4);
   		sendByte[14]=tail1;
   		sendByte[15]=tail2;
   	  
   		try{
   		   // Name resolution and the send both happen on the key thread, so neither blocks the UI.
   		   DatagramPacket rdpkt = new DatagramPacket(sendByte,sendByte.length, InetAddress.getByName(targetIP),8556 );
   		   remoteSocket.send(rdpkt);
   		  }catch(Exception ex){
   			ex.printStackTrace();
   		}
   		
   		sent=true;
   	 }
   	
   	 return sent;
    }
    
        @Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returns the detector's result, which is true for down events because onDown returns
		// true, so the image view keeps receiving the gesture.
		return gestureDetector.onTouchEvent(event);
	}

   /**
    * Records the latest user-driven progress while the renderer is playing and issues one seek
    * when the finger lifts, instead of one per change.
    */
   private final class SeekListener implements SeekBar.OnSeekBarChangeListener{

		int seekPercent =-1;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			if(mMediaKind != 1)
		    if(seekBar == progressBar && mTransportState==3 && fromUser)
			   seekPercent=progress;
		

		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		// Cleared at the start of a drag so a value from an earlier drag is never used.
		seekPercent=-1;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		
			if(mMediaKind != 1)
			   if(seekBar == progressBar && mTransportState==3)
		       {
			     if(seekPercent >= 0 && seekPercent <=100 && durationSeconds >0)
			     {
		        // Multiplying before dividing keeps integer precision: 40% of 250 s gives
		        // 40*250/100 = 100 s, whereas 40/100 first would give 0.
		        int curPosition=seekPercent*durationSeconds/100;
		    	
		    	String nextTime=ModelUtil.toTimeString(curPosition);
     		    if(nextTime != null && avTransportService != null)
     		    {
     			 RendererControl.seek(upnpService,avTransportService,nextTime);
     			 currentTimeView.setText(ModelUtil.toTimeString(curPosition));
     		    }
			     }
			}
		
		    // Reset after every release so a later tap without movement cannot seek.
		    seekPercent=-1;
		}
	}

}
