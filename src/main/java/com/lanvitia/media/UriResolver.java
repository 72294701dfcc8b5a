package com.lanvitia.media;

import org.teleal.cling.support.model.DIDLObject;

/**
 * Maps a directory object to a URI string, and a URI path back to the object's id.
 */
public interface UriResolver {

    String resolveItemToUri(DIDLObject obj);

    String resolveUriToId(String uri);
}
