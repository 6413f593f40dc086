/*
 * Runs CheckBackupSize as a child process against a local MongoDB and a local HTTP server from
 * ParamailStandIn that leaves each mail as a file in a temporary outbox, then checks the printed
 * percentage and the mails. Each test seeds a storage limit in parablu and device overviews and
 * users in parablu001, so the expected percentage and recipients follow from those rows.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpServer;

import stubs.ParamailStandIn;
import support.Child;
import support.Mongo;

class CheckBackupSizeTest {

	@TempDir
	Path outbox;

	HttpServer paramail;

	@BeforeEach
	void seed() throws Exception {
		paramail = ParamailStandIn.start(0, outbox);
		// Limit 1000 KB. The two live overviews sum to 900 + 59 = 959, and the deleted device's
		// 500 is expected to be left out, giving 959 * 100 / 1000 = 95.9, printed as 95.
		Mongo.fresh("parablu").getCollection("CLOUD_PROPERTIES").insertOne(new Document("storageLimitInKb", 1000L));
		MongoDatabase db = Mongo.fresh("parablu001");
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(overview(false).append("storageUtilized", 900L));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(overview(false).append("storageUtilized", 59L));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(overview(true).append("storageUtilized", 500L));
		// Only admin1 and admin2 are both admin and active; retired is inactive and member is not
		// an admin, so exactly these two should get mail.
		db.getCollection("USER").insertOne(user("admin1", true, true));
		db.getCollection("USER").insertOne(user("admin2", true, true));
		db.getCollection("USER").insertOne(user("retired", true, false));
		db.getCollection("USER").insertOne(user("member", false, true));
	}

	@AfterEach
	void stop() {
		paramail.stop(0);
	}

	private static Document overview(boolean deviceDeleted) {
		return new Document("isDeviceDeleted", deviceDeleted).append("isUserDeleted", false);
	}

	private static Document user(String name, boolean admin, boolean active) {
		return new Document("userName", name).append("emailId", name + "@example.com").append("admin", admin).append("active", active);
	}

	private Child check(String threshold) throws Exception {
		return Child.run("Utility.com.parablu.CheckBackupSize", "localhost", "27017", threshold,
				"http://127.0.0.1:" + paramail.getAddress().getPort());
	}

	/**
	 * Sorts the outbox files by name before reading, so which mail is checked first does not
	 * depend on directory listing order.
	 */
	private List<String> mails() throws Exception {
		List<String> mails = new ArrayList<>();
		try (Stream<Path> files = Files.list(outbox)) {
			for (Path file : files.sorted().collect(Collectors.toList())) {
				mails.add(Files.readString(file));
			}
		}
		return mails;
	}

	@Test
	void overTheThresholdEachActiveAdminIsMailed() throws Exception {
		Child run = check("80");

		assertTrue(run.output.contains("percent=95"), run.output);
		List<String> mails = mails();
		assertEquals(2, mails.size());
		assertTrue(mails.get(0).startsWith("to: admin1@example.com\nuser: admin1\naction: overall-backup-limit-reached\nfileName: 95\n"));
		assertTrue(mails.get(1).startsWith("to: admin2@example.com\nuser: admin2\n"));
	}

	@Test
	void atOrBelowTheThresholdNoMailIsSent() throws Exception {
		// A percentage of 95 is not above a threshold of 95, so the run should finish without
		// sending anything.
		Child run = check("95");

		assertTrue(run.output.contains(".....finishing checkbackupsize........."), run.output);
		assertEquals(0, mails().size());
	}

	@Test
	void threeArgumentsPrintTheUsageAndEndTheRun() throws Exception {
		Child run = Child.run("Utility.com.parablu.CheckBackupSize", "localhost", "27017", "80");

		assertEquals(" mongoIP/ mongoPort/ maxPercentage/ paramailURL/\n", run.output);
		// A process exit status keeps only its low eight bits, so an exit code of 400 is seen here
		// as 400 & 0xFF = 144.
		assertEquals(400 & 0xFF, run.exitCode);
	}
}
