// Stand-in for paramail, the mail service CheckBackupSize reaches: plain HTTP on a local port that
// takes PUT /paramail/send/mail/ with the EmailProps JSON and delivers one mail per recipient into
// an outbox folder, one file a mail, printing each as well.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ParamailStandIn {

	public static final int PORT = 8025;

	/** args: [outbox folder, default "target/stubs/outbox"] [port, default 8025] */
	public static void main(String[] args) throws IOException {
		Path outbox = Paths.get(args.length > 0 ? args[0] : "target/stubs/outbox");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(port, outbox);
		System.out.println("paramail stand-in on http://127.0.0.1:" + port + "/ delivering into " + outbox.toAbsolutePath());
	}

	public static HttpServer start(int port, Path outbox) throws IOException {
		Files.createDirectories(outbox);
		AtomicInteger delivered = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/paramail/send/mail/", exchange -> {
			try {
				if (!"PUT".equals(exchange.getRequestMethod())) {
					respond(exchange, 405);
					return;
				}
				JsonNode mail = new ObjectMapper().readTree(exchange.getRequestBody());
				for (JsonNode recipient : mail.path("recipents")) {
					String text = "to: " + recipient.path("email").asText() + "\nuser: " + recipient.path("userName").asText()
							+ "\naction: " + mail.path("action").asText() + "\nfileName: " + mail.path("fileName").asText()
							+ "\ntoUser: " + mail.path("toUser").asText() + "\n";
					Files.write(outbox.resolve("mail-" + delivered.incrementAndGet() + ".txt"), text.getBytes(StandardCharsets.UTF_8));
					System.out.println("paramail delivered:\n" + text);
				}
				respond(exchange, 200);
			} catch (IOException e) {
				respond(exchange, 400);
			}
		});
		server.start();
		return server;
	}

	private static void respond(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
