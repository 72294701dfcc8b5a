/*
 * Settings screen with a four-row list: gravity sensor, vibration, wireless headset and version
 * check. The first three rows toggle flags held on the ITVHelper application object. Their state
 * is copied from the application into three boolean fields in onCreate, and both the adapter's
 * getView and onItemClick read and flip those fields, so the row icons and the application stay in
 * step. Tapping the version row posts a delayed message to the handler, which asks an
 * AppListLoader to fetch AppUtils.upgradeCheckUrl and post the reply back to the same handler.
 * That reply is parsed into an UpdateInfo and compared with the installed versionCode, which leads
 * either to an update dialog that opens ActivityDownload or to a "latest version" toast. The
 * loader is started in onCreate and stopped in onDestroy.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.UpdateInfo;
import com.lanvitia.xmlparse.XmlParser;

public class ActivitySettings extends Activity implements OnClickListener, OnItemClickListener{
    /**
     * Back control in the title bar; onClick finishes the activity when it is tapped.
     */
    private TextView backIcon = null;
	private ListView settingsList = null;
	private SettingsAdapter adapter = null;
	/**
	 * Background loader that fetches a URL and posts the result to a handler; started in onCreate,
	 * recreated on demand by the handler if null, stopped and cleared in onDestroy.
	 */
	private AppListLoader versionChecker = null;
    
    /**
     * Row positions in the list. getView and onItemClick both compare positions against these
     * values, so moving a row only means changing its index here.
     */
    private int itemGravity = 0;
    private int itemVibration = 1;
    private int itemHeadset = 2;
    private int itemCheckVersion = 3;
    /**
     * getCount returns this value, so adding a row needs both a new index below it and a higher
     * count.
     */
    private int itemCount = 4;
    
    /**
     * Defaults only; onCreate overwrites all three from the application before the adapter is
     * built, so the first getView draws the real state.
     */
    private boolean gravityOn = true;
    private boolean vibrationOn = true;
    private boolean headsetOn = false;

    private TextView currentVersion = null;
    /**
     * Last parsed update descriptor, replaced each time a download result with text arrives.
     */
    private UpdateInfo versionInfo = null;
    
    private ITVHelper app = null;
    
    /**
     * Created on the thread that constructs the activity, which is the main thread, so UI work in
     * handleMessage is allowed. It handles two message codes: 18874386 starts a check, and
     * 17825793 carries the loader's result, with arg1 giving the outcome.
     */
    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg) 
        {
            // Becomes true only when the version comparison below decides an update applies; it
            // stays false if anything in the try block throws.
            boolean needUpdate = false;
            
            switch(msg.what)
            {
                /* 升级信息下载结果 */
                case 17825793:
                {
                    // arg1 values: 36864 is ignored, 36865 carries the downloaded text in msg.obj,
                    // and 36866 shows the check-error toast.
                    switch(msg.arg1)
                    {
                        case 36864:
                        {
                        }
                        break;

                        case 36865:
                        {
                        	String xmlString = (String) msg.obj;
                            if(xmlString != null)
                            {
                            	versionInfo = new UpdateInfo();
                            	// If parsing returns false, or the descriptor's package name
                            	// differs from this app's, the branch ends silently with no dialog
                            	// and no toast.
                            	if(XmlParser.parseUpgradeInfo(xmlString, versionInfo) == true)
                            	{
                            		UpdateInfo info = versionInfo;
                            		String packageName = getPackageName();
                            		if(packageName != null && packageName.equals(info.getPackageName()) == true)
                            		{
                            			int currentVersionCode = -1;
                            			int newVersionCode = -1;
                            			try 
                            			{
                            				PackageManager packageMgr = getPackageManager();
                            				PackageInfo packageInfo = packageMgr.getPackageInfo(packageName, 0);
                            				currentVersionCode = packageInfo.versionCode;
                            				// The version code arrives as a string; a non-numeric
                            				// value throws NumberFormatException, which is
                            				// swallowed, so needUpdate stays false and the user
                            				// sees the latest-version toast.
                            				newVersionCode = Integer.parseInt(info.getVersionCode());
                    		                
                							Log.d("iTVHelper", "current_version_code=" + currentVersionCode + ",new_version_code:" + newVersionCode);
                    		                
                							// When enforce is "true", any mismatch counts, even a
                							// lower remote code: installed 12 with remote 10
                							// offers the update. Otherwise only a strictly greater
                							// code counts: 12 against 10 does nothing, 12 against
                							// 13 offers it.
                							if ("true".equals(info.getEnforce()))
                							{
                		                        if (currentVersionCode != newVersionCode)
                		                        {
                		                        	needUpdate = true;
                		                        }
                							} 
                							else 
                							{
                		                        if (currentVersionCode < newVersionCode) 
                		                        {
                		                        	needUpdate = true;
                		                        }
                							}
                						} 
                            			catch (Exception e) 
                            			{
                            			}
                            			
                            			// An empty download URL sends the flow to the
                            			// latest-version toast even when needUpdate is true.
                            			if (needUpdate && (info.getDownloadUrl().length() > 0))
                            			{
                            				// Declared final so the anonymous button listener
                            				// below can capture it.
                            				final String link = info.getDownloadUrl();
                            				String name = info.getName();
                            				String version = info.getVersionName();
                            				String remark = info.getDesc();
                            				
                            				AlertDialog.Builder dialog = new AlertDialog.Builder(ActivitySettings.this);
                            				dialog.setIcon(android.R.drawable.ic_dialog_info);
                            				dialog.setTitle(R.string.version_update);
                            				// The message has three lines, each a localized label,
                            				// a colon and a value: name, version name and
                            				// description.
                            				StringBuilder sb = new StringBuilder("");
                                            sb.append(getString(R.string.name_string));
                                            sb.append(":");
                                            sb.append(name);
                                            sb.append("\n");
                                            sb.append(getString(R.string.version_string));
                                            sb.append(":");
                                            sb.append(version);
                                            sb.append("\n");
                                            sb.append(getString(R.string.remark_string));
                                            sb.append(":");
                                            sb.append(remark);
                            				dialog.setMessage(sb.toString());
                            				dialog.setPositiveButton(R.string.action_ensure,
                            						new DialogInterface.OnClickListener() 
                            						{
                            							@Override
                            							public final void onClick(DialogInterface dialog, int which) 
                            							{
                            								// ActivityDownload receives the download URL under
                            								// the extra key "LINK".
                            								Intent intent = new Intent();
                    	        		                    intent.putExtra("LINK", link);
                    	        		                    intent.setClass(ActivitySettings.this, ActivityDownload.class);
                    	        		                    startActivity(intent);
                            							}
                            						});
                            				
                            				// The cancel listener does nothing itself; the dialog
                            				// dismisses on any button by default.
                            				dialog.setNegativeButton(getResources().getString(R.string.action_cancel),
                            						new android.content.DialogInterface.OnClickListener() 
                            						{
                            							@Override
                            							public final void onClick(DialogInterface dialog, int which) 
                            							{
                            							}
                            						});
                            				
                            				dialog.show();
                            			}
                            			else
                            			{
                            				// Also reached when the version comparison threw,
                            				// because needUpdate is still false.
                            				showToast(getString(R.string.settings_last_version));
                            			}
                            		}
                            	}
                            }
                        }
                        break;

                        case 36866:
                        {
                        	// 36866 is the loader's failure outcome; showToast is used so the call
                        	// would also work off the main thread.
                        	showToast(getString(R.string.settings_check_error));
                        }
                        break;

                        default:
                        {
                        	super.handleMessage(msg);
                        }
                    }
                }
                break;
                
                /* 开始检查版本 */
                case 18874386:
                {
                	// Recreates and starts the loader if it has been cleared, so load is never
                	// called on null.
                	if(versionChecker == null)
                	{
                		versionChecker = new AppListLoader();
                		versionChecker.start();
                	}
                	
                	Log.d("iTVHelper", "=======>start to check version,url=" + AppUtils.upgradeCheckUrl);
                	// The loader posts its result back to this same handler under code 17825793,
                	// which the branch above handles.
                	versionChecker.load(handler, AppUtils.upgradeCheckUrl, 0, 
                			17825793);
                }
                break;
                
                default:
                {
                    super.handleMessage(msg);
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView; Android throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*全屏显示*/
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.settings);
        
        backIcon = (TextView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);
        
        settingsList = (ListView) findViewById(R.id.FileList);
        settingsList.setOnItemClickListener(this);

		currentVersion = (TextView)findViewById(R.id.current_version);
		// Shows the installed versionName next to a localized label; if the lookup throws, the
		// label keeps the text from the layout.
		PackageManager packageMgr = this.getPackageManager();
		String packageName = this.getPackageName();
		try
		{
			PackageInfo packageInfo = packageMgr.getPackageInfo(packageName, 0);
			String current = getString(R.string.settings_current_version) + packageInfo.versionName;
			currentVersion.setText(current);
		} 
		catch (Exception e)
		{
		}
        
        // The cast requires the application class declared in the manifest to be ITVHelper.
        app = (ITVHelper)getApplication();
        gravityOn = app.sensorEnabled;
        vibrationOn = app.vibrate;
        headsetOn = app.audioEnabled;
    	
	    adapter = new SettingsAdapter(this);
	    settingsList.setAdapter(adapter);
	    
	    // Started up front so that a later check only needs a load call.
	    versionChecker = new AppListLoader();
	    versionChecker.start();
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Drops any pending delayed check so it cannot run after the loader is stopped and
        // cleared.
        handler.removeMessages(18874386);
        
        if(versionChecker != null)
        {
            versionChecker.stop();
            versionChecker = null;
        }
    }
    
    @Override
    public void onClick(View v) 
    {
    	if (v == backIcon)
        {
            finish();
        }
    }
    
    /** 按键监听处理 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The back key finishes the screen and reports the event as consumed; other keys get the
        // default handling and its result.
        boolean result = true;
        switch (keyCode) 
        {
            /** 返回键 */
            case KeyEvent.KEYCODE_BACK: 
            {
                finish();
            }
            break;
            
            default: 
            {
                result = super.onKeyDown(keyCode, event);
            }
            break;
        }
        
        return result;        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        if (parent == settingsList)
        {
        	// getView stores a ViewHolder in each row's tag; the tapped row's state icon is
        	// updated directly through it instead of rebuilding the list.
        	final SettingsAdapter.ViewHolder holder = (SettingsAdapter.ViewHolder)view.getTag();
        	if(holder != null)
        	{
        		if(position ==  itemGravity)
        		{
        			// Gravity row: flips the flag, switches the application's sensors on or off,
        			// and swaps the icon.
        			if(gravityOn)
        			{
        				gravityOn = false;
        				app.disableSensors();
        				holder.stateIcon.setImageResource(R.drawable.status_close_icon);
        			}
        			else
        			{
        				gravityOn = true;
        				app.enableSensors();
        				holder.stateIcon.setImageResource(R.drawable.status_open_icon);
        			}
        		}
        		else if(position == itemVibration)
        		{
        			if(vibrationOn)
        			{
        				vibrationOn = false;
        				holder.stateIcon.setImageResource(R.drawable.status_close_icon);
        			}
        			else 
        			{
        				vibrationOn = true;
        				holder.stateIcon.setImageResource(R.drawable.status_open_icon);
					}
        			
        			// After the flip, the new vibration value is pushed to the application; the
        			// headset row below does the same through setAudio.
        			app.setVibrate(vibrationOn);
        		}
        		else if(position == itemHeadset)
        		{
        			if(headsetOn)
        			{
        				headsetOn = false;
        				holder.stateIcon.setImageResource(R.drawable.status_close_icon);
        			}
        			else 
        			{
        				headsetOn = true;
        				holder.stateIcon.setImageResource(R.drawable.status_open_icon);
					}
        			
        			app.setAudio(headsetOn);
        		}
        		else if(position == itemCheckVersion)
        		{
                	// Removing before sending means taps less than 500 ms apart collapse into a
                	// single check.
                	handler.removeMessages(18874386);
                	handler.sendEmptyMessageDelayed(18874386, 500);
        		}
        	}
        }
    }
    
    /**
     * Posts through runOnUiThread so it can be called from any thread; on the main thread the
     * toast is shown at once.
     */
    protected final void showToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public final void run() 
            {
                Toast.makeText(ActivitySettings.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * A simple adapter for the few settings items in the list.
     */
    private final class SettingsAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;
        
        public SettingsAdapter(Context context) 
        {      
            inflater = LayoutInflater.from(context);      
        }
        
        public final int getCount() 
        {
            return itemCount;
        }

        public final Object getItem(int position) 
        {
            // There is no backing data, so both the item and its id are just the position.
            return position;
        }

        public final long getItemId(int position) 
        {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder = null;
            
            // Holder pattern: inflate once, cache the child views in the tag, and reuse them when
            // the list recycles the view.
            if (convertView == null) 
            {
                convertView = inflater.inflate(R.layout.settings_list_item, null);
                holder = new ViewHolder();
                
                holder.nameText = (TextView) convertView.findViewById(R.id.FileName);
                holder.icon = (ImageView) convertView.findViewById(R.id.FileIcon);
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.RightIcon);
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Each position sets its text, leading icon and on/off state icon from the current
            // boolean fields.
            if(holder != null)
            {
	            if(position == itemGravity)
	            {
	                holder.nameText.setText(R.string.settings_gravity_sensor);
	                holder.icon.setImageResource(R.drawable.sensor_icon);
	                if(gravityOn)
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_open_icon);
	                }
	                else 
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_close_icon);
					}
	            }
	            else if(position == itemVibration)
	            {
	                holder.nameText.setText(R.string.settings_vibration_feedback);
	                holder.icon.setImageResource(R.drawable.vibration_icon);
	                if(vibrationOn)
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_open_icon);
	                }
	                else 
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_close_icon);
					}
	            }
	            else if(position == itemHeadset)
	            {
	            	holder.nameText.setText(R.string.settings_wireless_headset);
	                holder.icon.setImageResource(R.drawable.wireless_headset_icon);
	                if(headsetOn)
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_open_icon);
	                }
	                else 
	                {
	                    holder.stateIcon.setImageResource(R.drawable.status_close_icon);
					}
	            }
	            else if(position == itemCheckVersion)
	            {
	            	holder.nameText.setText(R.string.settings_check_version);
	                holder.icon.setImageResource(R.drawable.upgrade_check);
	                // The version row has no on/off state, so its state icon is hidden.
	                holder.stateIcon.setVisibility(View.INVISIBLE);
	            }
            }
            
            return convertView;
        }
        
        /**
         * Cached child views of one row; onItemClick reads it back from the clicked view's tag.
         */
        public final class ViewHolder
        {
            TextView nameText;
            ImageView icon;
            ImageView stateIcon;
        }
    }
}
