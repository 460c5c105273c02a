// Stand-in for the ROM download server that the program names: serves the
// ROM files of a folder on this machine. The program reaches it through the
// JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Run: java stubs/DownloadServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class DownloadServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	// /a.php sends the ROM that d names, NAME or NAME.nes; other paths the file
	private static void answer(HttpExchange exchange, File folder) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String name = path.substring(1);
		if (path.equals("/a.php") && query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("d=")) {
					name = URLDecoder.decode(pair.substring(2), "ISO-8859-1");
				}
			}
		}
		File file = new File(folder, name);
		if (!file.isFile()) {
			file = new File(folder, name + ".nes");
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
		exchange.close();
	}
}
