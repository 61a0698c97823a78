// Stand-in for the transit server behind http://transit.example/api.php/..., which can't be had
// here. It answers HttpData's requests from data.tsv beside this file, serves the clips in
// media/, and appends the uploaded fixes to received.tsv.
// Run it from the project's root: java stubs/server/transit/TransitServer.java [port] [folder]
// and point the app's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package transit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransitServer {
	private final Path folder;
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();
	private final HttpServer server;

	/** Reads data.tsv: a line "#kind field field ..." names the fields of the lines "kind value value ...". */
	public TransitServer(int port, Path folder) throws IOException {
		this.folder = folder;
		Map<String, String[]> fields = new HashMap<>();
		for (String line : Files.readAllLines(folder.resolve("data.tsv"), StandardCharsets.UTF_8)) {
			if (line.isBlank()) continue;
			String[] cells = line.split("\t", -1);
			if (cells[0].startsWith("#")) {
				fields.put(cells[0].substring(1), cells);
				continue;
			}
			String[] names = fields.get(cells[0]);
			Map<String, String> record = new LinkedHashMap<>();
			for (int i = 1; i < names.length; i++) record.put(names[i], cells[i]);
			records.computeIfAbsent(cells[0], k -> new ArrayList<>()).add(record);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.php/", this::handle);
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/server/transit");
		System.out.println("transit stand-in on 127.0.0.1:" + new TransitServer(port, folder).start());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		if (call.equals("media")) {
			String name = params.getOrDefault("name", "");
			Path clip = folder.resolve("media").resolve(name).normalize();
			if (name.isEmpty() || !clip.getParent().equals(folder.resolve("media").normalize())
					|| !Files.isRegularFile(clip)) {
				send(exchange, 404, new byte[0], null);
			} else {
				send(exchange, 200, Files.readAllBytes(clip), "audio/mpeg");
			}
			return;
		}
		String reply;
		if (!md5(params.get("imei") + "-SALT-" + params.get("time")).equals(params.get("secret"))) {
			reply = "{\"message\":0}";
		} else if (call.equals("point")) {
			reply = answer(records.get("point"));
		} else if (call.equals("route_all")) {
			reply = answer(records.get("route"));
		} else if (call.equals("myroute")) {
			List<Map<String, String>> mine = new ArrayList<>();
			for (Map<String, String> device : records.get("device")) {
				String id = device.get("device");
				if (id.equals(params.get("imei")) || id.equals(params.get("androidid"))) {
					Map<String, String> route = new LinkedHashMap<>(device);
					route.remove("device");
					mine.add(route);
				}
			}
			reply = mine.isEmpty() ? "{\"message\":0}" : answer(mine);
		} else if (call.equals("tracker")) {
			reply = track(params);
		} else {
			send(exchange, 404, new byte[0], null);
			return;
		}
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** Keeps each uploaded row "time,lat,lng,speed,battery,accuracy,extra" with the device that sent it. */
	private String track(Map<String, String> params) throws IOException {
		String longstr = params.getOrDefault("longstr", "");
		String[] rows = longstr.isEmpty() ? new String[0] : longstr.split("\\|");
		if (!String.valueOf(rows.length).equals(params.getOrDefault("rowcount", "0"))) {
			return "{\"message\":0}";
		}
		StringBuilder kept = new StringBuilder();
		for (String row : rows) {
			String[] cells = row.split(",", -1);
			if (cells.length != 7) return "{\"message\":0}";
			kept.append(params.get("imei")).append('\t').append(String.join("\t", cells)).append('\n');
		}
		Files.write(folder.resolve("received.tsv"), kept.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "{\"message\":1,\"data\":[]}";
	}

	private static String answer(List<Map<String, String>> rows) {
		StringBuilder json = new StringBuilder("{\"message\":1,\"data\":[");
		for (int i = 0; i < rows.size(); i++) {
			json.append(i > 0 ? ",{" : "{");
			String sep = "";
			for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
				json.append(sep).append(quote(e.getKey())).append(':').append(quote(e.getValue()));
				sep = ",";
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The request secret as the app computes it: the MD5 digest as a hex number. */
	private static String md5(String s) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			return new BigInteger(1, m.digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type)
			throws IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
