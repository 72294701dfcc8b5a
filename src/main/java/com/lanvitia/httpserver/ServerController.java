/*
 * Lets bound clients read the server port and add or remove handlers by pattern.
 */
package com.lanvitia.httpserver;

import org.apache.http.protocol.HttpRequestHandler;

public interface ServerController {
	int getPort();

	void unregisterHandler(String pattern);

	void registerHandler(String pattern, HttpRequestHandler handler);
}
