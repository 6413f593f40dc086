// Stand-in for the HTTPS servers the utilities reach, on 127.0.0.1:443 (the HTTP server of the
// com.squareup.okhttp3:mockwebserver package, which sends header names as written, as the Graph
// client needs), answering from a served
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
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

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

	public static MockWebServer start(int port, Path served) throws Exception {
		MockWebServer server = new MockWebServer();
		server.useHttps(sslContext().getSocketFactory(), false);
		server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				try {
					return answer(request, served);
				} catch (IOException | RuntimeException e) {
					return respond(500, "text/plain", String.valueOf(e).getBytes());
				}
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	private static MockResponse answer(RecordedRequest request, Path served) throws IOException {
		String authorization = request.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
			return respond(401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}".getBytes());
		}
		String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
		URI uri = URI.create("https://" + host + request.getPath());
		if (host.equals("graph.microsoft.com")) {
			return GraphFolder.answer(uri.getPath(), uri.getRawQuery(), served.resolve("graph"));
		}
		Matcher libraryFile = LIBRARY_FILE.matcher(uri.getPath());
		if (!libraryFile.matches()) {
			return respond(404, "text/plain", "Not found".getBytes());
		}
		Path file = Paths.get(served.toString(), (libraryFile.group(1) + "/" + libraryFile.group(2)).split("/+"));
		if (file.normalize().startsWith(served.normalize()) && Files.isRegularFile(file)) {
			return respond(200, "application/octet-stream", Files.readAllBytes(file));
		}
		return respond(404, "text/plain", "File Not Found.".getBytes());
	}

	static MockResponse respond(int status, String contentType, byte[] body) {
		return new MockResponse().setResponseCode(status).setHeader("Content-Type", contentType)
				.setBody(new Buffer().write(body));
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
