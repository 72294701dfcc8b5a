/*
 * Stand-in for the TV box the app controls (no such device on these machines). It listens on
 * 127.0.0.1 only, prints one line for each thing it receives and keeps those lines (lines(),
 * await()). Its state comes from what the app sends and from the files given at start:
 *   app table: one app per line, "package|title|version|running|icon" (running true/false; icon is
 *   a PNG file, relative to the table's folder, may be empty); blank lines and lines starting with
 *   '#' are skipped.
 *   screenshot: any image file javax.imageio reads (PNG, JPEG, BMP, GIF).
 * With no app table it is only the UPnP renderer, so a second TV can run beside the first.
 * Run by hand (android-all must stay off the class path: jUPnP takes its android.os.Build for Android):
 *   mvn -B -o -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/tvbox.cp
 *   && java -cp "target/classes:$(cat target/tvbox.cp)" tvbox.TvBox "Living Room TV" apps.txt screen.png
 */
package tvbox;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TvBox implements AutoCloseable {
	public static final int VOICE_PORT = 8561;
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	static final class App {
		String pkg, title, version;
		boolean running;
		byte[] icon = new byte[0];
	}

	private final String friendlyName;
	private final File appTable;
	private final File screenshot;
	private final List<String> lines = new ArrayList<String>();
	private final List<Closeable> open = new ArrayList<Closeable>();
	private final List<OutputStream> clients = new ArrayList<OutputStream>();
	private final List<App> apps = new ArrayList<App>();
	private byte[] jpeg, bmp;
	private volatile boolean closed;
	private volatile long toneEnd;
	private long lastFrame;
	private volatile boolean downloading;
	private Renderer renderer;

	public TvBox(String friendlyName, File appTable, File screenshot) {
		this.friendlyName = friendlyName;
		this.appTable = appTable;
		this.screenshot = screenshot;
	}

	public static void main(String[] args) throws Exception {
		TvBox tv = new TvBox(args[0], new File(args[1]), new File(args[2]));
		tv.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> tv.close()));
		Thread.currentThread().join();
	}

	/** With no app table (null) it is a UPnP renderer only, so a second TV can run beside the first. */
	public void start() throws Exception {
		if (appTable != null) {
			listen();
		}
		renderer = new Renderer(this, friendlyName);
	}

	/** The renderer's UDN identifier (the UDN without "uuid:"). */
	public String udn() {
		return renderer.udn;
	}

	private void listen() throws Exception {
		for (String line : Files.readAllLines(appTable.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			App app = new App();
			app.pkg = f[0].trim();
			app.title = f[1].trim();
			app.version = f[2].trim();
			app.running = Boolean.parseBoolean(f[3].trim());
			if (f.length > 4 && !f[4].trim().isEmpty()) {
				app.icon = Files.readAllBytes(appTable.getAbsoluteFile().toPath().resolveSibling(f[4].trim()));
			}
			apps.add(app);
		}
		BufferedImage read = ImageIO.read(screenshot);
		if (read == null) {
			throw new IOException("not an image: " + screenshot);
		}
		// JPEG and BMP carry no alpha, so the picture is drawn onto an opaque one first.
		BufferedImage image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(read, 0, 0, null);
		jpeg = encode(image, "jpeg");
		bmp = encode(image, "bmp");

		udp(8556, this::command);
		udp(8555, this::sensor);
		udp(8560, this::audio);
		tcp(8558, s -> screenshot(s, "jpeg", jpeg));
		tcp(8557, s -> screenshot(s, "bmp", bmp));
		tcp(58001, this::appConnection);
		tcp(VOICE_PORT, this::voice);
	}

	@Override
	public void close() {
		closed = true;
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
		synchronized (open) {
			for (Closeable c : open) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
			open.clear();
		}
	}

	/** Prints a line and records it. */
	void print(String line) {
		System.out.println("[tv] " + line);
		synchronized (lines) {
			lines.add(line);
			lines.notifyAll();
		}
	}

	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	/** The first recorded line containing the text, waiting up to millis for it; else null. */
	public String await(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (lines) {
			for (int i = 0; ; ) {
				for (; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						return lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				lines.wait(left);
			}
		}
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private <T extends Closeable> T keep(T c) {
		synchronized (open) {
			open.add(c);
		}
		return c;
	}

	interface Receiver {
		void receive(DatagramSocket socket, DatagramPacket packet, ByteBuffer data) throws Exception;
	}

	interface Acceptor {
		void accept(Socket socket) throws Exception;
	}

	private void udp(int port, Receiver receiver) throws IOException {
		DatagramSocket socket = keep(new DatagramSocket(new InetSocketAddress(LOOPBACK, port)));
		background(() -> {
			byte[] buf = new byte[65536];
			while (!closed) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				try {
					receiver.receive(socket, packet,
							ByteBuffer.wrap(buf, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN));
				} catch (RuntimeException e) {
					print("udp " + port + ": " + packet.getLength() + " bytes not understood: " + e);
				}
			}
		});
	}

	private void tcp(int port, Acceptor acceptor) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		keep(server).bind(new InetSocketAddress(LOOPBACK, port));
		background(() -> {
			while (!closed) {
				Socket socket = keep(server.accept());
				background(() -> {
					try {
						acceptor.accept(socket);
					} finally {
						socket.close();
						synchronized (open) {
							open.remove(socket);
						}
					}
				});
			}
		});
	}

	interface Job {
		void run() throws Exception;
	}

	void background(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				if (!closed) {
					e.printStackTrace();
				}
			}
		}, "tvbox");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * UDP 8556. Command packets are 16 bytes: EE FF, type, two values, FF EE (little-endian ints).
	 * A gesture is three button records and a motion record in one 52-byte frame. Anything else is
	 * a touch packet: action, x and y for each pointer.
	 */
	private void command(DatagramSocket socket, DatagramPacket packet, ByteBuffer b) {
		int n = b.limit();
		int type = b.getInt(2);
		String[] names = {"key", "motion", "homekey", "wheel", "scroll", "navkey"};
		if (n == 52 && type == 18) {
			print("gesture: left=" + b.getInt(10) + " middle=" + b.getInt(22) + " right=" + b.getInt(34)
					+ " dx=" + b.getInt(42) + " dy=" + b.getInt(46));
		} else if (n == 16 && type >= 16 && type <= 21) {
			String name = names[type - 16];
			boolean offsets = type == 17 || type == 20;
			print(name + ": " + (offsets ? "dx=" : "code=") + b.getInt(6)
					+ (offsets ? " dy=" : " state=") + b.getInt(10));
		} else {
			StringBuilder s = new StringBuilder("touch:");
			for (int i = 2; i + 12 <= n - 2; i += 12) {
				s.append(i > 2 ? " |" : "").append(" action=").append(b.getInt(i)).append(" x=")
						.append(b.getInt(i + 4)).append(" y=").append(b.getInt(i + 8));
			}
			print(s.toString());
		}
	}

	/** UDP 8555: EF FF, 0, x, y and z as float bits, the event time as a long, FF FE. */
	private void sensor(DatagramSocket socket, DatagramPacket packet, ByteBuffer b) {
		print("sensor: x=" + b.getFloat(6) + " y=" + b.getFloat(10) + " z=" + b.getFloat(14)
				+ " time=" + b.getLong(18));
	}

	private void screenshot(Socket socket, String format, byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		print("screenshot: " + format + " " + data.length + " bytes");
	}

	/**
	 * UDP 8560: each request plays three more seconds of a 440 Hz tone to the requester's port
	 * 8559, as 48 kHz 16-bit stereo PCM in 50 ms datagrams.
	 */
	private void audio(DatagramSocket socket, DatagramPacket packet, ByteBuffer b) {
		InetSocketAddress to = new InetSocketAddress(packet.getAddress(), 8559);
		print("audio: " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)
				+ " from " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
		synchronized (this) {
			boolean playing = toneEnd > System.currentTimeMillis();
			toneEnd = System.currentTimeMillis() + 3000;
			if (playing) {
				return;
			}
		}
		background(() -> {
			ByteBuffer pcm = ByteBuffer.allocate(9600).order(ByteOrder.LITTLE_ENDIAN);
			long frame = 0;
			long sent = 0;
			while (!closed && System.currentTimeMillis() < toneEnd) {
				pcm.clear();
				while (pcm.hasRemaining()) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame++ / 48000));
					pcm.putShort(v).putShort(v);
				}
				socket.send(new DatagramPacket(pcm.array(), pcm.capacity(), to));
				sent += pcm.capacity();
				Thread.sleep(50);
			}
			print("audio: sent " + sent + " bytes to " + to.getAddress().getHostAddress() + ":" + to.getPort());
		});
	}

	/** The voice text port: one line in, printed, one line back. */
	private void voice(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String text = in.readLine();
		print("voice: " + text);
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		out.println(text == null ? "ERROR" : "OK");
	}

	/**
	 * TCP 58001, framed both ways as a type byte, a big-endian length and the payload. The phone
	 * sends '1' frames holding a JSON command; answers are '3' (app list XML), '2' (icon) and '4'
	 * (JSON reply), and '1' frames tell the phone of changes: 88 the list changed, 91 the running
	 * state of one package changed.
	 */
	private void appConnection(Socket socket) throws Exception {
		OutputStream out = socket.getOutputStream();
		synchronized (clients) {
			clients.add(out);
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (!closed) {
				if (in.read() < 0) {
					return;
				}
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				String text = new String(payload, StandardCharsets.UTF_8);
				print("app: " + text);
				appCommand(out, Integer.parseInt(value(text, "action")), value(text, "package_name"), text);
			}
		} finally {
			synchronized (clients) {
				clients.remove(out);
			}
		}
	}

	/**
	 * A value of the phone's flat JSON object (org.json's form: strings quoted, '/' written as
	 * "\/"), or null when the key is absent.
	 */
	static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9]+))").matcher(json);
		if (!m.find()) {
			return null;
		}
		if (m.group(2) != null) {
			return m.group(2);
		}
		StringBuilder s = new StringBuilder();
		String v = m.group(1);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\') {
				c = v.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
				}
			}
			s.append(c);
		}
		return s.toString();
	}

	private static String json(int action, Object... more) {
		StringBuilder s = new StringBuilder("{\"action\":").append(action);
		for (int i = 0; i < more.length; i += 2) {
			s.append(",\"").append(more[i]).append("\":");
			if (more[i + 1] instanceof String) {
				s.append('"').append(((String) more[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			} else {
				s.append(more[i + 1]);
			}
		}
		return s.append('}').toString();
	}

	private void appCommand(OutputStream out, int action, String pkg, String cmd) throws Exception {
		App app = null;
		synchronized (apps) {
			for (App a : apps) {
				if (a.pkg.equals(pkg)) {
					app = a;
				}
			}
		}
		switch (action) {
		case 81:
			frame(out, '3', appList());
			return;
		case 82:
			if (app != null) {
				ByteArrayOutputStream icon = new ByteArrayOutputStream();
				icon.write((app.pkg + "#").getBytes(StandardCharsets.UTF_8));
				icon.write(app.icon);
				frame(out, '2', icon.toByteArray());
			}
			return;
		case 87:
			frame(out, '4', json(action, "error", push(value(cmd, "app_name"), value(cmd, "url")) ? 0 : 1));
			return;
		case 89:
			frame(out, '4', json(action, "error", cancelPush() ? 0 : 1));
			return;
		}
		if (app == null) {
			frame(out, '4', json(action, "error", 1, "package_name", pkg));
			return;
		}
		// 84 start, 85 stop, 86 uninstall, 83 clear data (which stops the app), 90 status.
		boolean wasRunning = app.running;
		if (action == 84 || action == 85 || action == 83) {
			app.running = action == 84;
		} else if (action == 86) {
			synchronized (apps) {
				apps.remove(app);
			}
		}
		frame(out, '4', json(action, "error", 0, "package_name", pkg, "status", String.valueOf(app.running)));
		if (action == 86) {
			notifyClients(json(88));
		} else if (wasRunning != app.running) {
			notifyClients(json(91, "package_name", app.pkg));
		}
	}

	private byte[] appList() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
		synchronized (apps) {
			for (App a : apps) {
				xml.append("<app><title>").append(escape(a.title)).append("</title><package_name>")
						.append(escape(a.pkg)).append("</package_name><version>").append(escape(a.version))
						.append("</version><status>").append(a.running).append("</status></app>\n");
			}
		}
		return xml.append("</apps>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Downloads the pushed app in the background; once it is all here the app joins the table as
	 * installed, named after the link's file (or its pkg= parameter), and the phone is told.
	 */
	private synchronized boolean push(String name, String url) {
		if (url == null || downloading) {
			return false;
		}
		downloading = true;
		background(() -> {
			long got = 0;
			try (InputStream in = new URL(url).openStream()) {
				byte[] buf = new byte[8192];
				for (int r; downloading && (r = in.read(buf)) > 0; ) {
					got += r;
				}
			} catch (IOException e) {
				print("push: failed " + url + " " + e);
				downloading = false;
				return;
			}
			synchronized (this) {
				if (!downloading) {
					print("push: cancelled " + url + " after " + got + " bytes");
					return;
				}
				downloading = false;
			}
			String file = url.replaceAll("[?#].*", "");
			App app = new App();
			app.pkg = url.matches(".*[?&]pkg=[^&]+.*") ? url.replaceAll(".*[?&]pkg=([^&#]+).*", "$1")
					: file.substring(file.lastIndexOf('/') + 1).replaceAll("\\.apk$", "");
			app.title = name != null ? name : app.pkg;
			app.version = "";
			synchronized (apps) {
				apps.add(app);
			}
			print("push: " + app.pkg + " got " + got + " bytes");
			notifyClients(json(88));
		});
		return true;
	}

	/** Stops a download still running; false when there is none. */
	private synchronized boolean cancelPush() {
		boolean was = downloading;
		downloading = false;
		return was;
	}

	private void notifyClients(String cmd) throws IOException {
		List<OutputStream> to;
		synchronized (clients) {
			to = new ArrayList<OutputStream>(clients);
		}
		for (OutputStream out : to) {
			frame(out, '1', cmd);
		}
	}

	/**
	 * Frames go out at least 300 ms apart, a box's pace, so that a person's next tap can come
	 * between two answers.
	 */
	private void frame(OutputStream out, char type, String json) throws IOException {
		frame(out, type, json.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void frame(OutputStream out, char type, byte[] payload) throws IOException {
		long wait = lastFrame + 300 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
		frame.put((byte) type).putInt(payload.length).put(payload);
		out.write(frame.array());
		out.flush();
		lastFrame = System.currentTimeMillis();
	}
}
