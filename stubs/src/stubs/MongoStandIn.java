// Stand-in for the backup server's MongoDB, which can't be had here: the in-memory server of the
// de.bwaldvogel:mongo-java-server package, with the server side of SCRAM-SHA-1 (saslStart,
// saslContinue) added, since the 3.12 driver logs in whenever a URI carries a user. It listens on
// 127.0.0.1:27017 and 127.0.0.1:48765, both ports on one set of data, and runs until stopped.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class MongoStandIn {

	static final int[] PORTS = { 27017, 48765 };

	/** The users the utilities' URIs carry; each may log in on any database. */
	static final Map<String, String> USERS = Map.of("dbuser", "PASSWORD_PLACEHOLDER", "USERNAME", "PASSWORD",
			"MONGO_USER", "MONGO_PASSWORD", "<username>", "<password>", "<user>", "<password>",
			"<mongo-user>", "<mongo-password>", "dbUser", "dbPassword");

	private static final int ITERATIONS = 10000;
	private static final int AUTHENTICATION_FAILED = 18;

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("MongoDB stand-in listening on 127.0.0.1 ports 27017 and 48765");
		Thread.currentThread().join();
	}

	public static void start() {
		ScramMemoryBackend backend = new ScramMemoryBackend();
		for (int port : PORTS) {
			new MongoServer(backend).bind("127.0.0.1", port);
		}
	}

	/** One SCRAM-SHA-1 conversation on one connection. */
	private static class Conversation {
		String clientFirstBare;
		String serverFirst;
		String nonce;
		byte[] saltedPassword;
		boolean proven;
	}

	static class ScramMemoryBackend extends MemoryBackend {

		private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
		private final SecureRandom random = new SecureRandom();

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
			if (command.equals("saslStart")) {
				return saslStart(channel, query);
			}
			if (command.equals("saslContinue")) {
				return saslContinue(channel, query);
			}
			return super.handleCommand(channel, databaseName, command, query);
		}

		@Override
		public void handleClose(Channel channel) {
			conversations.remove(channel);
			super.handleClose(channel);
		}

		private Document saslStart(Channel channel, Document query) {
			if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
				throw new MongoServerError(2, "Unsupported mechanism " + query.get("mechanism"));
			}
			String clientFirst = payload(query);
			Conversation conversation = new Conversation();
			conversation.clientFirstBare = clientFirst.substring(clientFirst.indexOf("n=", 2));
			String user = attribute(conversation.clientFirstBare, 'n').replace("=2C", ",").replace("=3D", "=");
			String password = USERS.get(user);
			if (password == null) {
				throw new MongoServerError(AUTHENTICATION_FAILED, "Authentication failed.");
			}
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			byte[] serverNonce = new byte[24];
			random.nextBytes(serverNonce);
			conversation.nonce = attribute(conversation.clientFirstBare, 'r') + Base64.getEncoder().encodeToString(serverNonce);
			conversation.serverFirst = "r=" + conversation.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
			conversation.saltedPassword = hi(DigestUtils.md5Hex(user + ":mongo:" + password), salt);
			conversations.put(channel, conversation);
			return reply(conversation.serverFirst, false);
		}

		private Document saslContinue(Channel channel, Document query) {
			Conversation conversation = conversations.get(channel);
			if (conversation == null) {
				throw new MongoServerError(AUTHENTICATION_FAILED, "No SASL session state found");
			}
			if (conversation.proven) {
				conversations.remove(channel);
				return reply("", true);
			}
			String clientFinal = payload(query);
			int proofAt = clientFinal.lastIndexOf(",p=");
			String withoutProof = clientFinal.substring(0, proofAt);
			byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
			String authMessage = conversation.clientFirstBare + "," + conversation.serverFirst + "," + withoutProof;
			byte[] clientKey = hmac(conversation.saltedPassword, "Client Key");
			byte[] storedKey = sha1(clientKey);
			byte[] clientSignature = hmac(storedKey, authMessage);
			byte[] claimedKey = new byte[proof.length];
			for (int i = 0; i < proof.length; i++) {
				claimedKey[i] = (byte) (proof[i] ^ clientSignature[i % clientSignature.length]);
			}
			if (!conversation.nonce.equals(attribute(withoutProof, 'r')) || !Arrays.equals(sha1(claimedKey), storedKey)) {
				conversations.remove(channel);
				throw new MongoServerError(AUTHENTICATION_FAILED, "Authentication failed.");
			}
			conversation.proven = true;
			byte[] serverSignature = hmac(hmac(conversation.saltedPassword, "Server Key"), authMessage);
			return reply("v=" + Base64.getEncoder().encodeToString(serverSignature), false);
		}

		private static Document reply(String payload, boolean done) {
			Document reply = new Document("conversationId", 1);
			reply.put("done", done);
			reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
			reply.put("ok", 1.0);
			return reply;
		}

		private static String payload(Document query) {
			Object payload = query.get("payload");
			byte[] bytes = payload instanceof BinData ? ((BinData) payload).getData() : (byte[]) payload;
			return new String(bytes, StandardCharsets.UTF_8);
		}

		/** The value of "k=" in a comma-separated SCRAM message. */
		private static String attribute(String message, char key) {
			for (String part : message.split(",")) {
				if (part.length() > 1 && part.charAt(0) == key && part.charAt(1) == '=') {
					return part.substring(2);
				}
			}
			throw new MongoServerError(AUTHENTICATION_FAILED, "Malformed SCRAM message");
		}

		private static byte[] hi(String password, byte[] salt) {
			try {
				PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 160);
				return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] hmac(byte[] key, String text) {
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key, "HmacSHA1"));
				return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] sha1(byte[] bytes) {
			try {
				return MessageDigest.getInstance("SHA-1").digest(bytes);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
