// Stand-in for Microsoft 365 (its token service, OneDrive, SharePoint and Exchange), which can't be
// had here. It answers the two calls that the program makes, with no build:
//   java stubs/M365StandIn.java PORT FOLDER
// FOLDER holds the tenant's content as FOLDER/<deviceType>/<userName>/<fileName>.
//   POST /token  form client_id and client_secret: a fresh random token and its lifetime in seconds,
//                as {"access_token":"...","expires_in":3600}; 401 when either is missing.
//   POST /link/<deviceType>/<userName>/<fileName>: replaces that file by a link file holding the
//                request's body; 404 when the file does not exist.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers token requests and overwrites files under FOLDER with link bodies. Here any non-empty
 * client_id and client_secret get a token, whereas the Microsoft identity platform also checks the
 * secret against the registered app and requires grant_type before issuing one.
 */
public class M365StandIn {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws IOException {
		Path folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/token", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2 && !nameValue[1].isEmpty()) {
					form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
				}
			}
			if (!form.containsKey("client_id") || !form.containsKey("client_secret")) {
				reply(exchange, 401, "{\"error\":\"invalid_client\"}");
				return;
			}
			byte[] token = new byte[32];
			RANDOM.nextBytes(token);
			reply(exchange, 200, "{\"access_token\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(token) + "\",\"expires_in\":3600}");
		});
		server.createContext("/link/", exchange -> {
			String[] segments = exchange.getRequestURI().getRawPath().split("/");
			Path file = folder;
			for (int i = 2; i < segments.length; i++) {
				file = file.resolve(URLDecoder.decode(segments[i], StandardCharsets.UTF_8));
			}
			byte[] link = exchange.getRequestBody().readAllBytes();
			if (segments.length != 5 || !Files.isRegularFile(file)) {
				reply(exchange, 404, "no such file");
				return;
			}
			Files.write(file, link);
			reply(exchange, 200, "linked");
		});
		server.start();
		System.out.println("Microsoft 365 stand-in on port " + args[0] + " serving " + folder.toAbsolutePath());
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
