// Stand-in for the album art web servers, on 127.0.0.1:80 over a small catalogue file (lines of
// artist|album|RRGGBB, then |size for images other than 200 pixels square): the search pages of
// www.albumart.org, the images of ecx.images-amazon.com, each a JPEG in its entry's colour, and
// the product advertising endpoint ecs.amazonaws.com/onca/xml, which checks the request's
// signature against the aws.secretKey setting. The hosts file beside it points those names here.
package stubs;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ArtServer {
	private static final String IMAGES = "http://ecx.images-amazon.com/images/I/";
	private static final String NO_COVER = IMAGES + "11J2DMYABHL.jpg";

	private final List<String[]> mCatalogue = new ArrayList<String[]>();
	private final HttpServer mServer;

	public ArtServer(String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue))) {
			mCatalogue.add(line.split("\\|"));
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The image name and item id of catalogue entry i. */
	private static String id(int i) {
		return "B00ART" + (100 + i);
	}

	/** The catalogue entry of the given id, or -1. */
	private int entry(String id) {
		for (int i = 0; i < mCatalogue.size(); i++) {
			if (id(i).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** The entries whose artist and album hold every word of the search. */
	private List<Integer> find(String search) {
		List<String> words = Arrays.asList(search.toLowerCase().trim().split("\\s+"));
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < mCatalogue.size(); i++) {
			String[] entry = mCatalogue.get(i);
			List<String> held = Arrays.asList((entry[0] + " " + entry[1]).toLowerCase().split("\\s+"));
			if (held.containsAll(words)) {
				found.add(i);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		int image = entry(path.replaceFirst("^/images/I/(.*)\\.jpg$", "$1"));
		Map<String, String> params = new HashMap<String, String>();
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
		}

		if (host.equals("www.albumart.org") && path.equals("/index.php")) {
			// Each match as a thumbnail, twice as the full image and as a low-resolution GIF; the
			// no-cover image alone when nothing matches.
			StringBuilder page = new StringBuilder("<html><body>\n");
			for (int i : find(params.get("srchkey"))) {
				String url = IMAGES + id(i);
				page.append("<a href=\"" + url + ".jpg\"><img src=\"" + url + "._SL160_.jpg\"></a>\n");
				page.append("<a href=\"" + url + ".jpg\">" + mCatalogue.get(i)[1] + "</a>\n");
				page.append("<img src=\"" + url + ".gif\">\n");
			}
			if (page.indexOf(IMAGES) < 0) {
				page.append("<img src=\"" + NO_COVER + "\">\n");
			}
			send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("ecx.images-amazon.com") && image >= 0) {
			String[] entry = mCatalogue.get(image);
			int size = entry.length > 3 ? Integer.parseInt(entry[3]) : 200;
			BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			int colour = Integer.parseInt(entry[2], 16);
			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					picture.setRGB(x, y, colour);
				}
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(picture, "jpg", jpeg);
			send(exchange, 200, "image/jpeg", jpeg.toByteArray());
		} else if (host.equals("ecs.amazonaws.com") && path.equals("/onca/xml")) {
			// Only the signature is checked here. The real service also refuses requests whose
			// Timestamp has expired, which this stub never reads.
			if (!signed(host, path, query, params.get("Signature"))) {
				send(exchange, 403, "text/xml", "<Error>SignatureDoesNotMatch</Error>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<" + params.get("Operation") + "Response><Items>");
			if ("ItemSearch".equals(params.get("Operation"))) {
				List<Integer> found = find(params.get("Keywords").replace('+', ' '));
				if (!found.isEmpty()) {
					// The stub answers ItemSearch with the first match only, while the real
					// service returns a page of up to ten items.
					xml.append("<Item><ASIN>" + id(found.get(0)) + "</ASIN></Item>");
				}
			} else if (entry(params.get("ItemId")) >= 0) {
				String id = params.get("ItemId");
				// The size is always given as 500 pixels here, whatever the image's real size.
				xml.append("<Item><ASIN>" + id + "</ASIN><LargeImage><URL>" + IMAGES + id
						+ ".jpg</URL><Height Units=\"pixels\">500</Height>"
						+ "<Width Units=\"pixels\">500</Width></LargeImage></Item>");
			}
			send(exchange, 200, "text/xml", xml.append("</Items></" + params.get("Operation") + "Response>").toString()
					.getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Signs "GET", the host, the path and the sorted query without its signature, and compares. */
	private static boolean signed(String host, String path, String query, String signature) {
		List<String> params = new ArrayList<String>(Arrays.asList(query.split("&")));
		params.removeIf(param -> param.startsWith("Signature="));
		params.sort(Comparator.comparing(param -> param.substring(0, param.indexOf('='))));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(System.getProperty("aws.secretKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String data = "GET\n" + host + "\n" + path + "\n" + String.join("&", params);
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
