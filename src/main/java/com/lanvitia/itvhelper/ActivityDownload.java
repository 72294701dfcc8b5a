/*
 * Shows a full-screen progress screen that downloads a package from the LINK intent extra into the
 * app cache and then opens it with the package installer. onCreate starts a DownloadThread and
 * queues the link together with this activity's Handler. The thread posts messages back, and the
 * handler routes them by arg1 to the begin, progress, success and failure methods on the UI
 * thread. Cancel, the back icon, failure and onDestroy each halt the thread and null the field, so
 * later paths skip it.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvitia.download.DownloadThread;
import com.lanvitia.download.DownloadUtils;

import java.io.File;

public class ActivityDownload extends Activity implements View.OnClickListener {
	private Button cancelButton;
	private TextView messageView;
	private TextView backView = null;
	private String cachePath = null;
	private DownloadThread downloader = null;
	private ProgressBar progressBar = null;
	/**
	 * Set only by a cancel or back click; onDownloadFailed reads it to avoid calling finish() a
	 * second time after the user has already closed the screen.
	 */
	private boolean cancelled = false;

	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Messages with any other what value fall through to the default Handler behaviour.
			case 17825797:
				// arg1 carries the download notification type
				switch (msg.arg1) {
				case 36864:
					ActivityDownload.onDownloadBegin();
					break;
				case 36867:
					// obj must be a Long for this case; the cast and unboxing throw if the sender
					// puts anything else there.
					long percent = (Long) msg.obj;
					ActivityDownload.this.onDownloadProgress(percent);
					break;
				case 36865:
					ActivityDownload.this.onDownloadSuccess();
					break;
				case 36866:
					ActivityDownload.this.onDownloadFailed();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.download);
		this.messageView = ((TextView) findViewById(R.id.DownloadMsg));
		this.progressBar = ((ProgressBar) findViewById(R.id.DownloadProgress));
		this.cancelButton = ((Button) findViewById(R.id.ButtonCancel));
		this.cancelButton.setOnClickListener(this);
		this.cancelButton.requestFocus();
		this.backView = ((TextView) findViewById(R.id.back_icon));
		this.backView.setOnClickListener(this);
		this.cancelled = false;

		Intent intent = getIntent();
		File cacheDir = getCacheDir();
		// The fixed file name means each download overwrites the previous one in the cache
		// directory.
		this.cachePath = (cacheDir.getAbsolutePath() + "/temp_download.apk");
		String link = intent.getStringExtra("LINK");
		Log.d("iTVHelper", "Download URL=" + link);
		// Without a LINK extra nothing is queued, and the screen stays on an empty progress bar
		// until the user leaves.
		if (link != null) {
			if (this.downloader == null) {
				this.downloader = new DownloadThread();
				this.downloader.begin();
			}
			this.downloader.queueDownload(this.handler, link, this.cachePath);
		}

	}

	protected void onDestroy() {
		if (this.downloader != null) {
			this.downloader.halt();
			this.downloader = null;
		}

		super.onDestroy();
	}

	protected static boolean onDownloadBegin() {
		Log.d("iTVHelper", "=======>onDownLoadBegin");
		return true;
	}

	protected final boolean onDownloadFailed() {
		Log.d("iTVHelper", "=======>onDownLoadFailed");
		if (downloader != null) {
			downloader.halt();
			this.downloader = null;
		}
		if (!this.cancelled) {
			finish();
		}
		return true;
	}

	protected final boolean onDownloadProgress(long progress) {
		Log.d("iTVHelper", "=======>onDownLoadProgress:percent=" + progress);
		// The long is cast to int before being passed to the progress bar, whose range comes from
		// the layout.
		this.progressBar.setProgress((int) progress);
		return true;
	}

	protected final boolean onDownloadSuccess() {
		Log.d("iTVHelper", "=======>onDownLoadSuccess");
		Log.d("iTVHelper", "=======cachePath=" + cachePath);
		// Gives the file read access for other users, so the installer opening the file URI can
		// read it from this app's cache.
		DownloadUtils.setFilePermissions("644", cachePath);
		SystemClock.sleep(100);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + this.cachePath),
				"application/vnd.android.package-archive");
		// The installer is launched before finish(), so it takes over the screen as this activity
		// closes.
		startActivity(intent);
		finish();
		return true;
	}

	@Override
	public void onClick(View arg0) {
		// Clicks from any other view are ignored.
		if (arg0 != cancelButton && arg0 != backView)
			return;
		this.cancelled = true;
		if (this.downloader != null) {
			this.downloader.halt();
			this.downloader = null;
		}
		finish();
	}
}
