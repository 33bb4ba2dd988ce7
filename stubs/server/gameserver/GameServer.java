/*
 * Stand-in for the game's version-check and package server, which can't be had here. It serves the
 * start and the tests on 127.0.0.1:443 (JDK HttpsServer; binding that port takes root). The test JVM's
 * settings in pom.xml send game.example there (jdk.net.hosts.file: hosts) and trust its certificate
 * (game.example.p12, password changeit), so the app reaches it with Constant's URLs unchanged. Its
 * data comes from its caller: the newest package file and its versionCode, and whether the game zip
 * updates remotely.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class GameServer {

	private static final String DOWNLOAD_PATH = "/download/";

	private final HttpsServer server;

	private volatile Map<String, String> lastCheck;

	public GameServer(File newestPackage, int newestVersionCode, boolean zipUpdates) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/h5/app_version_check/versioncheck.php", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			lastCheck = query;
			boolean newer = Integer.parseInt(query.get("versionCode")) < newestVersionCode;
			String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + DOWNLOAD_PATH + newestPackage.getName();
			send(exchange, String.format("{\"type\":%d,\"is_update\":%d,\"package_url\":\"%s\",\"package_size\":\"%s\"}",
					newer ? 1 : 0, zipUpdates ? 1 : 0, url, readableSize(newestPackage.length())).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext(DOWNLOAD_PATH + newestPackage.getName(), exchange -> send(exchange, Files.readAllBytes(newestPackage.toPath())));
		server.start();
	}

	private static String readableSize(long bytes) {
		return bytes >= 1 << 20 ? String.format("%.1fMB", bytes / 1048576.0) : String.format("%.1fKB", bytes / 1024.0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public Map<String, String> getLastCheck() {
		return lastCheck;
	}
}
