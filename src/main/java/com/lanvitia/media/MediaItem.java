/*
 * Read-only view of one media entry: its URI, title, metadata, size, file path and MIME type.
 */
package com.lanvitia.media;

import android.net.Uri;

import org.content.meta.ContentMetadata;
import org.teleal.common.util.MimeType;

public interface MediaItem {

	Uri getUri();

	String getTitle();

	ContentMetadata getMetadata();

	long getSize();

	String getPath();

	MimeType getMimeType();
}
