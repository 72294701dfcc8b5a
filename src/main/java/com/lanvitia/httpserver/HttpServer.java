/*
 * Serves HTTP on a port the system picks, on the address an AddressProvider gives, and routes each
 * request through the handlers registered in the URI mapper. start opens the listening socket and
 * one accept thread; each accepted socket gets its own thread that handles requests until the
 * connection ends. stop closes the socket, which makes accept throw and ends the accept thread.
 */
package com.lanvitia.httpserver;

import android.util.Log;

import com.lanvitia.device.AddressProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Web服务: 在本地地址的一个空闲端口上按注册的路径模式分发HTTP请求.
 */
public class HttpServer implements Runnable {
	protected final AddressProvider addressProvider;
	protected final UriHttpRequestHandlerMapper handlerRegistry = new UriHttpRequestHandlerMapper();
	protected final HttpService httpService;
	protected ServerSocket serverSocket = null;

	public HttpServer(AddressProvider addressProvider) {
		this.addressProvider = addressProvider;
		// Interceptors add the Date, Server, content length or chunking, and Connection headers to
		// every response.
		this.httpService = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate())
				.add(new ResponseServer("iTVHelper/1.0")).add(new ResponseContent())
				.add(new ResponseConnControl()).build(), handlerRegistry);
	}

	/**
	 * 以主机名或地址构造.
	 */
	public HttpServer(final String address) {
		// The name is resolved on each start; an unknown host yields null, so start does nothing.
		this(new AddressProvider() {
			public InetAddress getLocalAddress() {
				try {
					return InetAddress.getByName(address);
				} catch (UnknownHostException e) {
					return null;
				}
			}
		});
	}

	public UriHttpRequestHandlerMapper getHandlerRegistry() {
		return handlerRegistry;
	}

	/**
	 * 服务端口, 未运行时为-1.
	 */
	public synchronized int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : -1;
	}

	/**
	 * 在本地地址上开始服务; 已在运行或没有本地地址时不做任何事.
	 */
	public synchronized void start() {
		InetAddress address = addressProvider.getLocalAddress();
		if (serverSocket != null || address == null) {
			return;
		}
		try {
			// Port 0 lets the system choose a free port, which getPort reads back; 50 is the
			// backlog.
			serverSocket = new ServerSocket(0, 50, address);
			new Thread(this, "HttpServer").start();
		} catch (IOException e) {
			Log.w("HttpServer", "start failed", e);
			// Left null so getPort reports -1 and a later start can try again.
			serverSocket = null;
		}
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
	}

	public void run() {
		// Kept in a local so the loop still sees the closed socket after stop clears the field.
		ServerSocket listener = serverSocket;
		while (listener != null && !listener.isClosed()) {
			try {
				final Socket socket = listener.accept();
				new Thread("HttpConnection") {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				break;
			}
		}
	}

	protected void serve(Socket socket) {
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
		try {
			connection.bind(socket);
			// Serves request after request on the one connection until either side closes it.
			while (connection.isOpen()) {
				httpService.handleRequest(connection, new BasicHttpContext());
			}
		} catch (IOException e) {
		} catch (HttpException e) {
			Log.w("HttpServer", "bad request", e);
		} finally {
			try {
				connection.shutdown();
			} catch (IOException e) {
			}
		}
	}
}
