/*
 * Builds one picture of the catalogue from a media-store row. Column 0 serves as both the string
 * id and the numeric media id, column 2 as the title, and the row's MIME type and size go into a
 * single resource.
 */
package com.lanvitia.media.image;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.lanvitia.media.MediaItem;

import java.io.File;

import org.content.meta.ContentMetadata;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.MimeType;

/**
 * 图片项, 由媒体库的一行(_id, _data, title, _size, mime_type, bucket_display_name)构造;
 * 相册为所在目录的名字.
 */
public class ImageItem extends Item implements MediaItem {
	public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.imageItem.photo");

	protected final long mediaId;
	protected final String path;
	protected final long size;
	protected final MimeType mimeType;
	protected final Uri uri;
	protected final String album;

	public ImageItem(String parentId, Uri collection, Cursor cursor) {
		super(cursor.getString(0), parentId, cursor.getString(2), null, CLASS);
		mediaId = cursor.getLong(0);
		path = cursor.getString(1);
		size = cursor.getLong(3);
		mimeType = MimeType.valueOf(cursor.getString(4));
		// E.g. a row with _id 42 gets the collection URI followed by /42, the string that
		// MediaServer.lookupObject matches.
		uri = ContentUris.withAppendedId(collection, mediaId);
		album = cursor.getString(5);
		setRestricted(true);
		// The resource has no address yet; MediaServer.findItem sets it.
		addResource(new Res(mimeType, size, null));
	}

	public long getMediaId() {
		return mediaId;
	}

	public Uri getUri() {
		return uri;
	}

	public ContentMetadata getMetadata() {
		return null;
	}

	public long getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public String getAlbum() {
		return album;
	}

	/**
	 * 所在目录的路径.
	 */
	public String getFolderPath() {
		// E.g. "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; a path with no parent gives null.
		return new File(path).getParent();
	}
}
