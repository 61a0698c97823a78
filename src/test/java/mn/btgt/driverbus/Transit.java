package mn.btgt.driverbus;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import transit.TransitServer;

/**
 * The transit server stand-in for a test: the one already started on -Dtransit.port, else one
 * started here on a free loopback port. The app's URLs reach it through the JVM's HTTP proxy.
 */
final class Transit {
	static final Path FOLDER = Paths.get("stubs/server/transit");
	private TransitServer server;

	void start() throws IOException {
		String port = System.getProperty("transit.port");
		if (port == null) {
			server = new TransitServer(0, FOLDER);
			port = String.valueOf(server.start());
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	void stop() {
		if (server != null) server.stop();
	}

	/** Points the app at a loopback port where nothing answers. */
	static void unreachable() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	static List<String> received() throws IOException {
		Path file = FOLDER.resolve("received.tsv");
		return Files.exists(file) ? Files.readAllLines(file) : List.of();
	}
}
