// Stand-in for the rates server that the app loads currency rates from (it can't be had here).
// Answers GET /CurrencyV2.plist from a plain rates file, read anew on each request: one currency a
// line, its English name and then its rate per US dollar, e.g. "British Pound 0.79".
// Start: java stubs/rates-server/RatesServer.java PORT RATES_FILE
package ratesserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

public class RatesServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Rates server on http://127.0.0.1:" + server.getAddress().getPort() + "/CurrencyV2.plist");
	}

	/** Serves on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, Path ratesFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/CurrencyV2.plist", exchange -> {
			byte[] body = plist(ratesFile).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * The app keeps the third line only, and reads each dict at fixed parser steps: so the whole
	 * plist stands on line 3, with no whitespace between tags, and each dict has four pairs, the
	 * name first and the rate second.
	 */
	static String plist(Path ratesFile) throws IOException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><array>");
		for (String line : Files.readAllLines(ratesFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty()) continue;
			int cut = line.lastIndexOf(' ');
			body.append("<dict><key>name</key><string>").append(escape(line.substring(0, cut).trim()))
				.append("</string><key>rate</key><real>").append(escape(line.substring(cut + 1)))
				.append("</real><key>base</key><string>US Dollar</string><key>date</key><date>")
				.append(LocalDate.now()).append("</date></dict>");
		}
		return body.append("</array></plist>\n").toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
