/*
 * Keeps the local media catalogue: a root container whose music, video and picture containers are
 * filled from the media store through MediaStoreObserver and kept current by its observers.
 * Lookups walk the root's containers, by content-URI string or by id. findItem also rewrites the
 * found items' resource values to addresses from the UriResolver, and handle serves an item's file
 * as an HTTP handler. start must run before any lookup, list or refresh call, since those read
 * root or observer.
 */
package com.lanvitia.media;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * 本机媒体目录: 根目录下的音乐, 视频和图片取自媒体库, 并随媒体库变化重新读取; 作为HTTP处理器按
 * "/id.扩展名"提供条目的文件.
 */
public class MediaServer implements MediaRequestHandler {
	public static final DIDLObject.Class clazz = new DIDLObject.Class("object.container");

	protected final Context context;
	protected final UriResolver resolver;
	protected RootContainer root = null;
	protected MediaStoreObserver observer = null;

	public MediaServer(Context context, UriResolver resolver) {
		this.context = context;
		this.resolver = resolver;
	}

	/**
	 * 建立根目录, 读取三个子目录并开始监听媒体库; 须在有Looper的线程上调用.
	 */
	public void start() {
		// Builds the containers, fills all three once, and only then listens for changes.
		root = new RootContainer(this);
		observer = new MediaStoreObserver(context, root);
		observer.notifyAudio();
		observer.notifyVideo();
		observer.notifyImages();
		observer.registerObservers();
	}

	public void stop() {
		// Does nothing if start never ran.
		if (observer != null) {
			observer.unregisterObservers();
		}
	}

	/**
	 * 媒体库URI对应条目的HTTP地址, 不在目录中时为null.
	 */
	public String resolveUri(String contentUri) {
		DIDLObject object = lookupObject(contentUri);
		return object != null ? resolver.resolveItemToUri(object) : null;
	}

	public DIDLObject lookupObject(String contentUri) {
		for (Container container : root.getContainers()) {
			for (Item item : container.getItems()) {
				// Compares the item's media-store URI as a string, e.g. an item with id 42 matches
				// its collection URI followed by /42; each item must implement MediaItem.
				if (((MediaItem) item).getUri().toString().equals(contentUri)) {
					return item;
				}
			}
		}
		return null;
	}

	public List<Item> listImageItems() {
		return root.getPlaylistContainer().getItems();
	}

	public List<Item> listMusicItems() {
		return root.getLibraryContainer().getItems();
	}

	public List<Item> listVideoItems() {
		return root.getVideoContainer().getItems();
	}

	public void refreshMusic() {
		observer.notifyAudio();
	}

	public void refreshVideos() {
		observer.notifyVideo();
	}

	public void refreshImages() {
		observer.notifyImages();
	}

	/**
	 * 按id查找目录或条目; 找到的条目(或目录下的条目)的资源地址随之更新为当前的HTTP地址.
	 */
	public DIDLObject findItem(String id) {
		// Checks the root, then each container's id followed by its items, in turn; the first
		// match wins.
		if (root.getId().equals(id)) {
			return root;
		}
		for (Container container : root.getContainers()) {
			if (container.getId().equals(id)) {
				for (Item item : container.getItems()) {
					item.getFirstResource().setValue(resolver.resolveItemToUri(item));
				}
				return container;
			}
			for (Item item : container.getItems()) {
				if (item.getId().equals(id)) {
					item.getFirstResource().setValue(resolver.resolveItemToUri(item));
					return item;
				}
			}
		}
		return null;
	}

	public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
		// Only the path is used, so a query string is ignored.
		String path = URI.create(request.getRequestLine().getUri()).getPath();
		DIDLObject object = findItem(resolver.resolveUriToId(path));
		if (object instanceof MediaItem) {
			MediaItem item = (MediaItem) object;
			File file = new File(item.getPath());
			// Containers, unknown ids, and files that are gone or are not regular files all get
			// 404.
			if (file.isFile()) {
				response.setEntity(new FileEntity(file, ContentType.create(item.getMimeType().toString())));
				return;
			}
		}
		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	}
}
