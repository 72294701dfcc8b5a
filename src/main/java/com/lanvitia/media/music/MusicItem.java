/*
 * Builds one music track of the catalogue from a media-store row. Column 0 serves as the id,
 * column 2 as the title and column 5 (artist) as the creator, and a single resource carries the
 * row's MIME type and size.
 */
package com.lanvitia.media.music;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.lanvitia.media.MediaItem;

import org.content.meta.ContentMetadata;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.MimeType;

/**
 * 音乐项, 由媒体库的一行(_id, _data, title, _size, mime_type, artist)构造.
 */
public class MusicItem extends Item implements MediaItem {
	public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");

	protected final long mediaId;
	protected final String path;
	protected final long size;
	protected final MimeType mimeType;
	protected final Uri uri;

	public MusicItem(String parentId, Uri collection, Cursor cursor) {
		super(cursor.getString(0), parentId, cursor.getString(2), cursor.getString(5), CLASS);
		mediaId = cursor.getLong(0);
		path = cursor.getString(1);
		size = cursor.getLong(3);
		mimeType = MimeType.valueOf(cursor.getString(4));
		// E.g. a row with _id 42 gets the collection URI followed by /42, the string that
		// MediaServer.lookupObject matches.
		uri = ContentUris.withAppendedId(collection, mediaId);
		setRestricted(true);
		// The resource has no address yet; MediaServer.findItem sets it.
		addResource(new Res(mimeType, size, null));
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
}
