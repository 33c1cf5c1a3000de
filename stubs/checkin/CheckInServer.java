// Stand-in for the check-in server that NotificationService polls (the real one can't be had here).
// Run: java stubs/checkin/CheckInServer.java PORT RECORDS_FILE [KEY]
// RECORDS_FILE holds one check-in a line: mobile,child's name,Unix time of the check-in. It is read anew on
// each request, so a line added while the server runs is a new check-in.
// GET /App/getTabackCon?s_time=…&s_sign=md5(KEY|s_time|KEY)&mobile=… answers
// {"rows":N,"data":{"realname":…,"dateline":…}} with the N records of that mobile not yet sent and the newest
// of them, marking them sent, or {"rows":0}; a wrong s_sign is refused with 403.
package checkin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class CheckInServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path records = Paths.get(args[1]);
		String key = args.length > 2 ? args[2] : "YOUR_API_KEY";
		Map<String, Integer> sent = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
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
		System.out.println("check-in server on port " + port + ", records in " + records);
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
