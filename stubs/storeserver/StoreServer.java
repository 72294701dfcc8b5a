/*
 * Stand-in for the store and update server (which can't be had): on 127.0.0.1 ports 80 and 8080,
 * the ports of the app's store URLs, it serves files of a folder. GET /a/b serves folder/a/b; when
 * that is a folder and the query has pkg=P, folder/a/b/P (the detail and upgrade-check links name
 * their app by pkg). A request whose query has action-type= (feedback, visitor log) is answered
 * "ok". Every request is printed as "METHOD uri status" and kept for lines()/await().
 * Run by hand: mvn -q -o compile exec:java -Dexec.classpathScope=compile
 *   -Dexec.mainClass=storeserver.StoreServer -Dexec.args=FOLDER
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class StoreServer implements AutoCloseable {
	private final File folder;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final List<String> lines = new ArrayList<String>();

	public StoreServer(File folder) {
		this.folder = folder;
	}

	public StoreServer start() throws IOException {
		for (int port : new int[] { 80, 8080 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		if (query != null && query.contains("action-type=")) {
			body = "ok".getBytes("UTF-8");
		} else if (!path.contains("..")) {
			File file = new File(folder, path);
			if (file.isDirectory() && query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("pkg=")) {
						file = new File(file, pair.substring(4));
					}
				}
			}
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		int status = body != null ? 200 : 404;
		print(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		exchange.sendResponseHeaders(status, body != null ? body.length : -1);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private synchronized void print(String line) {
		System.out.println("[store] " + line);
		lines.add(line);
		notifyAll();
	}

	public synchronized List<String> lines() {
		return new ArrayList<String>(lines);
	}

	/** The first line containing text, waiting up to millis for it; null if none came. */
	public synchronized String await(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (String line : lines) {
				if (line.contains(text)) {
					return line;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	@Override
	public void close() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		new StoreServer(new File(args[0])).start();
		Thread.currentThread().join();
	}
}
