// Stand-in for the update site, which can't be reached here; not part of the updater.
// Start: java stubs/UpdateServer.java PORT DIR   (listens on 127.0.0.1:PORT)
// GET .../download.php?xml=true&type=CHANNEL lists each DIR/<channel>/fsiclient-VERSION.zip as a <client>;
// GET /files/<channel>/<zip> serves that zip. Everything is read from DIR at each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

	private static final Pattern ZIP_NAME = Pattern.compile("fsiclient-(.+)\\.zip");
	private static final Pattern TYPE = Pattern.compile("(?:^|&)type=([A-Za-z]+)");

	public static void main(String[] args) throws IOException {
		File dir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().endsWith("/download.php")) list(exchange, dir);
				else serve(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Update site stand-in on http://127.0.0.1:" + args[0] + " serving " + dir.getAbsolutePath());
	}

	private static void list(HttpExchange exchange, File dir) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Matcher type = TYPE.matcher(query == null ? "" : query);
		String channel = type.find() ? type.group(1).toLowerCase() : "";
		File[] zips = new File(dir, channel).listFiles();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<clients>\n");
		for (File zip : zips == null || channel.isEmpty() ? new File[0] : zips) {
			Matcher name = ZIP_NAME.matcher(zip.getName());
			if (!zip.isFile() || !name.matches()) continue;
			xml.append("<client><version>").append(name.group(1))
				.append("</version><date>").append(Instant.ofEpochMilli(zip.lastModified()).atZone(ZoneOffset.UTC).toLocalDate())
				.append("</date><size>").append(zip.length())
				.append("</size><name>").append(zip.getName())
				.append("</name><link>http://").append(exchange.getRequestHeaders().getFirst("Host"))
				.append("/files/").append(channel).append('/').append(zip.getName())
				.append("</link></client>\n");
		}
		byte[] body = xml.append("</clients>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void serve(HttpExchange exchange, File dir) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		File zip = parts.length == 4 && parts[1].equals("files") && parts[2].matches("[a-z]+") ? new File(new File(dir, parts[2]), parts[3]) : null;
		if (zip == null || !zip.isFile() || !ZIP_NAME.matcher(zip.getName()).matches()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, zip.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(zip.toPath(), out);
		}
	}

}
