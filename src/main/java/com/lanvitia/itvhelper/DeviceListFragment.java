/*
 * Lists the UPnP MediaRenderer devices known to a Cling service and lets the user pick one as the
 * shared target. onResume binds HomeSharedUpnpService. On connect, registry devices of that type
 * are added, the DeviceRegistryListener is registered and a search starts. The listener then adds
 * and removes devices through runOnUiThread, and onPause removes it and unbinds. Picking a row
 * saves the device's uuid, name and host to DevicePrefs, points RemoteController at the host,
 * stores the device in AppUtils, recolors the row and goes back. The devices list, currentDevice
 * and selectedIndex are shared by the adapter, the listener and the click and resume handlers.
 */
package com.lanvitia.itvhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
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

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.ArrayList;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public final class DeviceListFragment extends BaseMenuFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener{

    /** 应用程序基类 */
    protected ITVHelper itvHelper = null;
    /** 标识界面是否启动完毕 */
    protected boolean started = false;

    /** 内容视图 */
    private View rootView = null;

    /** 设备列表 */
    private ListView deviceListView = null;

    /** 设备列表适配器 */
    private DeviceAdapter deviceAdapter = null;

    /** UPnP服务 */
    private AndroidUpnpService upnpService = null;

    /** 设备列表改变监听器 */
    private DeviceRegistryListener registryListener = new DeviceRegistryListener();

    /** 刷新按钮 */
    private Button refreshButton = null;

    /** 标题 */
    private TextView titleView = null;

    /** 返回按钮 */
    private TextView backButton = null;

    /** 扫描设备状态 */
    private LinearLayout progressLayout = null;

    /** 当前设备 */
    private Device currentDevice = null;

    /** 列表当前选项 */
    private int selectedIndex = -1;

    /** 设备列表 */
    private ArrayList<Device> devices = null;

    /** 设备类型渲染器 */
    private static String rendererDeviceType = "MediaRenderer";
    /** 设备类型服务器 */
    private static String mediaServerDeviceType = "MediaServer";

    /** 远端服务连接器 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes onPause and the refresh button skip the registry while
            // no service is bound.
            DeviceListFragment.this.upnpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder binder) {
            Log.d("iTVHelper", "====>onServiceConnected");
            DeviceListFragment.this.upnpService = (AndroidUpnpService) binder;

            // A fresh connection starts from an empty list. The adds below are posted to the UI
            // thread, so rows appear only after this callback returns.
            devices.clear();
            for (final Device device : DeviceListFragment.this.upnpService
                    .getRegistry().getDevices()) {
                // Only devices whose type is MediaRenderer, in any letter case, are listed; all
                // other types are skipped.
                if (!rendererDeviceType.equalsIgnoreCase(device.getType()
                        .getType())) {
                    continue;
                }

                DeviceListFragment.this.registryListener.addDevice(device);
            }

            // The listener is registered after the snapshot, so devices found later arrive through
            // its callbacks. A device seen both ways is replaced in place, through indexOf in
            // addDevice.
            DeviceListFragment.this.upnpService.getRegistry().addListener(
                    DeviceListFragment.this.registryListener);

            // Refresh device list
            DeviceListFragment.this.upnpService.getControlPoint().search();
        }
    };


    /**
     * 遥控器按键事件响应处理函数
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only key-down is acted on; key-up and other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    if (activity != null) {
                        activity.goBack();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activity != null) {
            this.itvHelper = ((ITVHelper) this.activity.getApplication());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        /* 绑定内容视图 */
        rootView = inflater.inflate(R.layout.device_list,
                container, false);

        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setOnClickListener(this);

        backButton = (TextView) rootView.findViewById(R.id.back_icon);
        backButton.setOnClickListener(this);

        // Shown while scanning; addDevice hides it when the first device arrives.
        progressLayout = (LinearLayout) rootView
                .findViewById(R.id.myItemListProgressBar);

        deviceListView = (ListView) rootView.findViewById(R.id.DeviceList);
        // devices must exist before bindService in onResume, because onServiceConnected clears and
        // fills it.
        devices = new ArrayList<Device>();
        deviceListView.setOnItemClickListener(this);

        // The adapter is not attached here; addDevice and removeDevice attach it, so the list
        // stays empty until a device arrives.
        deviceAdapter = new DeviceAdapter(this.activity);
        // The refresh button rescans only while the service is connected.
        refreshButton = (Button) rootView.findViewById(R.id.BtnDeviceRefresh);
        refreshButton.setOnClickListener(this);
        
        
        // currentDevice starts as the shared selection. selectedIndex stays -1 until getView
        // renders that device or a row is clicked.
        currentDevice = AppUtils.getDevice();
        selectedIndex = -1;
        
		
		return this.rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The listener is removed only when the service connected. unbindService runs every time,
		// pairing the bind in onResume.
		if (this.upnpService != null)
		{
			this.upnpService.getRegistry().removeListener(
					this.registryListener);
		}
		this.activity.getApplicationContext().unbindService(this.serviceConnection);
	}

	@Override
	public void onStop()
	{
		if(this.started)
		{
			this.started = false;
		}

		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Binds through the application context; onPause unbinds this same connection.
		this.activity.getApplicationContext().bindService(new Intent(this.activity, HomeSharedUpnpService.class),
				this.serviceConnection, Context.BIND_AUTO_CREATE);

		// A device chosen elsewhere while this screen was away is highlighted here. For example,
		// with selectedIndex 2 and the new device at index 0, row 2 is reset and row 0 turns
		// selected. If the device is not in the list, indexOf gives -1, highlightItem skips it,
		// and selectedIndex becomes -1.
		Device device = AppUtils.getDevice();
		if ((device != null) && (device != currentDevice))
		{
			// With an empty list only currentDevice is updated, and getView highlights the device
			// once its row is drawn.
			if ((this.deviceListView != null) && (this.deviceAdapter != null) && (this.devices.size() > 0))
			{
				int index = this.devices.indexOf(device);
				highlightItem(this.selectedIndex,index,null);
				this.selectedIndex = index;
			}
			currentDevice = device;
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == this.refreshButton)
		{
			if (this.upnpService != null)
			{
				// Refresh hides the list behind the progress layout, clears both the registry's
				// remote devices and the local list, and searches again. addDevice shows the list
				// once the first device reaches an empty list.
				this.progressLayout.setVisibility(View.VISIBLE);
				this.deviceListView.setVisibility(View.INVISIBLE);
				
				this.upnpService.getRegistry().removeAllRemoteDevices();
				this.devices.clear();
				this.deviceAdapter.notifyDataSetChanged();
				this.upnpService.getControlPoint().search();
			}
		}
		else
		{
			// A click on any view other than the title or the back icon is ignored; those two go
			// back.
			if ((view != this.titleView) && (view != this.backButton))
			{
				return;
			}
			if (this.activity != null)
			{
				this.activity.goBack();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		// Clicks from another list, and positions outside the devices list, are ignored.
		if ((parent != this.deviceListView) || (position < 0) || (position >= this.devices.size()))
		{
			return;
		}
		
		Device device = this.devices.get(position);
		if (device != null)
		{
			Intent intent = new Intent();
			// The uuid is the identifier string of the device's UDN; the name and host come from
			// DeviceWrapper.
			String uuid = device.getIdentity().getUdn().getIdentifierString();
			String name = DeviceWrapper.getFriendlyName(device);
			String ip = DeviceWrapper.getHost(device);
			
			DevicePrefs prefs = new DevicePrefs(this.activity);
			prefs.saveDeviceUuid(uuid);
			prefs.saveDeviceName(name);
			prefs.saveDeviceIp(ip);
			// The prefs store the host even when it is null, but the remote controller is pointed
			// only at a known host.
			if (ip != null)
			{
				RemoteController.getInstance().setRemoteAddress(ip);
			}
			
			AppUtils.setDevice(device);
			// Only a change of row needs recoloring. The clicked view is passed in, so
			// highlightItem need not look it up.
			if (position != this.selectedIndex)
			{
				highlightItem(this.selectedIndex,position,view);
			}
			currentDevice = device;
			this.selectedIndex = position;
		}
		// The screen goes back after any valid click, even when the list entry is null.
		if (this.activity != null)
		{
			this.activity.goBack();
		}
	}

	/**
	 * getChildAt indexes only the visible children, so each adapter position is first shifted by
	 * the first visible position. For example, with position 3 at the top, oldIndex 5 maps to
	 * child 2. Rows above the top give a negative index and rows below give a null child, and both
	 * are skipped. getView colors such rows again when they scroll into view.
	 */
	private void highlightItem(int oldIndex, int newIndex, View view)
	{
		int i = oldIndex - this.deviceListView.getFirstVisiblePosition();
		DeviceAdapter.DeviceViewHolder holder;
		if (i >= 0)
		{
			View oldView = this.deviceListView.getChildAt(i);
			if (oldView != null)
			{
				holder = (DeviceAdapter.DeviceViewHolder)oldView.getTag();
				if (holder != null)
				{
					holder.nameView.setTextColor(getResources().getColor(R.color.list_item_text));
					holder.sizeView.setTextColor(getResources().getColor(R.color.list_item_file_size));
				}
			}
		}

		// With no view given, the new row is found among the visible children in the same way.
		if (view == null)
		{
			i = newIndex - this.deviceListView.getFirstVisiblePosition();
			if (i >= 0)
			{
				view = this.deviceListView.getChildAt(i);
			}
		}

		if (view != null)
		{
			holder = (DeviceAdapter.DeviceViewHolder)view.getTag();
			if (holder != null)
			{
				holder.nameView.setTextColor(getResources().getColor(R.color.text_selected));
				holder.sizeView.setTextColor(getResources().getColor(R.color.text_selected));
			}
		}
	}

	/**
	 * Filters Cling registry events to MediaRenderer devices and mirrors them into the devices
	 * list. Each change is posted to the UI thread before it touches the list or the view.
	 */
	protected final class DeviceRegistryListener extends DefaultRegistryListener
	{
		public final void addDevice(final Device device)
		{
			DeviceListFragment.this.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (DeviceListFragment.this.devices != null)
					{
						// A first device reaching an empty list swaps the progress layout for the
						// list. This happens even if the device is then dropped for lacking a
						// host.
						if (DeviceListFragment.this.devices.size() == 0)
						{
							DeviceListFragment.this.progressLayout.setVisibility(View.INVISIBLE);
							DeviceListFragment.this.deviceListView.setVisibility(View.VISIBLE);
						}
						
						// 如果没有IP地址，过滤掉这个设备
						String ip = DeviceWrapper.getHost(device);
						if (ip == null)
						{
							return;
						}

						// indexOf relies on Device.equals: a device already listed is replaced at
						// its index, and a new one is appended.
						int j = DeviceListFragment.this.devices.indexOf(device);
						if (j >= 0)
						{
							DeviceListFragment.this.devices.set(j,device);
						}
						else
						{
							DeviceListFragment.this.devices.add(device);
						}
						// The adapter is attached again rather than notified, so every visible row
						// is rebuilt, and getView redoes the highlight and selectedIndex.
						DeviceListFragment.this.deviceListView.setAdapter(DeviceListFragment.this.deviceAdapter);
					}
				}
			});
		}
		
		private void removeDevice(final Device device)
		{
			DeviceListFragment.this.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (DeviceListFragment.this.devices != null)
					{
						// Removing a device that is not listed leaves the list unchanged.
						DeviceListFragment.this.devices.remove(device);
						DeviceListFragment.this.deviceListView.setAdapter(DeviceListFragment.this.deviceAdapter);
					}
				}
			});
		}
		
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
		{
			Log.d("iTVHelper", "====>remoteDeviceDiscoveryStarted,device type=" + device.getType().getType());
			// A renderer is listed as soon as its discovery starts; remoteDeviceAdded later
			// replaces that entry in place.
			if (rendererDeviceType.equalsIgnoreCase(device.getType().getType()))
			{
				addDevice(device);
			}
		}
		
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
		{
			// A failed discovery removes the device whatever its type; a device that was never
			// listed is unaffected.
			removeDevice(device);
		}
		
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device)
		{
			Log.d("iTVHelper", "====>remoteDeviceAdded,device type=" + device.getType().getType());
			if (rendererDeviceType.equalsIgnoreCase(device.getType().getType()))
			{
				addDevice(device);
			}
		}
		
		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
		{
			if (rendererDeviceType.equalsIgnoreCase(device.getType().getType()))
			{
				Log.d("iTVHelper", "====>remoteDeviceRemoved,device type=" + device.getType().getType());
				removeDevice(device);
			}
		}
		
		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device)
		{
			Log.d("iTVHelper", "====>localDeviceAdded,device type=" + device.getType().getType());
			if (rendererDeviceType.equalsIgnoreCase(device.getType().getType()))
			{
				addDevice(device);
			}
		}
		
		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device)
		{
			if (rendererDeviceType.equalsIgnoreCase(device.getType().getType()))
			{
				Log.d("iTVHelper", "====>localDeviceRemoved,device type=" + device.getType().getType());
				removeDevice(device);
			}
		}
	}
	
	private final class DeviceAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public DeviceAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			// The count reads the devices list directly, so that list must exist before the
			// adapter is attached; onCreateView creates it.
			return DeviceListFragment.this.devices.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return Integer.valueOf(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			DeviceViewHolder holder;
			if (view == null)
			{
				view = this.inflater.inflate(R.layout.file_list_item,null);
				holder = new DeviceViewHolder();
				holder.nameView = ((TextView) view.findViewById(R.id.FileName));
				holder.iconView = ((ImageView) view.findViewById(R.id.FileIcon));
				holder.sizeView = ((TextView) view.findViewById(R.id.FileSize));
				view.setTag(holder);
			}
			else
			{
				holder = (DeviceViewHolder) view.getTag();
			}
			
			if (holder != null)
			{
				holder.nameView.setText(DeviceWrapper.getFriendlyName(DeviceListFragment.this.devices.get(position)));
				holder.iconView.setImageResource(R.drawable.device_list_icon);
				// The second line shows the device's host in square brackets.
				holder.sizeView.setText("["
						+ DeviceWrapper.getHost(DeviceListFragment.this.devices.get(position)) + "]");
				// Rendering the current device also records its position in selectedIndex, so the
				// index follows currentDevice after the rows are rebuilt.
				if ((DeviceListFragment.this.currentDevice != null)
						&& (DeviceListFragment.this.currentDevice.equals(DeviceListFragment.this.devices.get(position))))
				{
					holder.nameView.setTextColor(DeviceListFragment.this.getResources().getColor(R.color.text_selected));
					holder.sizeView.setTextColor(DeviceListFragment.this.getResources().getColor(R.color.text_selected));
					DeviceListFragment.this.selectedIndex = position;
				}
				else
				{
					holder.nameView.setTextColor(DeviceListFragment.this.getResources().getColor(R.color.list_item_text));
					holder.sizeView.setTextColor(DeviceListFragment.this.getResources().getColor(R.color.list_item_file_size));
				}
			}
			return view;
		}
		
		/**
		 * Caches one device row's views; sizeView holds the host text.
		 */
		public final class DeviceViewHolder
		{
			TextView nameView;
			ImageView iconView;
			TextView sizeView;
		}
	}
}
