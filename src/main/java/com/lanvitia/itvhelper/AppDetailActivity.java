/*
 * Detail screen for one application, opened with an "APP_LINK" extra. An AppListLoader fetches
 * that link, and the handler parses the reply into appInfo, fills the text views, then requests
 * the picture URL and shows the returned bitmap. The screen also opens a DeviceConnection to a
 * target device, taken from AppUtils.getDevice() or from saved DevicePrefs, and keeps retrying the
 * connection one second apart for a bounded number of times. The push button sends action 87 with
 * the app's name and download link and starts a 15-second timeout; device replies arrive as JSON
 * under code 18874456 and switch appPushed and the button between push and cancel (action 89). A
 * successful cancel closes the screen, and choosing a device in DeviceListActivity (request 16)
 * moves the connection to that device.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.upnp.DeviceWrapper;
import com.lanvitia.xmlparse.AppInfo;
import com.lanvitia.xmlparse.XmlParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;

public class AppDetailActivity extends Activity implements OnClickListener
{
    private TextView titleView = null;
    private TextView backIcon = null;
    private Button deviceListButton = null;
    private TextView versionView = null;
    private TextView detailView = null;
    private TextView countView = null;
    private ImageView iconView = null;
    private ImageView pushIcon = null;
    private Button pushButton = null;
    
    /**
     * Link taken from the "APP_LINK" intent extra; no info download starts when it is absent.
     */
    private String appLink = null;
    /**
     * Created eagerly, so the parser fills it in place and onClick can read getDownloadLink even
     * before any download has arrived.
     */
    AppInfo appInfo = new AppInfo();
    /**
     * Cached icon, drawn directly on later info results and recycled in onDestroy.
     */
    private Bitmap appBitmap = null;
    
    private Device device = null;
    /**
     * Host of the target device, from DeviceWrapper.getHost or the saved IP; while it is null,
     * onCreate starts no connection.
     */
    private String deviceId = null; 
    private String deviceName = null;
    
    private DeviceConnection connection = null;
    /**
     * Retries left. Starting at 3, the retry messages call requestConnect at counts 3, 2, 1 and 0,
     * which is four attempts one second apart, then stop rescheduling.
     */
    private int retryCount = 3;
    
    private AppListLoader downloader = null;
    
    /**
     * True from sending a push until the device replies or the 15-second timeout fires; the
     * timeout toast appears only while it is still true.
     */
    private boolean awaitingResponse = false;
    /**
     * Whether the device has accepted the push; it decides whether the button sends 87 to push or
     * 89 to cancel.
     */
    private boolean appPushed = false;
    
    private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
            String errMsg = null;
            
            switch(msg.what)
            {
                /* 应用信息下载结果 */
                case 17825796:
                // Message codes 17825796 and 17825793 are both handled as app-info results.
                case 17825793:
                {
                    switch(msg.arg1)
                    {
                        case 36864:
                        {

                        }
                        break;

                        case 36865:
                        {
                            String xmlString = (String) msg.obj;
                            
                            // Parses into the same appInfo object; the return value is not
                            // checked, so the views show whatever fields the parser set.
                            XmlParser.parseAppInfo(xmlString, appInfo);
                            
                            Log.d("iTVHelper", "errMessage = " + errMsg);

                            if(appInfo != null)
                            {
                                titleView.setText(appInfo.getFullName());
                                
                                String line = getResources().getString(R.string.version) + appInfo.getVersionName();
                                versionView.setText(line);
                                
                                line = getResources().getString(R.string.file_size) + appInfo.getFileSize();
                                countView.setText(line);
                                
                                detailView.setText(appInfo.getDescription());
                                
                                // The picture is fetched only once; a repeated info result reuses
                                // the cached bitmap. The picture result arrives as code 17825794.
                                if(appBitmap == null)
                                {
                                    if(downloader != null)
                                    {
                                        downloader.load(handler, appInfo.getPicture(), 
                                                0, 17825794);
                                    }
                                }
                                else 
                                {
                                    iconView.setImageBitmap(appBitmap);
								}
                            }
                        }
                        break;

                        case 36866:
                        {

                        }
                        break;

                        default:
                        {
                            super.handleMessage(msg);
                        }
                    }
                }
                break;
                
                /* 应用图片下载结果 */
                case 17825794:
                {
                    switch(msg.arg1)
                    {
                        case 36864:
                        {

                        }
                        break;

                        case 36865:
                        {
                            // On outcome 36865, msg.obj is a Bitmap; it is kept so that onDestroy
                            // can recycle it.
                            appBitmap = (Bitmap)msg.obj;
                            if(appBitmap != null)
                            {
                                iconView.setImageBitmap(appBitmap);
                            }
                        }
                        break;

                        case 36866:
                        {

                        }
                        break;

                        default:
                        {
                        }
                    }
                }
                break;
                
                /* 连接重试 */
                case 18874391:
                {
                    // Retries only while a connection object exists and reports not connected;
                    // once it connects, the chain ends without rescheduling.
                    if(connection != null && connection.isConnected() == false)
                    {
                        if(deviceId != null)
                        {
                            connection.requestConnect(deviceId);
                        }
                        
                        if(retryCount > 0)
                        {
                            handler.sendEmptyMessageDelayed(18874391, 1000);
                            retryCount--;
                        }
                    }
                }
                break;
                
                /* 设备应答 */
                case 18874456:
                {
                    // The reply bytes are decoded with the platform default charset; malformed
                    // JSON or a missing key throws JSONException, which is ignored.
                    String content = new String((byte[])msg.obj);
                    try 
                    {
                        JSONObject jsonObject = new JSONObject(content);
                        int action = jsonObject.getInt("action");

                        Log.e("iTVHelper", "HOMESHARED_APPMNG_RESPONSE:action =" + action);

                        switch (action) 
                        {
                            /* 推送下载 */
                            case 87:
                            {
                                // A nonzero error shows a toast; zero marks the app as pushed and
                                // turns the button into cancel. Either way the timeout is
                                // cancelled and the waiting flag cleared.
                                int error = jsonObject.getInt("error");
                                if(error != 0)
                                {
                                    showToast(getString(R.string.send_data_error));
                                }
                                else 
                                {
                                    appPushed = true;
                                    pushButton.setText(R.string.cancel_download_app);
                                    pushIcon.setBackgroundResource(R.drawable.stop_icon_unpress);									
								}

                                handler.removeMessages(18874380);
                                awaitingResponse = false;
                            }
                            break;
                            
                            /* 取消下载 */
                            case 89:
                            {
                                // A successful cancel resets the button and closes the screen; a
                                // nonzero error only shows a toast.
                                int error = jsonObject.getInt("error");
                                if(error != 0)
                                {
                                    showToast(getString(R.string.cancel_download_app_error));
                                }
                                else 
                                {
                                    appPushed = false;
                                    pushButton.setText(R.string.push_app);
                                    pushIcon.setBackgroundResource(R.drawable.push_app_icon);
                                    finish();
								}
                            }
                            break;
                            
                            default:
                            {
                            }
                        }
                    }
                    catch (JSONException e) 
                    {
                    }
                }
                break;
                
                /* 发送超时 */
                case 18874380:
                {
                    // Fires 15 s after a push unless a reply has already cleared the flag.
                    if(awaitingResponse)
                    {
                        awaitingResponse = false;
                        showToast(getString(R.string.send_data_timeout));
                    }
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*全屏显示*/
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.app_detail);
        
        /*获取传递的数据*/
        Intent intent = getIntent();
        
        titleView = (TextView)findViewById(R.id.title);
        titleView.setOnClickListener(this);
        /* 左返回按钮 */
        backIcon = (TextView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(this);
        
        deviceListButton = (Button) findViewById(R.id.BtnDeviceList);
        deviceListButton.setOnClickListener(this);
        
        pushButton = (Button) findViewById(R.id.BtnPushApp);
        pushButton.setOnClickListener(this);
        pushIcon = (ImageView) findViewById(R.id.PushAppImage);
        pushIcon.setOnClickListener(this);
        
        versionView = (TextView)findViewById(R.id.app_version);
        countView = (TextView)findViewById(R.id.app_count);
        detailView = (TextView)findViewById(R.id.app_detail);
        detailView.setLineSpacing(3.4f, 1.0f);
        
        iconView = (ImageView)findViewById(R.id.app_image);
        
        // The loader has to exist and be started before the load call below.
        if(downloader == null)
        {
            downloader = new AppListLoader();
            downloader.start();
        }
        
        appLink = intent.getStringExtra("APP_LINK");

        if(appLink != null)
        {
            // The result comes back to the handler as code 17825793.
            downloader.load(handler, appLink, 0, 17825793);
        }
        
        appPushed = false;
        
        // Prefers the device currently held in AppUtils and falls back to the name and IP saved in
        // DevicePrefs.
        device = AppUtils.getDevice();
        if(device == null)
        {
            DevicePrefs prefs = new DevicePrefs(this);
            deviceName = prefs.getDeviceName();
            deviceId = prefs.getDeviceIp();
        }
        else 
        {
            deviceId = DeviceWrapper.getHost(device);
            deviceName = DeviceWrapper.getFriendlyName(device);
		}
        
        // The connection is given this handler, so device replies (18874456) are delivered here.
        connection = DeviceConnection.getInstance(this, handler);
        if(deviceId != null)
        {
            // Starts the connection and schedules the first retry check one second later with a
            // full retry count.
            connection.startConnection(deviceId);
            handler.sendEmptyMessageDelayed(18874391, 1000);
            retryCount = 3;
        }
        
        awaitingResponse = false;
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        // Drops pending loader results so the handler does not touch the views after destroy.
        handler.removeMessages(17825794);
        handler.removeMessages(17825793);
        handler.removeMessages(17825794);
        
        handler.removeMessages(18874391);
        
        retryCount = 0;
        awaitingResponse = false;
        appPushed = false;
        
        if(downloader != null)
        {
            downloader.stop();
            downloader = null;
        }
        
        if(appBitmap != null)
        {
            appBitmap.recycle();
            appBitmap = null;
        }
        
        if(connection != null)
        {
            connection.stopConnection();
            connection = null;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String newDeviceId = null;
        
        // Acts only when DeviceListActivity returns result code 16 for request 16.
        if(resultCode == 16 && requestCode == 16)
        {
            device = AppUtils.getDevice();
            if(device != null)
            {
                newDeviceId = DeviceWrapper.getHost(device);

                // With no previous device, a fresh connection and retry chain start. A different
                // host (compared case-insensitively) gets requestConnect. The same host leaves the
                // connection unchanged.
                if(deviceId == null)
                {
                    if(connection != null)
                    {
                        connection.startConnection(newDeviceId);
                        handler.sendEmptyMessageDelayed(18874391, 1000);
                        retryCount = 3;
                    }
                }
                else if(deviceId.equalsIgnoreCase(newDeviceId) == false)
                {
                    if(connection != null)
                    {
                        connection.requestConnect(newDeviceId);
                    }
				}
                
                deviceId = newDeviceId;
                deviceName = DeviceWrapper.getFriendlyName(device);
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) 
    {
        if(v == backIcon)
        {
            finish();
        }
        else if(v == deviceListButton)
        {
            Intent intent = new Intent();
            intent.setClass(this, DeviceListActivity.class);
            this.startActivityForResult(intent, 16);
            // Clearing the flag stops a pending timeout from showing its toast after the user
            // moves to the device list.
            awaitingResponse = false;
        }
        else if(v == pushButton || v == pushIcon)
        {
            // connection is set in onCreate and cleared only in onDestroy, so clicks between the
            // two can use it.
            if(connection.isConnected())
            {
                if(appPushed == false)
                {
                    String content = null;
                    
                    if(appInfo.getDownloadLink() != null 
                            && appInfo.getDownloadLink().length() > 0)
                    {
                        // The payload is the full name and the download link joined by
                        // AppUtils.joinWithSeparator.
                        content = AppUtils.joinWithSeparator(appInfo.getFullName(), appInfo.getDownloadLink());
                        connection.sendToClient(87, content);

                        // Removing before sending means a repeated push restarts the 15-second
                        // timer instead of stacking timeouts.
                        handler.removeMessages(18874380);
                        handler.sendEmptyMessageDelayed(18874380, 15000);
                        awaitingResponse = true;
                    }
                    else 
                    {
                        showToast(getString(R.string.send_data_error));
                        awaitingResponse = false;
					}
                }
                else 
                {
                    // Cancel sends 89 with no payload and starts no timeout.
                    connection.sendToClient(89, null);
				}
            }
            else 
            {
                // When not connected and not yet pushed, the click shows an error and restarts the
                // retry chain with three retries; when already pushed, the click is ignored.
                if(appPushed == false)
                {
                    showToast(getString(R.string.device_connect_error));
                    handler.removeMessages(18874391);
                    handler.sendEmptyMessageDelayed(18874391, 1000);
                    retryCount = 3;
                    awaitingResponse = false;
                }
            }
        }
    }
    
    /**
     * Posts through runOnUiThread so it can be called from any thread.
     */
    protected final void showToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public final void run() 
            {
                Toast.makeText(AppDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
