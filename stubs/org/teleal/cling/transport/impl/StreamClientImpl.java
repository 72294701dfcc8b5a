/*
 * Stand-in for Cling's StreamClientImpl: jUPnP's HTTP requests (SOAP, GENA SUBSCRIBE/NOTIFY,
 * descriptors) sent with the JDK's java.net.http client.
 */
package org.teleal.cling.transport.impl;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;

public class StreamClientImpl implements StreamClient<StreamClientConfiguration> {

	private static final Logger log = Logger.getLogger(StreamClientImpl.class.getName());

	/** Headers java.net.http sets itself and refuses to take. */
	protected static final Set<String> OWN_HEADERS = new HashSet<String>(Arrays.asList("host", "connection", "content-length", "expect", "upgrade"));

	protected final StreamClientConfiguration configuration;
	protected final HttpClient client;

	public StreamClientImpl(StreamClientConfiguration configuration) {
		this.configuration = configuration;
		this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.connectTimeout(Duration.ofSeconds(configuration.getTimeoutSeconds())).build();
	}

	@Override
	public StreamResponseMessage sendRequest(StreamRequestMessage request) throws InterruptedException {
		HttpRequest.Builder builder = HttpRequest.newBuilder(request.getOperation().getURI())
				.timeout(Duration.ofSeconds(configuration.getTimeoutSeconds()));
		if (!request.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
			builder.header("User-Agent", configuration.getUserAgentValue(request.getUdaMajorVersion(), request.getUdaMinorVersion()));
		}
		for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
			if (!OWN_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
				for (String value : header.getValue()) {
					builder.header(header.getKey(), value);
				}
			}
		}
		builder.method(request.getOperation().getHttpMethodName(), request.hasBody()
				? HttpRequest.BodyPublishers.ofByteArray(request.getBodyBytes()) : HttpRequest.BodyPublishers.noBody());
		try {
			HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
			UpnpResponse.Status status = UpnpResponse.Status.getByStatusCode(response.statusCode());
			// Cling uses the reason phrase the server sent, but java.net.http does not expose one,
			// so this is the standard text for the code, or empty when the code is unknown.
			StreamResponseMessage message = new StreamResponseMessage(
					new UpnpResponse(response.statusCode(), status != null ? status.getStatusMsg() : ""));
			message.setHeaders(new UpnpHeaders(response.headers().map()));
			byte[] body = response.body();
			if (body != null && body.length > 0) {
				if (message.isContentTypeMissingOrText()) {
					message.setBodyCharacters(body);
				} else {
					message.setBody(UpnpMessage.BodyType.BYTES, body);
				}
			}
			return message;
		} catch (IOException | IllegalArgumentException e) {
			log.log(Level.FINE, "Request failed: " + request, e);
			return null;
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public StreamClientConfiguration getConfiguration() {
		return configuration;
	}
}
