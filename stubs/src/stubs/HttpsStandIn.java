// Stand-in for the HTTPS servers the utilities reach, on 127.0.0.1:443, answering from a served
// folder: the OneDrive document library of tenant-my.example (ChunkSizeCheck's
// GetFolderByServerRelativeUrl(...)/Files(...)/$value downloads) and, for graph.microsoft.com, the
// few Microsoft Graph calls OneDriveFolderSizeUpdate makes (see GraphFolder). A request without a
// bearer token gets 401. Its certificate is made with keytool when it starts, for the names
// tenant-my.example, graph.microsoft.com and localhost, and target/stubs/truststore.jks (password
// changeit) is written beside it for the utilities' -Djavax.net.ssl.trustStore.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpsStandIn {

	static final Path KEYS = Paths.get("target/stubs");
	static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern LIBRARY_FILE = Pattern
			.compile(".*/GetFolderByServerRelativeUrl\\('(.*)'\\)/Files\\('(.*)'\\)/\\$value");

	/** args: [served folder, default "target/stubs/served"] */
	public static void main(String[] args) throws Exception {
		Path served = Paths.get(args.length > 0 ? args[0] : "target/stubs/served");
		start(443, served);
		System.out.println("HTTPS stand-in on 127.0.0.1:443 serving " + served.toAbsolutePath() + "; truststore "
				+ KEYS.resolve("truststore.jks").toAbsolutePath());
	}

	public static HttpsServer start(int port, Path served) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", exchange -> {
			try {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
					respond(exchange, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}".getBytes());
					return;
				}
				String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				String path = exchange.getRequestURI().getPath();
				Matcher libraryFile = LIBRARY_FILE.matcher(path);
				if (host.equals("graph.microsoft.com")) {
					GraphFolder.answer(exchange, served.resolve("graph"));
				} else if (libraryFile.matches()) {
					Path file = Paths.get(served.toString(), (libraryFile.group(1) + "/" + libraryFile.group(2)).split("/+"));
					if (file.normalize().startsWith(served.normalize()) && Files.isRegularFile(file)) {
						respond(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
					} else {
						respond(exchange, 404, "text/plain", "File Not Found.".getBytes());
					}
				} else {
					respond(exchange, 404, "text/plain", "Not found".getBytes());
				}
			} catch (RuntimeException e) {
				respond(exchange, 500, "text/plain", String.valueOf(e).getBytes());
			}
		});
		server.start();
		return server;
	}

	static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A new key pair and certificate, and the truststore that holds the certificate. */
	private static SSLContext sslContext() throws Exception {
		Files.createDirectories(KEYS);
		Path keystore = KEYS.resolve("keystore.p12");
		Path certificate = KEYS.resolve("standin.cer");
		Path truststore = KEYS.resolve("truststore.jks");
		for (Path old : Arrays.asList(keystore, certificate, truststore)) {
			Files.deleteIfExists(old);
		}
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=tenant-my.example", "-ext", "SAN=dns:tenant-my.example,dns:graph.microsoft.com,dns:localhost",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit");
		keytool("-exportcert", "-alias", "standin", "-keystore", keystore.toString(), "-storepass", "changeit",
				"-file", certificate.toString());
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
				"-keystore", truststore.toString(), "-storepass", "changeit");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}
}
