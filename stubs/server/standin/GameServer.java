package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's update server, which is not rebuilt here. It serves on this machine:
 * the config JSON at /config (appinfo.updateurl), the OAID certificate at /cert, and resource
 * roots at /res/ROOT/: each file put in a root, plus the lists made from them — filelist.tdf and
 * files.txt (path, MD5 key, size, section), files.txt.ver (the list's MD5) and section.txt (the
 * games named by the sections).
 */
public class GameServer {
	/** The port that appinfo.updateurl in AndroidManifest.xml names. */
	public static final int PORT = 18765;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static final String LOBBY = "lobby";

	/** Answered at /config; verfileVer, when not set here, is the lobby root's version. */
	public final JSONObject config = new JSONObject(true);
	/** Paths that answer 500 while listed. */
	public final Set<String> broken = Collections.synchronizedSet(new TreeSet<String>());
	/** Milliseconds each file of a root waits before it is answered, as over a slow network. */
	public volatile int delay = 0;
	/** Every path asked for, in order. */
	public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, Map<String, String[]>> sections = new TreeMap<String, Map<String, String[]>>();
	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private HttpServer server;
	private ExecutorService executor;

	public GameServer() {
		config.put("gameUrl", BASE + "/res/lobby/index.html");
		config.put("local", true);
		config.put("dynamic", true);
		config.put("updateRes", true);
		config.put("resUrl", BASE + "/res/lobby/");
		config.put("gameName", "lobby");
		config.put("certAddr", BASE + "/cert");
		config.put("talkingDataId", "");
		config.put("buglyId", "");
		config.put("wxAppId", "wx0123456789abcdef");
		config.put("downloadApp", false);
		config.put("appUrl", BASE + "/app.apk");
		config.put("loginType", "wx");
		config.put("payType", "wx,alipay");
		config.put("shareType", "wx");
		config.put("agent", 1001);
		config.put("superAgent", 1000);
		config.put("domain", "127.0.0.1");
		config.put("mark", "standin");
	}

	/** Adds or replaces a file of a root; section "" is a lobby file, else the game it belongs to. */
	public synchronized void put(String root, String path, String section, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		if (!sections.containsKey(root)) sections.put(root, new TreeMap<String, String[]>());
		sections.get(root).put(path, new String[]{section, md5(data), String.valueOf(data.length)});
		files.put(root + "/" + path, data);
	}

	public synchronized String fileList(String root) {
		StringBuilder list = new StringBuilder("path\tkey\tsize\tsection\n");
		Map<String, String[]> entries = sections.get(root);
		if (entries != null) {
			for (Map.Entry<String, String[]> e : entries.entrySet()) {
				String[] v = e.getValue();
				list.append(e.getKey()).append('\t').append(v[1]).append('\t').append(v[2]).append('\t').append(v[0]).append('\n');
			}
		}
		return list.toString();
	}

	public String version(String root) {
		return md5(fileList(root).getBytes(StandardCharsets.UTF_8));
	}

	private synchronized String sectionList(String root) {
		Set<String> games = new TreeSet<String>();
		Map<String, String[]> entries = sections.get(root);
		if (entries != null) for (String[] v : entries.values()) if (!v[0].isEmpty()) games.add(v[0]);
		StringBuilder text = new StringBuilder();
		for (String game : games) text.append(game).append('\n');
		return text.toString();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requested.add(path);
		byte[] body = null;
		if (!broken.contains(path)) body = answer(path);
		int code = broken.contains(path) ? 500 : body == null ? 404 : 200;
		if (body == null) body = new byte[0];
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] answer(String path) {
		if (path.equals("/config")) {
			JSONObject answer = new JSONObject(true);
			synchronized (this) {
				answer.putAll(config);
			}
			if (!answer.containsKey("verfileVer")) answer.put("verfileVer", version(LOBBY));
			return utf8(answer.toJSONString());
		}
		if (path.equals("/cert")) return utf8("-----BEGIN CERTIFICATE-----\nstand-in OAID certificate for com.galtanix.fish\n-----END CERTIFICATE-----\n");
		if (!path.startsWith("/res/")) return null;
		String rest = path.substring(5);
		int slash = rest.indexOf('/');
		if (slash < 0) return null;
		String root = rest.substring(0, slash), file = rest.substring(slash + 1);
		switch (file) {
			case "filelist.tdf":
			case "files.txt":
				return utf8(fileList(root));
			case "files.txt.ver":
				return utf8(version(root));
			case "section.txt":
				return utf8(sectionList(root));
			default:
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return null;
				}
				synchronized (this) {
					return files.get(root + "/" + file);
				}
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
