package com.lanvitia.media;

import org.teleal.cling.support.model.DIDLObject;

/**
 * Maps a directory object, or its id, to a URI string.
 */
public interface UriResolver {

    String resolveItemToUri(DIDLObject obj);

    String resolveIdToUri(String id);
}
