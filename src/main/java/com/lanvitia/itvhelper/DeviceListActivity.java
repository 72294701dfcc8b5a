/*
 * Lists UPnP devices of type MediaRenderer found by HomeSharedUpnpService and stores the one the
 * user picks. onCreate binds the service; onServiceConnected then copies matching devices already
 * in the registry, registers DeviceRegistryListener and starts a search. Listener callbacks pass
 * through addDevice and removeDevice, which apply their changes to the devices list on the UI
 * thread, where DeviceAdapter reads it. Picking a row saves the uuid, name and host to
 * DevicePrefs, points RemoteController at the host, records the device in AppUtils and returns
 * result code 16 with DEVICE_UUID.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.ArrayList;
import java.util.Collection;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class DeviceListActivity extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView deviceListView = null;
	private DeviceAdapter adapter = null;
	
	/**
	 * Backing list for DeviceAdapter. addDevice lists only devices that have a host.
	 */
	private ArrayList<Device> devices = null;
	private org.teleal.cling.android.AndroidUpnpService upnpService = null;
	private DeviceRegistryListener registryListener = null;
	/**
	 * Compared case-insensitively with the type part of a device's type, so "mediarenderer" also
	 * matches.
	 */
	private static String mediaRendererType = "MediaRenderer";
	private Button refreshButton = null;
	private TextView titleView = null;
	private TextView backIcon = null;
	private LinearLayout progressBar = null;
	
	/**
	 * Device recorded by AppUtils from an earlier pick; its row is drawn in text_selected.
	 */
	private Device selectedDevice = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.device_list);
        
        registryListener = new DeviceRegistryListener();
        
        getIntent();
        
        titleView = (TextView)findViewById(R.id.title);
        titleView.setOnClickListener(this);
        backIcon = (TextView)findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);
        progressBar = (LinearLayout)findViewById(R.id.myItemListProgressBar);
        
		deviceListView = (ListView)findViewById(R.id.DeviceList);
		devices = new ArrayList<Device>();
		deviceListView.setOnItemClickListener(this);
		adapter = new DeviceAdapter(this);
        
        refreshButton = (Button)findViewById(R.id.BtnDeviceRefresh);
        refreshButton.setOnClickListener(this);
        
        selectedDevice = AppUtils.getDevice();
        
        // The service is bound through the application context, so onDestroy unbinds through the
        // same context. BIND_AUTO_CREATE starts the service if it is not running.
        DeviceListActivity.this.getApplicationContext().bindService(
        		new Intent(DeviceListActivity.this, HomeSharedUpnpService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		//unbind upnp service
		if (upnpService != null)
		{
			// The listener is removed before unbinding so registry callbacks stop reaching this
			// screen.
			upnpService.getRegistry().removeListener(registryListener);
		}
		DeviceListActivity.this.getApplicationContext().unbindService(serviceConnection);
	}

	@Override
	public void onClick(View v)
	{
		// Empties both the registry's remote devices and the local list, hides the list behind the
		// progress bar and searches again. addDevice shows the list again when the first device
		// arrives.
		if (v == refreshButton)
		{
			if (upnpService != null)
			{
				progressBar.setVisibility(LinearLayout.VISIBLE);
				deviceListView.setVisibility(ListView.INVISIBLE);
				
				upnpService.getRegistry().removeAllRemoteDevices();
				devices.clear();
				adapter.notifyDataSetChanged();
				//will start the discovery in UPnP service
				upnpService.getControlPoint().search();
			}
		}
		else if (v == titleView || v == backIcon)
		{
			this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (parent == deviceListView)
		{
			// An out-of-range position does nothing. A null device finishes the screen without
			// setting a result.
			if (position >= 0 && position < devices.size())
			{
				Device device = devices.get(position);
				if (device != null)
				{
					Intent intent = new Intent();
					String uuid = device.getIdentity().getUdn().getIdentifierString();
					String name = DeviceWrapper.getFriendlyName(device);
					String ip = DeviceWrapper.getHost(device);
					
					//save to preference
					DevicePrefs devicePrefs = new DevicePrefs(this);
			    	devicePrefs.saveDeviceUuid(uuid);
			    	devicePrefs.saveDeviceName(name);
			    	devicePrefs.saveDeviceIp(ip);
					// A device without a host leaves RemoteController's address unchanged,
					// although its null ip is still saved.
					if (ip != null)
					{
						RemoteController.getInstance().setRemoteAddress(ip);
					}
					AppUtils.setDevice(device);
					
					intent.putExtra("DEVICE_UUID", uuid);
			        setResult(16, intent);
				}
				this.finish();
			}
		}
	}
	
	/**
	 * Each row shows the friendly name and the host in brackets. Colours are set in both branches
	 * because a reused row may carry the selected colour.
	 */
	private final class DeviceAdapter extends BaseAdapter 
	{
		private LayoutInflater			inflater;
		
		public DeviceAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public final int getCount() {
			return devices.size();
		}
	
		@Override
		public final Object getItem(int arg0) {
			return arg0;
		}
		
		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.file_list_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.FileName);
				holder.iconView = (ImageView) convertView.findViewById(R.id.FileIcon);
				holder.sizeView = (TextView) convertView.findViewById(R.id.FileSize);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if (holder != null)
			{
				holder.nameView.setText(DeviceWrapper.getFriendlyName(devices.get(position)));
				holder.iconView.setImageResource(R.drawable.device_list_icon);
				holder.sizeView.setText("[" + DeviceWrapper.getHost(devices.get(position)) + "]");
				// Only the device that equals the one from AppUtils is highlighted.
				if (selectedDevice != null && selectedDevice.equals(devices.get(position)))
				{
					holder.nameView.setTextColor(getResources().getColor(R.color.text_selected));
					holder.sizeView.setTextColor(getResources().getColor(R.color.text_selected));
				}
				else
				{
					holder.nameView.setTextColor(getResources().getColor(R.color.list_item_text));
					holder.sizeView.setTextColor(getResources().getColor(R.color.list_item_file_size));
				}
			}
			
			return convertView;
		}
		
		public final class ViewHolder 
		{
			TextView nameView;
			ImageView iconView;
			TextView sizeView;
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection()
    {        
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Log.d("iTVHelper", "====>onServiceConnected");
            // Devices already in the registry are copied before the listener is added. A device
            // reported both ways stays listed once, because addDevice replaces an equal entry.
            upnpService = (AndroidUpnpService) service;
         
            devices.clear();
            Collection<Device> registeredDevices = upnpService.getRegistry().getDevices();
            Device[] deviceList = registeredDevices.toArray(new Device[0]);
            for (Device device : deviceList)
            {
	            String type = device.getType().getType();
	        	if (mediaRendererType.equalsIgnoreCase(type))
	        	{
	        		registryListener.addDevice(device);
	        	}
            }
            
            upnpService.getRegistry().addListener(registryListener);
            //will start the discovery in UPnP service
            upnpService.getControlPoint().search();
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            // onClick and onDestroy check for null and skip registry calls after this.
            upnpService = null;
        }
    };
    
    /**
     * Every callback filters by mediaRendererType except remoteDeviceDiscoveryFailed, which
     * removes the device whatever its type. Removing a device that is not listed leaves the list
     * unchanged.
     */
    protected class DeviceRegistryListener extends DefaultRegistryListener
	{

		@Override  
        public void remoteDeviceDiscoveryStarted(Registry registry,  
                RemoteDevice device)
		{
			Log.d("iTVHelper", "====>remoteDeviceDiscoveryStarted,device type=" + 
					(device.getType().getType()));
			String type = device.getType().getType();
        	if (mediaRendererType.equalsIgnoreCase(type))
        	{
        		// Lists the device as soon as discovery starts; a later remoteDeviceAdded for an
        		// equal device replaces it in place.
        		addDevice(device);
        	}
        }
		
		@Override  
        public void remoteDeviceDiscoveryFailed(Registry registry,  
                RemoteDevice device, Exception ex)
		{
			removeDevice(device);
        }
		
		@Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device)
		{
			Log.d("iTVHelper", "====>remoteDeviceAdded,device type=" + 
					(device.getType().getType()));
			String type = device.getType().getType();
        	if (mediaRendererType.equalsIgnoreCase(type))
        	{
        		addDevice(device);
        	}
        }
		
		@Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
		{
        	String type = device.getType().getType();
        	if (mediaRendererType.equalsIgnoreCase(type))
        	{
        		Log.d("iTVHelper", "====>remoteDeviceRemoved,device type=" + 
        				(device.getType().getType()));
        		removeDevice(device);
        	}
        }
		
		@Override
        public void localDeviceAdded(Registry registry, LocalDevice device)
		{
			Log.d("iTVHelper", "====>localDeviceAdded,device type=" + 
					(device.getType().getType()));
			String type = device.getType().getType();
        	if (mediaRendererType.equalsIgnoreCase(type))
        	{
        		addDevice(device);
        	}
        }
		
		@Override
        public void localDeviceRemoved(Registry registry, LocalDevice device)
		{
			String type = device.getType().getType();
        	if (mediaRendererType.equalsIgnoreCase(type))
        	{
        		Log.d("iTVHelper", "====>localDeviceRemoved,device type=" + 
        				(device.getType().getType()));
        		removeDevice(device);
        	}
        }
		
		/**
		 * Applies the change on the UI thread. A device with no host is not listed. An equal
		 * device already present is replaced at its index, keeping its row, and setAdapter is
		 * called again to redraw the whole list.
		 */
		public void addDevice(final Device device)
		{
			DeviceListActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// devices is set in onCreate, before the service can deliver any device.
					if (devices != null)
					{
						//when the first device is found, 
						//hide the progress bar and show the list
						if (devices.size() == 0)
						{
							progressBar.setVisibility(LinearLayout.INVISIBLE);
							deviceListView.setVisibility(ListView.VISIBLE);
						}
						String strIp = DeviceWrapper.getHost(device);  
						if (strIp != null)
						{
							int index = devices.indexOf(device);
							if (index >= 0)
							{
								devices.set(index, device);
							}
							else
							{
								devices.add(device);	
							}
							deviceListView.setAdapter(adapter);
						}
					}
				}
			});
		}
		
		/**
		 * Also runs on the UI thread so the list and the adapter change together.
		 */
		private void removeDevice(final Device device) 
		{
			DeviceListActivity.this.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (devices != null) 
					{
						devices.remove(device);
						deviceListView.setAdapter(adapter);
					}
				}
			});
		}
	}
}
