/*
 * Shows the apps installed on a remote device and lets the user start, stop, clear the data of, or
 * uninstall one of them over a DeviceConnection. onCreateView picks the device (the one held by
 * AppUtils, else the one saved in DevicePrefs), starts the connection and schedules a list
 * request. Replies, timeouts, device commands and dialog choices all arrive as messages on the one
 * handler, which is the only code that refills or updates appList. The adapter draws rows from
 * appList and iconCache; an icon reply is drawn into its visible row and cached. AppProcessDialog
 * posts the chosen action back to the same handler, which sends it for the entry at selectedIndex
 * or asks for confirmation first.
 */
package com.lanvitia.itvhelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.BitmapDecoder;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.device.IconCache;
import com.lanvitia.upnp.DeviceWrapper;
import com.lanvitia.xmlparse.Entry;
import com.lanvitia.xmlparse.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;

public final class AppManagerFragment extends BaseMenuFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	protected ITVHelper app = null;
	protected boolean paused = false;
	private View rootView = null;
	private LinearLayout layout = null;
	private LinearLayout progressLayout = null;
	private TextView titleView = null;
	private TextView deviceNameView = null;
	private ListView fileList = null;
	private FileListAdapter adapter = null;
	private Device device = null;
	private String deviceId = null;
	private String deviceName = null;
	private AppProcessDialog processDialog = null;
	private DeviceConnection connection = null;
	private List<Entry> appList = null;
	/**
	 * Number of further 1-second retries of the list request while the connection is not yet up;
	 * reset to 5 at each new request cycle and set to 0 once a list arrives.
	 */
	private int retryCount = 5;
	private Button refreshButton = null;
    private IconCache iconCache = null;
    /**
     * Position in appList of the row last tapped, -1 until then; dialog actions and confirmations
     * read it, so each one checks it against appList's bounds again because the list may have been
     * refilled in between.
     */
    private int selectedIndex = -1;
    /**
     * True from the list request until the list arrives or the timeout fires; the timeout message
     * shows its toast only while this is true.
     */
    private boolean waitingForResponse = false;
    
    /**
     * Bound to the looper of the thread that constructs the fragment, so every case below runs
     * serially on that thread and shares the fields without locking.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// no app list arrived in time
			case 18874380: {
				if (waitingForResponse) {
					waitingForResponse = false;
					showToast(getString(R.string.send_data_timeout));
				}
				}break;
			// request the app list, retrying while not connected
			case 18874385: {
				// Before re-arming the 10-second timeout, any pending one is removed, so a
				// repeated request restarts the window instead of an older timeout firing early.
				// When not connected, the first attempt 1 s after start is followed by at most
				// five more at 1-second intervals, then attempts stop until a refresh or device
				// change resets retryCount.
				if (connection != null) {
					if (connection.isConnected()) {
						connection.sendToClient(81, null);
						handler.removeMessages(18874380);
						handler.sendEmptyMessageDelayed(18874380, 10000);
						waitingForResponse = true;
					} else {
						if (retryCount > 0) {
							handler.sendEmptyMessageDelayed(
									18874385, 1000);
							retryCount--;
						}
					}
				}
			}
				break;
			// ask for the running status of a package
			case 18874392: {
				// The package name comes from a clear-data reply or a device command; code 90 asks
				// the device for that package's running status.
				String pkgname = (String)msg.obj;
				if (connection.isConnected()) {
					if(pkgname != null){
						connection.sendToClient(90, pkgname);
					}
				}
			}
				break;
			// response to a request
			case 18874456: {
				// A reply is JSON with "action" and "error". For codes 84, 85 and 86 a nonzero
				// error only shows a toast and success is silent.
				String retStr = new String((byte[])msg.obj);
				try {
					if(retStr != null){
						JSONObject jsonObj = new JSONObject(retStr);
						int action = jsonObj.getInt("action");
						Log.d("iTVHelper", "handleResponseMsg:action =" + action);
						if(action == 84){
							int error = jsonObj.getInt("error");
							if(error != 0){
								showToast(getString(R.string.start_app_error));
							}
						}else if(action == 85){
							int error = jsonObj.getInt("error");
							if(error != 0){
								showToast(getString(R.string.stop_app_error));
							}
						}else if(action == 86){
							int error = jsonObj.getInt("error");
							if(error != 0){
								showToast(getString(R.string.uninstall_app_error));
							}
						}else if(action == 83){
							// After data is cleared, the status of the package is queried 1 s
							// later; removing a pending query first means only the newest one
							// runs.
							int error = jsonObj.getInt("error");
							if(error == 0){
								showToast(getString(R.string.clear_data_success));
								String pkgname = jsonObj.getString("package_name");
								if(pkgname != null){
									handler.removeMessages(18874392);
									Message mesg = new Message();
									mesg.what = 18874392;
									mesg.obj = pkgname;
									handler.sendMessageDelayed(mesg, 1000);
								}
							}else{
								showToast(getString(R.string.clear_data_error));
							}
						}else if(action == 90){
							// A status reply stores the value in the entry's "status" field and,
							// if the open dialog belongs to that entry, flips its start/stop
							// control; only the exact string "true" counts as running.
							int error = jsonObj.getInt("error");
							if(error == 0){
								String pkgname = jsonObj.getString("package_name");
								if(pkgname != null){
									Entry appEntry = findAppByPackage(pkgname);
									if(appEntry != null){
										String status = jsonObj.getString("status");
										if(status != null){
											appEntry.setValue("status", status);
											if((selectedIndex == appList.indexOf(appEntry)) && processDialog.isDialogShowing()){
		                							if(status.equals("true")){
		                								processDialog.setRunning(true);
		                							}else{
		                								processDialog.setRunning(false);
		                							}
		                                }
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
				}
			}
				break;
			// app list received
			case 18874453: {
				// Setting retryCount to 0 stops any further retry from being scheduled. The toast
				// appears only when a list was already shown, that is on a refresh.
				byte[] retData = (byte[]) msg.obj;
				retryCount = 0;
				String listXml = new String(retData);
				if(appList.size() > 0){
					showToast(getString(R.string.update_app_list));
				}
				appList.clear();
				XmlParser.parseInstallAppList(appList, listXml);
				// The adapter is set again after the refill so the ListView redraws from the new
				// appList contents.
				fileList.setAdapter(adapter);
				fileList.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				handler.removeMessages(18874380);
				waitingForResponse = false;
			}
				break;
			// action chosen in the process dialog
			case 18874481:{
				// Start and stop are sent at once for the selected entry's package; uninstall and
				// clear data first ask for confirmation. Nothing happens while disconnected.
				if(connection.isConnected()){
					if(msg.arg1 == 84 || msg.arg1 == 85){
						if((selectedIndex >= 0) && (selectedIndex < appList.size())){
							String pkg = appList.get(selectedIndex).getPackageName();
							if(pkg != null){
								connection.sendToClient(msg.arg1, pkg);
							}
						}
					}else if(msg.arg1 == 86){
						showUninstallDialog(activity);
					}else if(msg.arg1 == 83){
						showClearDataDialog(activity);
					}
				}
			}
				break;
			// icon data: "<package name>#<image bytes>"
			case 18874470: {
				// The payload is split at the first '#': the bytes before it are the package name,
				// the rest the image. For "a.b#" followed by 500 image bytes, end is 3, the name
				// is "a.b", start is 4 and imageBuf holds 500 bytes. end > 0 requires a nonempty
				// name; a message with nothing after '#' is dropped.
				byte[] retData = (byte[]) msg.obj;
				if (retData != null) {
					int start = 0;
					int end = -1;
					for(int i = 0; i < retData.length; i++){
						if(retData[i] == (byte)'#'){
							end = i;
							break;
						}
					}
					if(end > 0){
						byte[] pkgnameByte = new byte[end];
						AppUtils.copyBytes(retData, start, pkgnameByte, 0, pkgnameByte.length);
						String pkgname = new String(pkgnameByte);
						
						start = end + 1;
						end = retData.length - start;
						if(end <= 0){
							return;
						}
						byte[] imageBuf = new byte[end];
						AppUtils.copyBytes(retData, start, imageBuf, 0, imageBuf.length);
						Bitmap bitmap = BitmapDecoder.decodeBitmap(imageBuf);
						if(bitmap != null){
							int index = -1;
		            		for(int i = 0; i < appList.size(); i++){
		            			if(pkgname.equalsIgnoreCase(appList.get(i).getPackageName())){
		            				index = i; 
		            				break;
		            			}
		            		}
		            		if(fileList != null && index >= 0){
		            			// Only a row currently on screen is updated: its child index is
		            			// the list position minus the first visible position. Rows off
		            			// screen pick the icon up from the cache the next time getView
		            			// binds them.
		            			int location = index - fileList.getFirstVisiblePosition();
		                        if (location >= 0) {
		                            View childview = fileList.getChildAt(location);
		                            if (childview != null) {
		                            	FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) childview.getTag();
		                            	if(holder != null){
				            				holder.iconView.setImageBitmap(bitmap);
		                            	}
		                            }
		                        }
		                        
		                        // The bitmap is re-encoded as PNG and stored under
		                        // "package:<name>", the key that getView and onItemClick look up;
		                        // any failure while caching is ignored.
		                        try{
									ByteArrayOutputStream os = new ByteArrayOutputStream();
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
									ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
									
									iconCache.putIcon("package:"+pkgname, is);
								}catch(Exception e){
									
								}
		            		}
						}
					}
				}
			}
				break;
			// command sent by the device
			case 18874455: {
				// Code 88 requests the list again at once, with waitingForResponse cleared so no
				// timeout toast follows; code 91 schedules a status query for the named package 2
				// s later, replacing any pending one.
				String cmdStr = new String((byte[])msg.obj);
				if(cmdStr != null){
					try {
						JSONObject jsonObj = new JSONObject(cmdStr);
						int action = jsonObj.getInt("action");
						Log.d("iTVHelper", "handleCommandMsg:action =" + action);
						if(action == 88){
							if (connection.isConnected()) {
								connection.sendToClient(81, null);
								waitingForResponse = false;
							}
						}else if(action == 91){
							String pkgname = jsonObj.getString("package_name");
							if(pkgname != null){
								handler.removeMessages(18874392);
								Message mesg = new Message();
								mesg.what = 18874392;
								mesg.obj = pkgname;
								handler.sendMessageDelayed(mesg, 2000);
							}
						}
					} catch (Exception e) {
						Log.d("iTVHelper", "handleCommandMsg:error:" + e.getMessage());
					}
				}
				}
				break;
			default: {
				super.handleMessage(msg);
			}
			}
		}
	};

	
	public AppManagerFragment() {

	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Back on key-down closes through activity.shutdown and consumes the event; every other
		// key and every key-up return false.
		boolean result = false;
        int keyCode = event.getKeyCode();
       
        if(event.getAction() == KeyEvent.ACTION_DOWN){
        	switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:{
        		if (activity != null) {
        			activity.shutdown();
        			result = true;
				}
        	}
        		break;
        	}
        }
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (activity != null){
			app = (ITVHelper) activity.getApplication();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.app_manager, container, false);
		progressLayout = (LinearLayout)rootView.findViewById(R.id.myItemListProgressBar);
		layout = (LinearLayout)rootView.findViewById(R.id.myLayout);
		titleView = (TextView)rootView.findViewById(R.id.title);
		titleView.setOnClickListener(this);
		deviceNameView = (TextView)rootView.findViewById(R.id.DeviceNameString);
		deviceNameView.setOnClickListener(this);
		refreshButton = (Button)rootView.findViewById(R.id.BtnRefresh);
		refreshButton.setOnClickListener(this);
		
		selectedIndex = -1;
		
		// deviceId holds a host address used as the connection target; a null result leaves the
		// list request unscheduled and the label showing no connection.
		device = AppUtils.getDevice();
		if(device == null){
			DevicePrefs prefs = new DevicePrefs(activity);
			deviceName = prefs.getDeviceName();
			deviceId = prefs.getDeviceIp();
		}else{
			deviceId = DeviceWrapper.getHost(device);
			deviceName = DeviceWrapper.getFriendlyName(device);
		}
		
		if(deviceName != null){
			deviceNameView.setText(deviceName + " \u25BC");
		}else{
			deviceNameView.setText(R.string.no_connect);
		}
		// The connection is given this handler, so its traffic arrives as the messages handled
		// above. The list request runs 1 s later.
		connection = DeviceConnection.getInstance(activity, handler);
		if (deviceId != null) {
			connection.startConnection(deviceId);
			
			handler.sendEmptyMessageDelayed(18874385, 1000);
			retryCount = 5;
		}
		
		// Because the request above is delayed, appList, adapter and processDialog created here
		// exist before the handler first uses them.
		appList = new ArrayList<Entry>();
		fileList = (ListView) rootView.findViewById(R.id.FileList);
		fileList.setOnItemClickListener(this);
		adapter = new FileListAdapter(activity);
		processDialog = new AppProcessDialog(activity, handler);
		iconCache = new IconCache(AppUtils.getServerAddress());
		waitingForResponse = false;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Every message kind the handler handles is removed so nothing pending runs against a
		// destroyed view; then the connection is stopped and dropped.
		handler.removeMessages(18874385);
		handler.removeMessages(18874453);
		handler.removeMessages(18874470);
		handler.removeMessages(18874481);
		handler.removeMessages(18874456);
		handler.removeMessages(18874380);
		handler.removeMessages(18874455);
		handler.removeMessages(18874392);
		
		if (connection != null) {
			connection.stopConnection();
			connection = null;
		}
	}

	@Override
	public void onPause() {
		if (paused) {
			paused = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 16: a device was chosen in the device list
		if (resultCode == 16) {
			// With no previous device, the connection is started and the list requested with a
			// fresh retry budget; a different host is switched with requestConnect; the same host
			// is left as is. The name label is updated in every case.
			if (requestCode == 16) {
				device = AppUtils.getDevice();
				if (device != null) {
					String newDeviceId = DeviceWrapper.getHost(device);
					if (deviceId == null) {
						if (connection != null) {
							connection.startConnection(newDeviceId);
							
							handler.sendEmptyMessageDelayed(18874385, 1000);
		                    retryCount = 5;
						}
					} else if (!deviceId.equalsIgnoreCase(newDeviceId)) {
						if(connection != null){
							connection.requestConnect(newDeviceId);
						}
					}
					deviceId = newDeviceId;
					deviceName = DeviceWrapper.getFriendlyName(device);
					if(deviceName != null){
						deviceNameView.setText(deviceName+"\u25BC");
					}else{
						deviceNameView.setText(R.string.no_connect);
					}
				}else{
					deviceNameView.setText(R.string.no_connect);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == titleView) {
			if (activity != null) {
				activity.shutdown();
			}
		}else if(v == refreshButton){
			// Refresh shows the progress view and schedules the request after 0.5 s; removing the
			// pending request first collapses repeated taps into one.
			progressLayout.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.INVISIBLE);
			handler.removeMessages(18874385);
			handler.sendEmptyMessageDelayed(18874385, 500);
			retryCount = 5;
		}else if(v == deviceNameView){
			Intent intent = new Intent();
			intent.setClass(activity, DeviceListActivity.class);
			startForResult(intent);
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
    	// The dialog opens with the cached icon, or the default when none is cached, and shows
    	// stop when the entry's status is "true" in any letter case.
    	if (parent == fileList) {
    		if((position >= 0 ) && (position < appList.size())){
    			selectedIndex = position;
    			
    			String iconKey = "package:"+appList.get(position).getPackageName();
    			Bitmap bitmap = iconCache.getIcon(iconKey);
    			if("true".equalsIgnoreCase(appList.get(position).getStatus())){
    				processDialog.show(appList.get(position).getTitle(), bitmap, true);
    			}else{
    				processDialog.show(appList.get(position).getTitle(), bitmap, false);
    			}
    		}
        }
    }
	
    /**
     * Binds appList rows; getItem and getItemId both return the position, not the entry.
     */
    private final class FileListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
				
		public FileListAdapter(Context context){
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
            return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are reused through the ViewHolder tag, which the icon handler also reads to
		 * reach iconView. When no icon is cached, the default is shown and the package name is
		 * passed to queueCommand on each bind while connected.
		 */
		@Override
		public View getView(int position, View view, ViewGroup group) {
			ViewHolder holder = null;
			if (view == null) {
				view = this.inflater.inflate(R.layout.app_manager_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.FileName);
				holder.iconView = (ImageView) view.findViewById(R.id.FileIcon);
				holder.sizeView = (TextView) view.findViewById(R.id.FileSize);
				holder.arrowView = (ImageView) view.findViewById(R.id.ArrowIcon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder != null) {
				if(position < appList.size()){
                    Entry entry = appList.get(position);
                    holder.nameView.setText(entry.getTitle());
                    holder.sizeView.setText(getString(R.string.version_string)+":v"+entry.getVersion());
                    
                    String iconKey = "package:"+entry.getPackageName();
                    Bitmap icon = iconCache.getIcon(iconKey);
                    if(icon != null){
                    	holder.iconView.setImageBitmap(icon);
                    }else{
                    	holder.iconView.setImageResource(R.drawable.default_app);
                    	if(connection != null){
                    		if(connection.isConnected()){
                            	connection.queueCommand(entry.getPackageName());
                    		}
                    	}
                    }
				}
			}
			return view;
		}

		public final class ViewHolder {
			TextView nameView;
			ImageView iconView;
			TextView sizeView;
			ImageView arrowView;
        }
	}
    
    /**
     * The dialog uses the selected app's title; confirming sends code 83 for the entry at
     * selectedIndex at the time of the click, with bounds checked again. With no valid selection,
     * or a null name or title, no dialog appears.
     */
    public void showClearDataDialog(Context context){
    	String pkg = null;
    	String msg = null;
		if((selectedIndex >= 0) && (selectedIndex < appList.size())){
			pkg = appList.get(selectedIndex).getPackageName();
			msg = appList.get(selectedIndex).getTitle();
		}
		if((pkg != null) && (msg != null)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(msg);
			builder.setMessage(R.string.clear_app_data_message);
			builder.setPositiveButton(R.string.action_ensure, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(connection.isConnected()){
										if((selectedIndex >= 0) && (selectedIndex < appList.size())){
											String pkg = appList.get(selectedIndex).getPackageName();
											connection.sendToClient(83, pkg);
										}
									}
								}
							});
			builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			builder.show();
		}
    }
    
	/**
	 * Same flow as the clear-data confirmation, but confirming sends code 86.
	 */
	public void showUninstallDialog(Context context){
    	String pkg = null;
    	String msg = null;
		if((selectedIndex >= 0) && (selectedIndex < appList.size())){
			pkg = appList.get(selectedIndex).getPackageName();
			msg = appList.get(selectedIndex).getTitle();
		}
		if((pkg != null) && (msg != null)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(msg);
			builder.setMessage(R.string.uninstall_app_message);
			builder.setPositiveButton(R.string.action_ensure, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(connection.isConnected()){
										if((selectedIndex >= 0) && (selectedIndex < appList.size())){
											String pkg = appList.get(selectedIndex).getPackageName();
											connection.sendToClient(86, pkg);
										}
									}
								}
							});
			builder.setNegativeButton(context.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			builder.show();
		}
    }
	
	/**
	 * Posting to the UI thread lets this be called from any thread.
	 */
	protected void showToast(final String msg) {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Returns the first entry whose package name matches ignoring case, or null when none does or
	 * pkgname is null.
	 */
	private Entry findAppByPackage(String pkgname){
		Entry entry = null;
		if(pkgname != null){
			for(int i = 0; i < appList.size(); i++){
				if(pkgname.equalsIgnoreCase(appList.get(i).getPackageName())){
					entry = appList.get(i); 
					break;
				}
			}
		}
		return entry;
	}
}
