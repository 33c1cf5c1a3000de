// Stand-in for the check-in server that NotificationService polls (the real one can't be had here).
// Run: java stubs/checkin/CheckInServer.java PORT RECORDS_FILE [KEY]
// RECORDS_FILE holds one check-in a line: mobile,child's name,Unix time of the check-in. It is read anew on
// each request, so a line added while the server runs is a new check-in.
// GET /App/getTabackCon?s_time=…&s_sign=md5(KEY|s_time|KEY)&mobile=… answers
// {"rows":N,"data":{"realname":…,"dateline":…}} with the N records of that mobile not yet sent and the newest
// of them, marking them sent, or {"rows":0}; a wrong s_sign is refused with 403.
// PORT takes the CONNECT of an HTTPS proxy (https.proxyHost/https.proxyPort) and tunnels it to the HTTPS server,
// whose self-signed certificate for www.notify-server.example keytool makes into target/checkin.p12 when missing.
package checkin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CheckInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path records = Paths.get(args[1]);
		String key = args.length > 2 ? args[2] : "YOUR_API_KEY";
		Map<String, Integer> sent = new HashMap<>();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/App/getTabackCon", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			String mobile = query.getOrDefault("mobile", "");
			String time = query.getOrDefault("s_time", "");
			int status = 200;
			String body = "{\"rows\":0}";
			if (!md5(key + "|" + time + "|" + key).equals(query.get("s_sign"))) {
				status = 403;
				body = "{\"error\":\"wrong s_sign\"}";
			} else {
				synchronized (sent) {
					int seen = 0;
					int done = sent.getOrDefault(mobile, 0);
					String[] newest = null;
					for (String line : Files.readAllLines(records, UTF_8)) {
						String[] record = line.split(",");
						if (record.length != 3 || !record[0].trim().equals(mobile) || ++seen <= done)
							continue;
						if (newest == null || Long.parseLong(record[2].trim()) >= Long.parseLong(newest[2].trim()))
							newest = record;
					}
					sent.put(mobile, seen);
					if (newest != null)
						body = "{\"rows\":" + (seen - done) + ",\"data\":{\"realname\":\""
								+ newest[1].trim().replace("\\", "\\\\").replace("\"", "\\\"")
								+ "\",\"dateline\":" + newest[2].trim() + "}}";
				}
			}
			System.out.println(exchange.getRequestURI() + " -> " + status + " " + body);
			byte[] bytes = body.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		tunnel(new ServerSocket(port), server.getAddress().getPort());
		System.out.println("check-in server on port " + port + ", records in " + records);
	}

	/** Keys for the HTTPS server that also trust it, for its clients. */
	public static SSLContext tls() throws Exception {
		File store = new File("target/checkin.p12");
		if (!store.exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					store.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-validity", "3650", "-dname",
					"CN=www.notify-server.example", "-ext", "san=dns:www.notify-server.example").inheritIO().start()
					.waitFor();
		KeyStore keys = KeyStore.getInstance(store, "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, "changeit".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** Answers each CONNECT on front and then carries the tunnel's bytes both ways to the local port target. */
	public static void tunnel(ServerSocket front, int target) {
		new Thread(() -> {
			try {
				while (true) {
					Socket client = front.accept();
					BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), ISO_8859_1));
					for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine())
						;
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
					Socket server = new Socket("127.0.0.1", target);
					pipe(client, server);
					pipe(server, client);
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException closed) {
			}
		}).start();
	}

	static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
