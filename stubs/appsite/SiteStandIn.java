// Stand-in for the app's web site (https://appsite.example), which can't be had here: a small HTTP server
// on this machine. It answers the app's free-text questions from the bus lines in lines.txt beside it, and
// serves the files under res/ beside it (res/whatsnew.txt). Start it from the project root with
//   java stubs/appsite/SiteStandIn.java 8080
// and point the app at it with the system property busmaps.site=http://127.0.0.1:8080
package appsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SiteStandIn {

	static final String FOLDER = "stubs/appsite";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		Map<String, List<String>> lines = readLines();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/freetext", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String question = URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
			String html = answer(lines, question).replace("\\", "\\\\").replace("\"", "\\\"");
			send(exchange, 200, "{\"result\":\"" + html + "\"}");
		});
		server.createContext("/res/", exchange -> {
			Path file = Paths.get(FOLDER, exchange.getRequestURI().getPath());
			if (Files.isRegularFile(file))
				send(exchange, 200, Files.readString(file));
			else
				send(exchange, 404, "not found");
		});
		server.start();
		return server;
	}

	// line number -> its stops in order, each "Hebrew name|English name"
	static Map<String, List<String>> readLines() throws IOException {
		Map<String, List<String>> lines = new LinkedHashMap<>();
		for (String row : Files.readAllLines(Paths.get(FOLDER, "lines.txt"))) {
			if (row.isBlank() || row.startsWith("#"))
				continue;
			String[] parts = row.split(":", 2);
			lines.put(parts[0].trim(), Arrays.asList(parts[1].trim().split("\\s*;\\s*")));
		}
		return lines;
	}

	// The first known stop the question names is the origin, the second the destination; the answer names
	// each line that calls at the origin and later at the destination, with the stops between them.
	static String answer(Map<String, List<String>> lines, String question) {
		String text = question.toLowerCase(Locale.ROOT);
		TreeMap<Integer, String[]> named = new TreeMap<>(); // place in the question -> {stop, language}
		for (List<String> stops : lines.values())
			for (String stop : stops)
				for (int language = 0; language < 2; language++) {
					int at = text.indexOf(name(stop, language).toLowerCase(Locale.ROOT));
					if (at >= 0)
						named.put(at, new String[] {stop, String.valueOf(language)});
				}
		if (named.size() < 2)
			return "לא מצאנו בשאלה תחנת מוצא ותחנת יעד, לחץ כאן לדוגמאות<br>no origin and destination stops found in the question";
		Iterator<String[]> it = named.values().iterator();
		String from = it.next()[0];
		String to = it.next()[0];
		int language = Integer.parseInt(named.firstEntry().getValue()[1]);
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, List<String>> line : lines.entrySet()) {
			List<String> stops = line.getValue();
			int origin = stops.indexOf(from);
			int destination = stops.indexOf(to);
			if (origin < 0 || destination <= origin)
				continue;
			result.append("קו ").append(line.getKey()).append(": ");
			for (int i = origin; i <= destination; i++)
				result.append(name(stops.get(i), language)).append(i < destination ? ", " : "<br>");
		}
		if (result.length() == 0)
			return "אין קו מ" + name(from, 0) + " ל" + name(to, 0) + "<br>no line goes from " + name(from, 1) + " to " + name(to, 1);
		return result.toString();
	}

	// 0: the Hebrew name, 1: the English one
	static String name(String stop, int language) {
		return stop.split("\\|")[language];
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
