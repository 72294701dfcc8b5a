package com.lanvitia.device;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvitia.download.DownloadThread;
import com.lanvitia.download.DownloadUtils;

import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Loads the store's XML and pictures, and media thumbnails, one request at a time on a background
 * thread. Each request replies to its handler with what = the request's what, arg2 = its request id
 * and arg1 36864 when it starts, then 36865 with the result in obj (the text for
 * 17825793, a Bitmap for 17825794 and thumbnails) or 36866 when it failed.
 */
public final class AppListLoader implements Runnable {

	private final LinkedList<Request> queue = new LinkedList<Request>();
	private Thread thread = null;
	private boolean paused = false;

	public final synchronized void start() {
		if (thread == null) {
			thread = new Thread(this, "AppListLoader");
			thread.start();
		}
	}

	/** Drops the queue; a request under way finishes without replying. */
	public final synchronized void stop() {
		thread = null;
		queue.clear();
		notifyAll();
	}

	/** Holds the queue until resume(); a request under way still finishes. */
	public final synchronized void pause() {
		paused = true;
	}

	public final synchronized void resume() {
		paused = false;
		notifyAll();
	}

	public final synchronized void clearQueue() {
		queue.clear();
	}

	public final void load(Handler handler, String url, int requestId, int what) {
		Request request = new Request();
		request.handler = handler;
		request.url = url;
		request.requestId = requestId;
		request.what = what;
		queue(request);
	}

	/** kind is "Images.Thumbnails" or "Video.Thumbnails"; the reply's arg2 is position. */
	public final void loadThumbnail(Context context, Handler handler, String kind, long mediaId, int position) {
		Request request = new Request();
		request.handler = handler;
		request.requestId = position;
		request.what = 17825798;
		request.resolver = context.getContentResolver();
		request.kind = kind;
		request.mediaId = mediaId;
		queue(request);
	}

	private synchronized void queue(Request request) {
		queue.add(request);
		notifyAll();
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while (true) {
			Request request;
			synchronized (this) {
				while (thread == self && (paused || queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (thread != self) {
					return;
				}
				request = queue.removeFirst();
			}
			request.execute(self);
		}
	}

	private final class Request {
		Handler handler;
		String url;
		int requestId;
		int what;
		ContentResolver resolver;
		String kind;
		long mediaId;

		final void execute(Thread owner) {
			DownloadThread.sendOutputMessageNoObj(handler, what, 36864, requestId);
			Object result = null;
			try {
				if (what == 17825798) {
					if ("Video.Thumbnails".equals(kind)) {
						result = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
								MediaStore.Video.Thumbnails.MINI_KIND, null);
					} else {
						result = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId,
								MediaStore.Images.Thumbnails.MINI_KIND, null);
					}
				} else if (DownloadUtils.isValidUrl(url)) {
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpResponse response = new DefaultHttpClient(httpParameters).execute(new HttpGet(url));
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						if (what == 17825794) {
							result = BitmapFactory.decodeStream(response.getEntity().getContent());
						} else {
							result = EntityUtils.toString(response.getEntity(), "UTF-8");
						}
					}
				}
			} catch (Exception e) {
				Log.e("AppListLoader", "load failed [" + url + "]: " + e.getMessage());
			}
			synchronized (AppListLoader.this) {
				if (thread != owner) {
					return;
				}
			}
			if (result != null) {
				DownloadThread.sendOutputMessage(handler, what, 36865, requestId, result);
			} else {
				DownloadThread.sendOutputMessageNoObj(handler, what, 36866, requestId);
			}
		}
	}
}
