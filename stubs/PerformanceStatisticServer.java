/*
 * Stand-in for the statistics server behind serverUrl, which can't be had here: a small working
 * replacement, not the real server. It takes the JSON list of statistics that
 * PerformanceStatisticPoster POSTs, prints one statistic to a line and answers 200, or 400 when
 * the body is not a JSON list. Runs with the JDK alone: java stubs/PerformanceStatisticServer.java 18080
 */

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerformanceStatisticServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "18080");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object list;
			try {
				list = new PerformanceStatisticServer(body).document();
			} catch (RuntimeException e) {
				list = e.getMessage();
			}
			int status = list instanceof List ? 200 : 400;
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ("
					+ exchange.getRequestHeaders().getFirst("Content-Type") + ") -> " + status);
			if (status == 200) {
				for (Object item : (List<?>) list) {
					try {
						Map<?, ?> statistic = (Map<?, ?>) item;
						Map<?, ?> perfData = (Map<?, ?>) statistic.get("perfData");
						StringBuilder counters = new StringBuilder();
						for (Object kv : (List<?>) perfData.get("urlCounters")) {
							counters.append(' ').append(((Map<?, ?>) kv).get("k")).append('=').append(((Map<?, ?>) kv).get("v"));
						}
						System.out.println("  appId=" + statistic.get("appId") + " counter=" + statistic.get("counter")
								+ " ip=" + statistic.get("ip") + " date=" + perfData.get("date") + " time=" + perfData.get("time")
								+ " value=" + perfData.get("value") + " urlCounters:" + counters);
					} catch (RuntimeException e) {
						System.out.println("  not a statistic: " + item);
					}
				}
			} else {
				System.out.println("  not a JSON list: " + list);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("statistics stand-in listening on http://127.0.0.1:" + port + "/");
	}

	// a small JSON reader: objects, lists, strings, numbers, true, false and null
	private final String text;
	private int at;

	private PerformanceStatisticServer(String text) {
		this.text = text;
	}

	private Object document() {
		Object value = value();
		skipSpace();
		if (at != text.length()) {
			throw new IllegalArgumentException("text after the value at " + at);
		}
		return value;
	}

	private Object value() {
		skipSpace();
		if (at >= text.length()) {
			throw new IllegalArgumentException("no value at " + at);
		}
		char c = text.charAt(at);
		if (c == '{') {
			at++;
			Map<String, Object> object = new LinkedHashMap<>();
			if (!next('}')) {
				do {
					skipSpace();
					String key = string();
					expect(':');
					object.put(key, value());
				} while (next(','));
				expect('}');
			}
			return object;
		}
		if (c == '[') {
			at++;
			List<Object> list = new ArrayList<>();
			if (!next(']')) {
				do {
					list.add(value());
				} while (next(','));
				expect(']');
			}
			return list;
		}
		if (c == '"') {
			return string();
		}
		int start = at;
		while (at < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(at)) < 0) {
			at++;
		}
		String word = text.substring(start, at);
		switch (word) {
		case "true":
			return true;
		case "false":
			return false;
		case "null":
			return null;
		default:
			try {
				return new BigDecimal(word);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("no value at " + start);
			}
		}
	}

	private String string() {
		expect('"');
		StringBuilder string = new StringBuilder();
		try {
			for (char c; (c = text.charAt(at++)) != '"';) {
				if (c == '\\') {
					c = text.charAt(at++);
					int escape = "\"\\/bfnrt".indexOf(c);
					if (escape >= 0) {
						c = "\"\\/\b\f\n\r\t".charAt(escape);
					} else if (c == 'u') {
						c = (char) Integer.parseInt(text.substring(at, at += 4), 16);
					} else {
						throw new IllegalArgumentException("bad escape at " + at);
					}
				}
				string.append(c);
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException("unfinished string");
		}
		return string.toString();
	}

	private boolean next(char c) {
		skipSpace();
		if (at < text.length() && text.charAt(at) == c) {
			at++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!next(c)) {
			throw new IllegalArgumentException("expected " + c + " at " + at);
		}
	}

	private void skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}
}
