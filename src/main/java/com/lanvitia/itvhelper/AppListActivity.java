/*
 * Shows one software category as a list of entries with icons, fed by a background AppListLoader
 * that replies through the main-thread handler. onCreate posts message 18874385 after 200 ms. The
 * handler then parses the list XML kept by AppUtils, or asks the loader to download listUrl, whose
 * reply arrives as message 17825793. The parsed categories are flattened into allClasses, and the
 * entry chosen by the APP_TYPE extra becomes currentCategory, which the adapter reads. The adapter
 * requests each missing icon through startPictureDownload; replies arrive as 17825794 and go into
 * imageCache and onto the visible row.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.BitmapCache;
import com.lanvitia.xmlparse.Entry;
import com.lanvitia.xmlparse.SoftwareClass;
import com.lanvitia.xmlparse.SoftwareType;
import com.lanvitia.xmlparse.XmlParser;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView = null;
	private AppListAdapter adapter = null;
	
	private final String listUrl = "http://v.store.example:8080/uvs/software/list";
	/**
	 * Class whose entries the adapter shows. It stays null until a list has been parsed and
	 * flattened, so getCount returns 0 before that.
	 */
	private SoftwareClass currentCategory = null;  
	private List<SoftwareType> categories = new ArrayList<SoftwareType>();;
	private List<SoftwareClass> allClasses = new ArrayList<SoftwareClass>();
	private TextView titleView = null;
	private TextView backIcon = null;
	private Button deviceListButton = null;
	private LinearLayout progressBar = null;
	private int appType = 0;
	/**
	 * Copy of APP_TYPE used as an index into allClasses, so 0 selects the first flattened class.
	 */
	private int initialType = 0;
	
	private AppListLoader downloader = null;
	/**
	 * Set when a download is requested. Message 40962 shows the progress bar only while this is
	 * true and clears it, so a repeated 40962 does nothing.
	 */
	private boolean loading = true;
	private BitmapCache imageCache = null;
	/**
	 * Created on the main thread, so its cases may touch views; the loader gets it in every load()
	 * call as the reply target.
	 */
	private Handler handler = new Handler() 
    {  
        @Override  
        public final void handleMessage(Message msg)
        {
        	switch (msg.what) 
			{
			case 40962:
				//download started, show the progress bar
				if (loading)
				{
					loading = false;
					progressBar.setVisibility(LinearLayout.VISIBLE);
				}
				break;
				
			// The list request in the 18874385 case passes this same value to load(). arg1
			// picks the branch taken.
			case 17825793:
			case 17825796:
				// For arg1 36865, obj holds the XML text; 36866 only hides the progress bar; 36864
				// is ignored.
				switch (msg.arg1)
				{
				case 36865:
				{
					loading = false;
					String xmlString = (String) msg.obj;
					XmlParser.parseSoftwareTypes(xmlString, categories);
					// A list that parsed is kept so that a later start of this screen parses it in
					// the 18874385 case instead of downloading again.
					AppUtils.setAppListXml(categories.isEmpty() ? null : xmlString);
					String errMessage = null;
					Log.d("iTVHelper", "errMessage = "+errMessage);
					if (errMessage == null)
					{
						// initialType then indexes allClasses. An index past the end leaves
						// currentCategory null and the list without an adapter; for example,
						// APP_TYPE 2 with two classes shows nothing.
						flattenCategories();
						
						if (initialType < allClasses.size())
						{
							currentCategory = allClasses.get(initialType);
							if (currentCategory != null)
							{
								// The adapter is set here rather than in onCreate, so the ListView
								// first queries getCount once currentCategory exists.
								listView.setAdapter(adapter);
							}
						}
					}
					// Hidden whether or not a class was found.
					progressBar.setVisibility(LinearLayout.GONE);
					break;
				}
				case 36866:
					progressBar.setVisibility(LinearLayout.GONE);
					break;
				case 36864:
					break;
				default:
                    super.handleMessage(msg);
                    break;
				}
				break;
				
			case 17825794:
			{
				// For this message obj is the Bitmap and arg2 is the app_index given to
				// startPictureDownload, which is the list position.
				switch (msg.arg1)
				{
				case 36865:
				{
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null && !bitmap.isRecycled() && currentCategory != null)
					{
						int position = msg.arg2;
						// Skips a position that is not inside the current category.
						if (position < currentCategory.getItemCount())
						{
							Entry pEntry = currentCategory.getItem(position);
							// If putBitmap returns false, the bitmap is recycled and the cache's
							// own bitmap for the same picture key is used instead; that bitmap may
							// be null.
							if (!imageCache.putBitmap(bitmap, pEntry.getPicture()))
							{
								//not cached
								if (!bitmap.isRecycled())
								{
									//recycle it here
									bitmap.recycle();
								}
								
								bitmap = imageCache.getBitmap(pEntry.getPicture());
							}
							
							if (bitmap != null && listView != null)
							{
								View convertView = null;
								// Only on-screen rows are updated, because ListView children are
								// indexed from the first visible position: position 12 with first
								// visible 10 is child 2. A negative offset or a null child means
								// the row is off screen, and getView will read the cache when it
								// scrolls in.
								int visiblePosition = listView.getFirstVisiblePosition();  
								int offset = position - visiblePosition;
								if (offset >= 0)
								{
									convertView = listView.getChildAt(offset);
									if (convertView != null)
									{
										AppListAdapter.ViewHolder holder = (AppListAdapter.ViewHolder)convertView.getTag();
										if (holder != null)
										{
											holder.iconView.setImageBitmap(bitmap);
										}
									}
								}
							}
						}
					}
					
					break;
				}
				
				case 36864:
				case 36866:
                default:
                    break;
				}
				break;
			}
			
        	case 18874385:
        	{
        		//use the already downloaded list if there is one, else download it
        		String xmlString = AppUtils.getAppListXml();
        		// This path never sends 40962, so the progress bar goes from INVISIBLE (set in
        		// onCreate) straight to GONE.
        		if (xmlString != null)
        		{
        			loading = false;
					XmlParser.parseSoftwareTypes(xmlString, categories);
					String errMessage = null;
					Log.d("iTVHelper", "errMessage = "+errMessage);
					if (errMessage == null)
					{
						flattenCategories();
						
						if (initialType < allClasses.size())
						{
							currentCategory = allClasses.get(initialType);
							if (currentCategory != null)
							{
								listView.setAdapter(adapter);
							}
						}
					}
					progressBar.setVisibility(LinearLayout.GONE);
        		}
        		else
        		{
        			// The message is queued now but delivered only after this case returns, so
        			// loading is already true when 40962 runs and the bar is shown.
        			handler.sendEmptyMessage(40962);
					loading = true;
					// Index 0 and reply message 17825793 route the XML back to the list case
					// above.
					downloader.load(handler, listUrl, 0, 17825793);
        		}
        		break;
        	}
			
			default:
                super.handleMessage(msg);
                break;
			}
        }
    };  
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.app_list);
        
        appType = getIntent().getIntExtra("APP_TYPE", 0);
        initialType = appType;
        
        titleView = (TextView)findViewById(R.id.title);
        titleView.setOnClickListener(this);
        // Any value other than 0 and 1 shows the video title.
        if (appType == 0)
        {
        	titleView.setText(R.string.app_game);
        }
        else if (appType == 1)
        {
        	titleView.setText(R.string.app_software);
        }
        else
        {
        	titleView.setText(R.string.app_video);
        }
        backIcon = (TextView)findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);
        deviceListButton = (Button)findViewById(R.id.BtnDeviceList);
        deviceListButton.setOnClickListener(this);
        progressBar = (LinearLayout)findViewById(R.id.myItemListProgressBar);
        listView = (ListView)findViewById(R.id.AppList);
        
        imageCache = new BitmapCache();
		listView.setOnItemClickListener(this);
		adapter = new AppListAdapter(this);
        
		// downloader is null on every new instance, so each screen starts its own loader thread
		// and onDestroy stops it.
		if (downloader == null)
		{
	    	downloader = new AppListLoader();
	    	downloader.start();
		}
	    
	    loading = false;
        progressBar.setVisibility(LinearLayout.INVISIBLE);
        // The delayed message starts loading after the layout and adapter exist.
        handler.sendEmptyMessageDelayed(18874385, 200);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (downloader != null)
	    {
	    	// Resumes the loader that onItemClick paused before opening the detail screen.
	    	downloader.resume();
	    }
	}
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Queued replies are dropped before the loader stops, so none reach a destroyed screen.
        handler.removeMessages(17825794);
        handler.removeMessages(17825793);
        handler.removeMessages(18874385); 
        if (downloader != null)
		{
			downloader.stop();
			downloader = null;
		}
        
        // Cached bitmaps are recycled only after the loader that delivers them has been stopped.
        imageCache.recycleAll();
    }
	
	/**
	 * Appends every non-null class of every category to allClasses, in category order. It does not
	 * clear allClasses first.
	 */
	private void flattenCategories()
	{
		if (categories.size() > 0)
		{
			for (int i = 0; i < categories.size(); i++)
			{
				if (categories.get(i) != null)
				{
					for (int j = 0; j < categories.get(i).getSoftwareClassCount(); j++)
					{
						SoftwareClass pClass = categories.get(i).getSoftwareClass(j);
						if (pClass != null)
						{
							Log.d("iTVHelper", "add class info:title" + pClass.getTitle() + 
								  ",i=" + i + ",j=" + j);
							allClasses.add(pClass);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Queues an icon download. app_index comes back as arg2 of message 17825794, so the reply can
	 * be matched to its row. Nothing happens after onDestroy has cleared downloader.
	 */
	public final void startPictureDownload(int app_index, String path)
    {
		Log.d("iTVHelper", "startPictureDownloadByIndex,app_index=" + app_index);
    	if (downloader != null)
    	{
    		downloader.load(handler, path, app_index, 17825794);
    	}
    }
	
	/**
	 * Reads currentCategory on every call, so changing it and calling setAdapter refreshes the
	 * list. getItem and getItemId just return the position.
	 */
	private final class AppListAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
		
		public AppListAdapter(Context context) 
		{
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public final int getCount() 
		{
			int count = 0;
			if (currentCategory != null)
			{
				count = currentCategory.getItems().size();
			}
			
			return count;
		}
	
		@Override
		public final Object getItem(int arg0) 
		{
			return arg0;
		}
		
		@Override
		public final long getItemId(int arg0) 
		{
			return arg0;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			// Rows are reused by the ListView. The holder stored as the tag saves repeated lookups
			// and is what the 17825794 case reads to set an icon.
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.file_list_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.FileName);
				holder.iconView = (ImageView) convertView.findViewById(R.id.FileIcon);
				holder.sizeView = (TextView) convertView.findViewById(R.id.FileSize);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if (holder != null && currentCategory != null)
			{
				Entry pEntry = currentCategory.getItem(position);
				if (pEntry != null)
				{
					holder.titleView.setText(pEntry.getTitle());
					//load from cache first
					Bitmap bitmap = imageCache.getBitmap(pEntry.getPicture());
					// A recycled cached bitmap is not drawn, so a reused row keeps its previous
					// image. A missing bitmap shows default_app and requests a download.
					if (bitmap != null)
					{
						if (!bitmap.isRecycled())
						{
							holder.iconView.setImageBitmap(bitmap);
						}
					}
					else
					{
						holder.iconView.setImageResource(R.drawable.default_app);
						startPictureDownload(position, pEntry.getPicture());
					}
					// The second text line shows the package name.
					holder.sizeView.setText(pEntry.getPackageName());
				}
			}
			
			return convertView;
		}
		
		public final class ViewHolder 
		{
			TextView titleView;
			TextView sizeView;
			ImageView iconView;  
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == backIcon)
		{
			//finish activity
			this.finish();
		}
		else if (v == deviceListButton)
		{
			//start activity
			Intent intent = new Intent();
			intent.setClass(this, DeviceListActivity.class);
			this.startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (parent == listView)
		{
			if (currentCategory != null && position >= 0 
				&& position < currentCategory.getItemCount())
			{
				Entry pEntry = currentCategory.getItem(position);
				if (pEntry != null)
				{
					// Pending icon replies are dropped and the loader is paused while the detail
					// screen runs; onResume resumes it.
					handler.removeMessages(17825794);
					if (downloader != null)
					{
						downloader.pause();
					}
					
					Intent intent = new Intent();
					// The detail screen receives the entry's data link as APP_LINK.
					intent.putExtra("APP_LINK", pEntry.getDataLink());
					intent.setClass(this, AppDetailActivity.class);
					this.startActivity(intent);
				}
			}
		}
	}
}
