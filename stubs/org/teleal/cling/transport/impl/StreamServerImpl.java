/*
 * Stand-in for Cling's StreamServerImpl: a UPnP HTTP server on the JDK's com.sun.net.httpserver,
 * handing each request to jUPnP (several UPnP services may run in one JVM; port 0 picks a free port).
 */
package org.teleal.cling.transport.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

public class StreamServerImpl implements StreamServer<StreamServerConfiguration> {

	static {
		// Without it every request waits ~40 ms for delayed ACKs.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	protected final StreamServerConfiguration configuration;
	protected HttpServer server;

	public StreamServerImpl(StreamServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
		try {
			// A backlog of 0 makes the JDK server use the system default, whereas Cling passes its
			// configuration's TCP connection backlog.
			server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 0);
			server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
				@Override
				protected Connection createConnection() {
					return new ExchangeConnection(getHttpExchange());
				}
			}.run());
			server.setExecutor(router.getConfiguration().getStreamServerExecutorService());
		} catch (IOException e) {
			throw new InitializationException("Could not initialize HTTP server: " + e, e);
		}
	}

	@Override
	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public StreamServerConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public synchronized void run() {
		server.start();
	}

	@Override
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	protected static class ExchangeConnection implements Connection {

		protected final HttpExchange exchange;

		public ExchangeConnection(HttpExchange exchange) {
			this.exchange = exchange;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public InetAddress getRemoteAddress() {
			return exchange.getRemoteAddress().getAddress();
		}

		@Override
		public InetAddress getLocalAddress() {
			return exchange.getLocalAddress().getAddress();
		}
	}
}
