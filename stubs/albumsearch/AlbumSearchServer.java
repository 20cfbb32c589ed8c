// Stand-in for the album search web service that DownloadCoverArt asks (an iTunes-style search):
// a local HTTP server from the JDK. For search?term=<artist>&entity=album, by GET or POST, it
// answers {"results":[...]} with artistName, collectionName and artworkUrl100 for each album of
// its catalogue file (artist, album and colour, tab-separated) whose artist contains the term, in
// any case; at each artworkUrl100 it serves that album's artwork, a small solid-colour PNG.
// Tests and StartApp start it on a free port and point the app's "searchurl" setting at it.
package albumsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumSearchServer {

	private final List<String[]> albums = new ArrayList<String[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public AlbumSearchServer(Path catalogue, int port) throws IOException {
		for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				albums.add(line.split("\t"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/search", this::search);
		server.createContext("/artwork/", this::artwork);
		server.start();
	}

	/** The address of the search, as the app's setting takes it. */
	public String searchUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search";
	}

	/** The path and query of each request served so far, in order. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void search(HttpExchange ex) throws IOException {
		String term = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("term="))
				term = URLDecoder.decode(pair.substring(5), "UTF-8").toLowerCase();
		JSONArray results = new JSONArray();
		try {
			for (int i = 0; i < albums.size(); i++) {
				String[] a = albums.get(i);
				if (!term.isEmpty() && a[0].toLowerCase().contains(term))
					results.put(new JSONObject().put("wrapperType", "collection").put("artistName", a[0])
							.put("collectionName", a[1])
							.put("artworkUrl100", "http://127.0.0.1:" + server.getAddress().getPort() + "/artwork/" + i + ".png"));
			}
			send(ex, 200, "application/json",
					new JSONObject().put("resultCount", results.length()).put("results", results).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void artwork(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/artwork/".length());
		int i;
		try {
			i = Integer.parseInt(name.substring(0, name.length() - ".png".length()));
		} catch (RuntimeException e) {
			i = -1;
		}
		if (!name.endsWith(".png") || i < 0 || i >= albums.size()) {
			send(ex, 404, "text/plain", "no such artwork".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		int colour = Integer.parseInt(albums.get(i)[2], 16);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		requests.add(ex.getRequestURI().toString());
		ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
