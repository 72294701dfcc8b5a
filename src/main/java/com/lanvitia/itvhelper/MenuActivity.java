/*
 * Runs the app's main screen: a slide-out ResideMenu whose entries swap fragments into one
 * container, plus the startup work the rest of the app depends on. onCreate wires the menu and
 * shows the remote-control fragment. It then binds the media-server and UPnP services, and either
 * prompts to enable Wi‑Fi or schedules a delayed version check on messageHandler. The initial UPnP
 * scan and DeviceListener apply one shared rule that re-selects the previously saved renderer by
 * IP and name. selectedIndex and menuOpen, updated by menu clicks and the menu listener, decide
 * whether key events and activity results go to the current fragment.
 */
package com.lanvitia.itvhelper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.google.zxing.client.android.CaptureActivity;
import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.device.UpdateInfo;
import com.lanvitia.input.RemoteController;
import com.lanvitia.mediaserver.MediaServerServiceImpl;
import com.lanvitia.upnp.DeviceWrapper;
import com.lanvitia.xmlparse.XmlParser;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class MenuActivity extends FragmentActivity implements View.OnClickListener {

	private MenuActivity self;
	public ResideMenu menu;
	/**
	 * Written only in the item click handler, just before the picture, music or video entry's
	 * fragment is shown.
	 */
	public int mode = 1; // 1:picture 2:music 3:video
	/**
	 * Non-null only from mediaServerConnection's onServiceConnected until disconnect or onDestroy.
	 */
	public MediaServerServiceImpl.LocalBinder mediaServerBinder = null;
	private AndroidUpnpService upnpService = null;
	private DeviceListener registryListener = new DeviceListener();
	/**
	 * Compared case-insensitively with each discovered device's type; only devices of this type
	 * are considered for automatic selection.
	 */
	private static String deviceType = "MediaRenderer";
	private Device defaultDevice = null;
	/**
	 * Loaded from DevicePrefs in onCreate only when AppUtils has no current device; otherwise this
	 * and defaultName stay null and the matching in the UPnP callbacks can never succeed.
	 */
	private String defaultIp = null;
	private String defaultName = null;
	private AppListLoader versionChecker = null;
	private UpdateInfo versionInfo = null;
	/**
	 * Stops the update dialog's OK button from starting the download activity more than once per
	 * activity instance; reset in onCreate before the check is scheduled.
	 */
	boolean downloadStarted = false;
	/**
	 * Mirror of the menu's state, written only by menuListener and read by updateMenuState and the
	 * input routing.
	 */
	public boolean menuOpen = false;
	
	/**
	 * Position in menuItems of the last clicked entry; dispatchKeyEvent and onActivityResult use
	 * it to find the fragment that receives input.
	 */
	int selectedIndex = 0;
	/**
	 * These four values must match positions in menuItems: 7 is the scan entry with a null tag,
	 * and 9, 10 and 11 are the picture, music and video entries, which all use FileListFragment
	 * and differ only by mode.
	 */
	int scanIndex = 7;
	int pictureIndex = 9;
	int musicIndex = 10;
	int videoIndex = 11;
	/**
	 * Separate instances give picture, music and video their own fragment each; the same instances
	 * are placed in menuItems, so showFragment's identity check works on them.
	 */
	private FileListFragment pictureFragment=new FileListFragment();	
	private FileListFragment musicFragment=new FileListFragment();
	private FileListFragment videoFragment=new FileListFragment();
	private DeviceListFragment deviceFinderFragment=new DeviceListFragment();
	private AppStoreFragment appPushFragment=new AppStoreFragment();
	private AppManagerFragment appManagerFragment=new AppManagerFragment();
	/**
	 * Passed to AppListLoader with each load and returned in msg.arg2, letting the reply handler
	 * tell the upgrade response from the visitor log response.
	 */
	private int versionCheckRequest=1;
	private int loginRequest=2;

	/**
	 * Entries with icon -1, flag true and a null tag act as section headers; the others carry the
	 * fragment to show in their tag. Index 0 is a header, so the default view is index 1.
	 * Reordering this array means updating the index fields above.
	 */
	final ResideMenu.MenuItem menuItems[] = { 
			new ResideMenu.MenuItem(-1, "TV控制", true, null),
			new ResideMenu.MenuItem(R.drawable.icon_remotecontrol, "按键遥控", false, new RemoteControlFragment()), 
			new ResideMenu.MenuItem(R.drawable.icon_touchscreen, "触摸屏", false, new TouchScreenFragment()), 
			new ResideMenu.MenuItem(R.drawable.icon_voicecontrol, "语音控制", false, new VoiceControl()), 
			new ResideMenu.MenuItem(R.drawable.icon_touchpad, "触摸板", false, new TouchPadFragment()),
			new ResideMenu.MenuItem(-1, "设备匹配", true, null), 
			new ResideMenu.MenuItem(R.drawable.icon_explordevice, "发现设备", false, this.deviceFinderFragment), 
			new ResideMenu.MenuItem(R.drawable.icon_scandevice, "扫描匹配", false, null),
			new ResideMenu.MenuItem(-1, "本地投射", true, null), 
			new ResideMenu.MenuItem(R.drawable.icon_picture, "图片", false, this.pictureFragment), 
			new ResideMenu.MenuItem(R.drawable.icon_music, "音乐", false, this.musicFragment), 
			new ResideMenu.MenuItem(R.drawable.icon_video, "视频", false, this.videoFragment),
			new ResideMenu.MenuItem(-1, "应用", true, null), 
			new ResideMenu.MenuItem(R.drawable.icon_appmanager, "应用管理", false, this.appManagerFragment),
			new ResideMenu.MenuItem(R.drawable.icon_apppusher, "应用推送", false, this.appPushFragment) 
			};

	private ResideMenu.ResideMenuListener menuListener = new ResideMenu.ResideMenuListener() {
		@Override
		public void onOpened() {
			menuOpen = true;
		}

		@Override
		public void onClosed() {
			menuOpen = false;
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("iTVHelper", "============>MenuActivity:onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		this.self=this;
		// Matches the fragment shown below from menuItems[1], so key events reach it before any
		// menu item has been clicked.
		this.selectedIndex=1;
		this.menuOpen = false;

		// attach to current activity;
		this.menu = new ResideMenu(this,menuItems);
		menu.setBackground();
		menu.attachTo(this);
		menu.setMenuListener(this.menuListener);		

		// listen to menu item click event;
		this.menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,long id) {
				// Updated on every click, including headers, whose null tag leaves the visible
				// fragment unchanged; key events then fall through to default handling.
				selectedIndex = index;

				// The scan entry opens the barcode CaptureActivity instead of a fragment, and the
				// menu is not closed.
				if (index == scanIndex) {
					Intent intent = new Intent();
					intent.setClass(self, CaptureActivity.class);
					self.startActivity(intent);
				} else {
					Fragment frag = (Fragment) menuItems[index].tag;
					if (frag != null) {
						// mode is changed before the fragment is shown and the menu closed.
						if (index == pictureIndex) {
							mode = 1;
						} else if (index == musicIndex) {
							mode = 2;
						} else if (index == videoIndex) {
							mode = 3;
						}

						showFragment(frag);
						menu.close();
					}
				}
			}
		});

		//1)Show the default fragment
		showFragment((Fragment) menuItems[1].tag);

		//2)Secondly start media server service
		String rootDir=this.getApplicationContext().getFilesDir().getAbsolutePath();
		AppUtils.setServerAddress(rootDir+"/cache");
		AppUtils.initHttpServer();
		Intent mediaServer=new Intent(this,com.lanvitia.mediaserver.MediaServerServiceImpl.class);
		this.getApplicationContext().bindService(mediaServer,
				this.mediaServerConnection,
				Context.BIND_AUTO_CREATE);
		
		//3)Set imei
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);	
		if(tm != null){			
			AppUtils.setMajorKey(tm.getDeviceId());
		}
		
		//4) Start UPnP Device Searching
		this.defaultDevice=AppUtils.getDevice();
		// The saved name and IP are read only when no device is current; they drive the matching
		// in upnpConnection and DeviceListener.
		if(this  .defaultDevice==null){
			DevicePrefs prefs=new DevicePrefs(this);
			this.defaultName=prefs.getDeviceName();
			this.defaultIp=prefs.getDeviceIp();
		}
		this.getApplicationContext().bindService(new Intent(this,HomeSharedUpnpService.class),
					this.upnpConnection,
					Context.BIND_AUTO_CREATE);

		//5)Check the network connection
		AppUtils.setImageRescanned(false);
		AppUtils.setMusicRescanned(false);
		AppUtils.setVideoRescanned(false);

		// Without Wi‑Fi the dialog offers the system Wi‑Fi settings, and the version check is not
		// scheduled at all during this onCreate.
		if (!AppUtils.isWifiConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.wifi_disabed);
			builder.setMessage(R.string.need_open_wifi);
			builder.setPositiveButton(R.string.action_ensure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(
									Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.action_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
			builder.show();
		}else{		
			//6)Check version information
			this.downloadStarted=false;
			// Handled by messageHandler after 500 ms; onDestroy removes it if it is still pending.
			this.messageHandler.sendEmptyMessageDelayed(
					18874386, 500L);
		}
		
		//7)init the remote controller
		ITVHelper application=(ITVHelper)this.getApplication();
		application.initSensorManager();	
		application.loadPreferences();
        // On a false return the application is shut down, but the rest of onCreate still runs.
        if(application.audioController.startController() == false) {
        	application.shutdown();
        }

        if(application.screenLock == true) {
        	application.acquireWakeLock();
        }

        if(application.sensorEnabled == true) {
        	application.enableSensors();
        }

        if(application.audioEnabled == true) {
        	application.audioController.startAudio(300L);  	
            }
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    @Override  
    public void onPause() {  
        super.onPause();  
        // Static flag, so it holds whether this activity was last paused or resumed for any code
        // reading ITVHelper.paused.
        ITVHelper.paused = true;
    }
 
    @Override  
    public void onResume() {  
        super.onResume();  
        ITVHelper.paused = false;
    }
  
    @Override 
    public void onStop() {
    	super.onStop();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending version-check message keeps it from running after the activity is
		// destroyed.
		this.messageHandler.removeMessages(18874386);
		//Shutdown media server
		this.getApplicationContext().unbindService(
				this.mediaServerConnection);
		this.mediaServerBinder=null;
		// The loader exists only if the version check ran, so it may still be null here.
		if(this.versionChecker!=null){
			this.versionChecker.stop();
			this.versionChecker=null;
		}
		RemoteController.getInstance().stopAudio();        
		RemoteController.getInstance().stopController();
		
        // Ends the whole process once the cleanup above has run.
        System.exit(0);
	
	}

	/**
	 * Shuts down the application-level controllers first, then finishes the activity.
	 */
	public void shutdown() {
		((ITVHelper) getApplication()).shutdown();
		finish();
	}

	public void goBack() {
		menu.open();
	}

	/**
	 * Toggles the menu according to menuOpen; does nothing if called before onCreate has created
	 * the menu.
	 */
	public final void updateMenuState(){
		if (menu != null) {
			if(!this.menuOpen){
				menu.open();
			}else{
				menu.close();
			}
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The menu sees every touch first; when it consumes the event, normal view dispatch is
		// skipped.
		return this.menu.onInterceptTouchEvent(ev)
				|| super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go to the selected entry's fragment only when the menu is closed and the scan
		// entry is not selected; header entries have null tags and fall through to the default.
		// The tag is cast to BaseMenuFragment.
		BaseMenuFragment frag =null;			
		if(this.selectedIndex<this.menuItems.length){
			frag=(BaseMenuFragment)(this.menuItems[this.selectedIndex].tag);
		}
		if(frag!=null&&!this.menuOpen&&this.selectedIndex!=this.scanIndex){
			return frag.onKeyEvent(event);
		}else{
			return super.dispatchKeyEvent(event);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Same routing rule as dispatchKeyEvent: the fragment gets the result only when the menu
    	// is closed and a fragment entry is selected.
    	BaseMenuFragment frag =null;			
		if(this.selectedIndex<this.menuItems.length){
			frag=(BaseMenuFragment)(this.menuItems[this.selectedIndex].tag);
		}
		if(frag!=null&&!this.menuOpen&&this.selectedIndex!=this.scanIndex){
			frag.onActivityResult(requestCode,resultCode,data);
		}else{
			super.onActivityResult(requestCode,resultCode,data);
		}
    }

	private void showFragment(Fragment frag) {
		// Selecting the fragment already in the container does nothing, so no redundant replace
		// transaction is committed.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == frag) {
			return;
		}
		// Views the menu was told to ignore are cleared before the new fragment replaces the old
		// one.
		this.menu.clearIgnoredViews();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).commit();
	}

	@Override
	public void onClick(View view) {

	}

	private ServiceConnection mediaServerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection is made.
			Log.d("iTVHelper", "====>mediaServerConnection:onServiceConnected");
			// The cast relies on the media server service returning its LocalBinder.
			mediaServerBinder = (com.lanvitia.mediaserver.MediaServerServiceImpl.LocalBinder) service;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Received when the service unexpectedly disconnects.
			mediaServerBinder = null;
		}
	};
	
	private ServiceConnection upnpConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection is made.
			Log.d("iTVHelper", "====>onServiceConnected");
			upnpService=(AndroidUpnpService)service;
			//Initialize all devices
			for (Device<?, ?, ?> device : upnpService.getRegistry().getDevices()) {
				if(MenuActivity.deviceType.equalsIgnoreCase(device.getType().getType())){
					// Matching runs only while AppUtils.getDevice() returns null, and requires
					// both saved IP and saved name to be non-null and equal, ignoring case, to the
					// device's host and friendly name.
					if(device !=null && AppUtils.getDevice()==null){
						String ip= DeviceWrapper.getHost(device);
						String name=DeviceWrapper.getFriendlyName(device);
						if( MenuActivity.this.defaultIp!=null 
								&& MenuActivity.this.defaultIp .equalsIgnoreCase(ip)
								&&MenuActivity.this.defaultName!=null
								&& MenuActivity.this.defaultName .equalsIgnoreCase(name)	){
							Log.d("iTVHelper","Find the default device,ip="+MenuActivity.this.defaultIp+",name="+MenuActivity.this.defaultName);
							DevicePrefs prefs=new DevicePrefs(MenuActivity.this);
							// On a match the device UDN is stored with the name and IP, the remote
							// controller is pointed at that IP, and the device becomes current in
							// this activity and in AppUtils.
							prefs.saveDeviceUuid(device.getIdentity().getUdn().getIdentifierString());
							prefs.saveDeviceName(MenuActivity.this.defaultName);
							prefs.saveDeviceIp(MenuActivity.this.defaultIp);
							RemoteController.getInstance().setRemoteAddress( MenuActivity.this.defaultIp);
							MenuActivity.this.defaultDevice=device;
							AppUtils.setDevice(device);
						}
					}
				}				
			}
			upnpService.getRegistry().addListener(
					MenuActivity.this.registryListener);			
			//Start searching for devices
			upnpService.getControlPoint().search();	
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Received when the service unexpectedly disconnects.
			upnpService = null;
		}
	};
	
	/**
	 * Called by the UPnP registry as devices appear; remote and local additions repeat the
	 * matching rule used for the initial scan in upnpConnection.
	 */
	protected class DeviceListener extends DefaultRegistryListener {

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			if (MenuActivity.deviceType.equalsIgnoreCase(device.getType().getType())){
				if(device !=null && AppUtils.getDevice()==null){
					String ip= DeviceWrapper.getHost(device);
					String name=DeviceWrapper.getFriendlyName(device);
					if( MenuActivity.this.defaultIp!=null 
						&& MenuActivity.this.defaultIp .equalsIgnoreCase(ip)
						&&MenuActivity.this.defaultName!=null
						&& MenuActivity.this.defaultName .equalsIgnoreCase(name)	){
						Log.d("iTVHelper","Find the default device,ip="+MenuActivity.this.defaultIp+",name="+MenuActivity.this.defaultName);
						DevicePrefs prefs=new DevicePrefs(MenuActivity.this);
						prefs.saveDeviceUuid(device.getIdentity().getUdn().getIdentifierString());
						prefs.saveDeviceName(MenuActivity.this.defaultName);
						prefs.saveDeviceIp(MenuActivity.this.defaultIp);
						RemoteController.getInstance().setRemoteAddress( MenuActivity.this.defaultIp);
						MenuActivity.this.defaultDevice=device;
						AppUtils.setDevice(device);
					}
				}
			}
		}
		
		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			if (MenuActivity.deviceType.equalsIgnoreCase(device.getType().getType())){
				if(device !=null && AppUtils.getDevice()==null){
					String ip= DeviceWrapper.getHost(device);
					String name=DeviceWrapper.getFriendlyName(device);
					if( MenuActivity.this.defaultIp!=null 
						&& MenuActivity.this.defaultIp .equalsIgnoreCase(ip)
						&&MenuActivity.this.defaultName!=null
						&& MenuActivity.this.defaultName .equalsIgnoreCase(name)	){
						Log.d("iTVHelper","Find the default device,ip="+MenuActivity.this.defaultIp+",name="+MenuActivity.this.defaultName);
						DevicePrefs prefs=new DevicePrefs(MenuActivity.this);
						prefs.saveDeviceUuid(device.getIdentity().getUdn().getIdentifierString());
						prefs.saveDeviceName(MenuActivity.this.defaultName);
						prefs.saveDeviceIp(MenuActivity.this.defaultIp);
						RemoteController.getInstance().setRemoteAddress( MenuActivity.this.defaultIp);
						MenuActivity.this.defaultDevice=device;
						AppUtils.setDevice(device);
					}
				}
			}				
		}
	}
	
	  /**
	   * Handles two message codes: 18874386 starts the version check, and 17825793 carries
	   * AppListLoader replies with status in arg1, request id in arg2 and response text in obj.
	   */
	  private Handler messageHandler = new Handler(){
	    	@Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
		            case 18874386: {
						// The loader is created and started once and reused on later triggers;
						// onDestroy stops it.
						if (self.versionChecker == null) {
							self.versionChecker = new AppListLoader();
							self.versionChecker.start();					
						}
						
						//Check the upgrade info
						Log.d("iTVHelper", "=======>start to check version,url="+AppUtils.upgradeCheckUrl);
						// Both loads go through the same loader and reply here under 17825793;
						// markInitialized runs between queuing them.
						self.versionChecker.load(messageHandler, AppUtils.upgradeCheckUrl, versionCheckRequest, 17825793);								
						AppUtils.markInitialized();
						
						self.versionChecker.load(messageHandler, AppUtils.getVisitorLogsUrl(), loginRequest, 17825793);
	            	    break;
		            }
		            case 17825793:{
	            	    switch(msg.arg1) {
	                    	case 36864: // load started
	                    		break;
	                    	case 36865: // load completed
	                    		// Only a completed upgrade reply is parsed; a completed login
	                    		// reply is just logged, and started or failed replies are ignored.
	                    		if(msg.arg2 == versionCheckRequest) {
	                    			boolean result=false;
	                    			String xml=(String)msg.obj;
	                    			if(xml!=null){
	                    				self.versionInfo=new UpdateInfo();
	                            		result=XmlParser.parseUpgradeInfo(xml,self.versionInfo);
	                            		if (result) {
	        								int currentVersion = 0;
	        								int newVersion = 0;
	        								boolean needUpdate = false;
	        								String packageName = self.getPackageName();
	        								// An update is considered only when the package name
	        								// in the response equals this app's package name.
	        								if (packageName != null&& packageName  .equals(self.versionInfo.getPackageName())){
	        									try {
	        										currentVersion = self.getPackageManager().getPackageInfo(packageName, 0).versionCode;				
	        										newVersion = Integer.parseInt(self.versionInfo.getVersionCode());
	        										Log.d("iTVHelper","current_version_code="+ currentVersion + ",new_version_code:"	+ newVersion);
	        										boolean enforce = false;
	        										// Example: installed code 5, offered 3 with enforce
	        										// "true" gives enforce true because the codes
	        										// differ, so the update is offered; without "true"
	        										// it is not, since 5 is not below 3. Installed 3,
	        										// offered 5 is offered either way. A non-numeric
	        										// code throws in parseInt, is caught, and no update
	        										// is offered.
	        										if ("true".equals(self.versionInfo.getEnforce())&& currentVersion != newVersion) {
	        											enforce = true;
	        										}
	        										needUpdate = enforce || currentVersion < newVersion;
	        									} catch (Exception e) {
	        										needUpdate = false;
	        									}
	        									if (needUpdate) {
	        										String downloadUrl = self.versionInfo.getDownloadUrl();
	        										// An empty download URL means no dialog is shown.
	        										if (downloadUrl.length() > 0) {
	        											final String name = self.versionInfo.getName();
	        											String versionName = self.versionInfo.getVersionName();
	        											String description = self.versionInfo.getDesc();
	        											final String link = self.versionInfo.getDownloadUrl();
	        											
	        											AlertDialog.Builder builder = new AlertDialog.Builder(self);
	        											builder.setIcon(android.R.drawable.ic_dialog_info);
	        											builder.setTitle(R.string.version_update);
	    												builder.setMessage(self.getString(R.string.name_string) + ":" + name+ "\n" + self.getString(R.string.version_string) + ":"+ versionName + "\n"+ self.getString(R.string.remark_string) + ":" + description);
	        											builder.setPositiveButton(R.string.action_ensure,new DialogInterface.OnClickListener() {
	        																@Override
	        																public void onClick(DialogInterface dialogInterface,int whichButton) {
	        																	// The guard means a second confirmation, from this
	        																	// dialog or a later one in the same activity, starts
	        																	// no second download.
	        																	if(!self.downloadStarted){
	        																		Intent intent=new Intent();
	        																		intent.putExtra("LINK", link);  
	        																		intent.setClass(self,  ActivityDownload.class);  
	        																		self.startActivity(intent);
	        																		self.downloadStarted=true;
	        																	}
	        																}
	        															});
	        											builder.setNegativeButton(self.getResources().getString(R.string.action_cancel),
	        													new DialogInterface.OnClickListener() {
	        														@Override
	        														public void onClick(DialogInterface dialogInterface,int whichButton) {
	        															
	        														}
	        													});
	        											builder.show();
	        										}
	        									}
	        								}
	            						}
	                    			}
	                    		}else if(msg.arg2 == loginRequest) {
	                    			Log.d("iTVHelper","=>Login sucess!");
	                    		}	                    		
	                    	break;
	                    	case 36866: // load failed
	                    		break;
	                    	default:
	                    		super.handleMessage(msg);
	                    		break;
	                    }
	                    break;
		            }
		            default:
		            	super.handleMessage(msg);
		            	break;
	
	        }
    	}
};
}
