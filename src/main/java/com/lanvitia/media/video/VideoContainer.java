/*
 * Holds the "video" container below the root, listing one VideoItem per video row of the media
 * store, sorted by title.
 */
package com.lanvitia.media.video;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.lanvitia.media.MediaServer;
import com.lanvitia.media.RootContainer;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * 视频目录: 媒体库中的全部视频, 按标题排序.
 */
public class VideoContainer extends Container {
	/**
	 * VideoItem reads these by position, so their order must stay as it is.
	 */
	private static final String[] COLUMNS = { "_id", "_data", "title", "_size", "mime_type" };

	public VideoContainer(RootContainer root) {
		setId("video");
		setParentID(root.getId());
		setTitle("Videos");
		setCreator("System");
		setClazz(MediaServer.clazz);
		setRestricted(true);
		setWriteStatus(WriteStatus.NOT_WRITABLE);
		setChildCount(0);
	}

	/**
	 * 从媒体库重新读取; 新列表读完后才替换旧列表.
	 */
	public void reload(ContentResolver resolver, Uri uri) {
		List<Item> items = new ArrayList<Item>();
		// No selection is given, so every row of uri is read.
		Cursor cursor = resolver.query(uri, COLUMNS, null, null, "title");
		// A null cursor leaves an empty list, which still replaces the old one and sets the count
		// to 0.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				items.add(new VideoItem(getId(), uri, cursor));
			}
			cursor.close();
		}
		setItems(items);
		setChildCount(items.size());
	}
}
