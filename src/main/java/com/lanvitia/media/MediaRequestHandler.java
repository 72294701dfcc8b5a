/*
 * HTTP request handler that can also look up a directory object by its id.
 */
package com.lanvitia.media;

import org.apache.http.protocol.HttpRequestHandler;
import org.teleal.cling.support.model.DIDLObject;

public interface MediaRequestHandler extends HttpRequestHandler {

    DIDLObject findItem(String id);
}
