/*
 * Local access to the media catalogue: lookup by content URI, item lists for each media kind, and
 * reloading music.
 */
package com.lanvitia.mediaserver;

import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

/**
 * 媒体服务的本地接口: id为媒体库的内容URI.
 */
public interface MediaServerController {
	String getUri(String id);

	DIDLObject getObject(String id);

	List<Item> getImageItems();

	List<Item> getMusicItems();

	List<Item> getVideoItems();

	void refreshMusic();
}
