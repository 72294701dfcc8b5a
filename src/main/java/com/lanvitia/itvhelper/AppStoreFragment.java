/*
 * Shows the app store menu: a title, a tappable device label, a wizard image and a fixed three-row
 * list of app categories. onCreateView builds these views, and onClick tells them apart by
 * reference. The title and the back key call the host activity's goBack. The device label opens
 * DeviceListActivity for a result, and onActivityResult then re-reads the shared device from
 * AppUtils to relabel it. The image opens AppDetailActivity with appLink, and a list row opens
 * AppListActivity with its position as the category. onClick and onActivityResult use fields that
 * only onCreateView assigns, so the view must exist before they run.
 */
package com.lanvitia.itvhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.device.AppUtils;
import com.lanvitia.upnp.DeviceWrapper;

import org.teleal.cling.model.meta.Device;

public final class AppStoreFragment extends BaseMenuFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /** 应用程序基类 */
    protected ITVHelper itvHelper = null;
    /** 标识界面是否启动完毕 */
    protected boolean started = false;

    /**内容视图*/
    private View rootView = null;
    
    
    private LinearLayout layout = null;

    /** 标题 */
    private TextView titleView = null;
    
	private TextView deviceNameView = null;
	
    private ImageView wizardImage = null;

    /** 文件列表 */
    private ListView fileListView = null;

    private AppTypeAdapter adapter = null;

    private Device device = null;

    /** 应用详情地址 */
    private String appLink = "http://v.appstore.example:8080/uvs/software/detail?pkg=com.mysoft.wizard";

    /** 通过handler处理异步消息 */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 遥控器按键事件响应处理函数
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only key-down is handled, so one press goes back once; the key-up falls through to
        // return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    // The key is consumed only when there is an activity to go back in; otherwise
                    // it breaks out and returns false, so the key stays unhandled.
                    if(activity != null) {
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
            // itvHelper stays null if no activity is attached at creation; the cast needs the
            // application object to be an ITVHelper.
            this.itvHelper = ((ITVHelper) this.activity.getApplication());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.app_store,
        		container, false);
        
        layout =  (LinearLayout) rootView.findViewById(R.id.myLayout);

        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setOnClickListener(this);

        wizardImage = (ImageView) rootView.findViewById(R.id.WizardImage);
        wizardImage.setOnClickListener(this);
        
		deviceNameView = (TextView) rootView.findViewById(R.id.DeviceNameString);  
		deviceNameView.setOnClickListener(this);
        
		// The device shared through AppUtils sets the label: its friendly name plus a down arrow
		// when set, the no_connect string when null.
		device = AppUtils.getDevice();
		
		if(device != null)
		{
			deviceNameView.setText(DeviceWrapper.getFriendlyName(device)+" ▼");
		}
		else
		{
			deviceNameView.setText(R.string.no_connect);
		}

        fileListView = (ListView) rootView.findViewById(R.id.FileList);
        // Row clicks go to onItemClick, which sends the row position on as the category index.
        fileListView.setOnItemClickListener(this);


        // The activity serves as the inflater's context for the category rows.
        adapter = new AppTypeAdapter(activity);
        fileListView.setAdapter(adapter);

        return this.rootView;
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        if (started) {
            started = false;
        }

        super.onStop();
    }

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// The label is refreshed only when both the request and result codes are 16; any other
		// result leaves it as it was.
		if (resultCode == 16 && requestCode == 16)
		{
			device = AppUtils.getDevice();
			if(device != null)
			{
				deviceNameView.setText(DeviceWrapper.getFriendlyName(device)+"▼");
			}
			else
			{
				deviceNameView.setText(R.string.no_connect);
			}
		}
		
		// Every result, handled or not, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onClick(View view) {

        if (view == titleView) {
            if (activity != null) {
                activity.goBack();
            }
        } else if (view == deviceNameView) {
            Intent intent = new Intent();
            intent.setClass(activity, DeviceListActivity.class);
            // Started through the base class, so that the result comes back to onActivityResult
            // above.
            startForResult(intent);
        } 
		else if (view == wizardImage)
		{
			Intent intent = new Intent();
			// The detail page gets the link under the key APP_LINK.
			intent.putExtra("APP_LINK", appLink);
			intent.setClass(this.activity, AppDetailActivity.class);
			startActivity(intent);
		}

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        Intent intent = new Intent();
        // The category index matches getView's row order: 0 is games, 1 software, 2 video.
        intent.putExtra("APP_TYPE", position);
        intent.setClass(this.activity, AppListActivity.class);
        startActivity(intent);

    }

    private final class AppTypeAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public AppTypeAdapter(Context context) {

            inflater = LayoutInflater.from(context);
        }

        @Override
		public int getCount() {
			// The list always has exactly three category rows, whatever the data.
			return 3;
		}

        @Override
        public Object getItem(int position) {

            // Rows carry no data object; the boxed position is the whole item.
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View view,
                ViewGroup parent) {

            AppTypeViewHolder holder;

            // A new row is inflated once and its child views are cached in the tag; a recycled row
            // reads that holder back and skips findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.app_type_item, null);
                holder = new AppTypeViewHolder();
                holder.nameView = ((TextView) view.findViewById(R.id.FileName));
                holder.iconView = ((ImageView) view.findViewById(R.id.FileIcon));
                view.setTag(holder);
            } else {
                holder = (AppTypeViewHolder) view.getTag();
            }

            if (holder != null) {
            	
                // Position picks the text and icon: 0 games, 1 software, 2 video. With getCount
                // fixed at 3, no other position reaches this code.
                if (position == 0) {
                	holder.nameView.setText(R.string.app_game);
                	holder.iconView.setImageResource(R.drawable.app_game_icon);
                } else if (position == 2) {
                	holder.nameView.setText(R.string.app_video);
                	holder.iconView.setImageResource(R.drawable.app_video_icon);
                } else if (position == 1) {
                	holder.nameView.setText(R.string.app_software);
                	holder.iconView.setImageResource(R.drawable.app_software_icon);
                }
            }

            return view;
        }

        /**
         * Caches the name and icon views of one category row.
         */
        public final class AppTypeViewHolder {

            TextView nameView;
            ImageView iconView;
        }

    }

}
