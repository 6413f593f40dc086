package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Mongo.file;
import static support.Mongo.folder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import support.Child;
import support.Mongo;

/** Agent log requests, user login ids and re-backup queues in parablu001. */
class UserAndRebackupUtilitiesTest {

	@TempDir
	Path dir;

	private String agentLogsConfig(String action) throws Exception {
		return agentLogsConfig(action, "alice");
	}

	private String agentLogsConfig(String action, String userName) throws Exception {
		return Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "deviceName=laptop", "userName=" + userName,
				"action=" + action, "path=/tmp", "pullLogs=true", "pullHistoricalLogs=true", "pullDataBase=true",
				"pullSetUpLogs=false");
	}

	@Test
	void agentLogsPullRequestCreatesTheFlaggedEventsOnceForTheMatchingDevice() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		db.getCollection("DEVICE").insertMany(Arrays.asList(
				new Document("deviceUUID", "d1").append("userName", "alice").append("deviceName", "laptop"),
				new Document("deviceUUID", "d2").append("userName", "alice").append("deviceName", "desktop")));

		Child first = Child.run("Utility.com.parablu.AgentLogsUtilityNew", agentLogsConfig("pull_request"));

		List<String> actions = new ArrayList<>();
		for (Document event : db.getCollection("EVENT_HUB").find()) {
			assertEquals("d1", event.getString("actionToDeviceUUID"));
			assertEquals("CREATED", event.getString("actionStatus"));
			actions.add(event.getString("action"));
		}
		assertEquals(Arrays.asList("PULL_AGENTLOGS", "PULL_HISTORICAL_LOGS", "DATABASES"), actions);
		assertEquals(0, first.exitCode);

		Child second = Child.run("Utility.com.parablu.AgentLogsUtilityNew", agentLogsConfig("pull_request"));
		assertEquals(3, second.exitCode);
		assertEquals(3, db.getCollection("EVENT_HUB").countDocuments());

		Child unknown = Child.run("Utility.com.parablu.AgentLogsUtilityNew", agentLogsConfig("pull_request", "bob"));
		assertTrue(unknown.output.contains("No device found...."), unknown.output);
		assertTrue(unknown.output.contains("Status Code=404"), unknown.output);
		assertEquals(2, unknown.exitCode);
		assertEquals(3, db.getCollection("EVENT_HUB").countDocuments());
	}

	@Test
	void agentLogsGetLogsPrintsThePathOfTheNewestUpload() throws Exception {
		MongoCollection<Document> logs = Mongo.fresh("support").getCollection("SUPPORT_LOGS");
		Child none = Child.run("Utility.com.parablu.AgentLogsUtilityNew", agentLogsConfig("get_logs"));
		assertTrue(none.output.contains("logs not yet came...."), none.output);

		ObjectId newest = new ObjectId();
		logs.insertOne(new Document("_id", newest).append("userName", "alice").append("deviceName", "laptop").append("timeStamp", 20L));
		logs.insertOne(new Document("userName", "alice").append("deviceName", "laptop").append("timeStamp", 10L));
		logs.insertOne(new Document("userName", "bob").append("deviceName", "laptop").append("timeStamp", 30L));

		Child run = Child.run("Utility.com.parablu.AgentLogsUtilityNew", agentLogsConfig("get_logs"));
		assertTrue(run.output.contains("path : /parablu/support/bslogs/" + newest), run.output);
	}

	@Test
	void userOdbLoginIdUpdateFixesOnlyUsersWithError204() throws Exception {
		MongoCollection<Document> users = Mongo.fresh("parablu001").getCollection("USER");
		users.insertOne(new Document("userName", "alice").append("emailId", "alice@example.com").append("backupTargetErrorCode", 204));
		users.insertOne(new Document("userName", "bob").append("emailId", "bob@example.com").append("backupTargetErrorCode", 500));

		Child.run("Utility.com.parablu.UserOdbLoginIdUpdate",
				Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "updateFlag=true"));

		Document alice = users.find(new Document("userName", "alice")).first();
		assertEquals("alice@example.com", alice.getString("odbLoginId"));
		assertEquals(0, alice.getInteger("backupTargetErrorCode"));
		assertTrue(alice.getBoolean("backupTargetAssigned"));
		Document bob = users.find(new Document("userName", "bob")).first();
		assertFalse(bob.containsKey("odbLoginId"));
		assertEquals(500, bob.getInteger("backupTargetErrorCode"));
	}

	@Test
	void rebackupFromBkpBGQueuesTheGatewaysRowsOfTheListedDevices() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		ObjectId device = new ObjectId();
		db.getCollection("DEVICE").insertOne(new Document("_id", device).append("deviceUUID", "d1").append("destCollection", "BACKUP_1"));
		ObjectId queued = new ObjectId();
		db.getCollection("BACKUP_1").insertOne(file("d1", "C:/mail", "a.pst", 1, 1).append("_id", queued));
		db.getCollection("BACKUP_PG").insertMany(Arrays.asList(
				new Document("_id", queued).append("deviceUUID", "d1").append("gatewayName", "gw1").append("userName", "alice").append("fileName", "a.pst"),
				new Document("deviceUUID", "d1").append("gatewayName", "gw2").append("userName", "alice").append("fileName", "b.pst")));

		Child.run("Utility.com.parablu.RebackupFromBkpBG",
				Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "deviceUUIDValue=[d1, d9]", "gatewayName=gw1"));

		MongoCollection<Document> reBackup = db.getCollection("RE_BACKUP");
		assertEquals(1, reBackup.countDocuments());
		Document row = reBackup.find().first();
		assertEquals(queued, row.getObjectId("_id"));
		assertEquals("C:/mail", row.getString("devicePath"));
		assertEquals("a.pst", row.getString("fileName"));
		assertEquals(device.toString(), row.getString("deviceId"));
	}

	@Test
	void rebackupFromDeviceVersionQueuesPstFilesOfNewerClientsOnce() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		for (String[] device : new String[][] { { "new", "2.5.2.14" }, { "old", "2.5.2.13" } }) {
			db.getCollection("DEVICE").insertOne(new Document("deviceUUID", device[0]).append("clientVersion", device[1])
					.append("destCollection", "BACKUP_1").append("deleted", false).append("blocked", false));
			db.getCollection("BACKUP_1").insertMany(Arrays.asList(folder(device[0], "", "C:"),
					file(device[0], "C:", "mail.PST", 1, 1), file(device[0], "C:", "notes.txt", 1, 1)));
		}
		Set<String> expected = new TreeSet<>(Arrays.asList("C:/mail.PST"));
		for (int i = 0; i < 30; i++) {
			// folder f1 holds a file named like one in f0
			String[] names = { "a" + (i == 1 ? 0 : i) + ".pst", "b" + i + ".pst" };
			db.getCollection("BACKUP_1").insertOne(folder("new", "C:", "f" + i));
			for (String name : names) {
				db.getCollection("BACKUP_1").insertOne(file("new", "C:/f" + i, name, 1, 1));
				expected.add("C:/f" + i + "/" + name);
			}
		}
		String config = Child.properties(dir, "mongoIP=localhost", "mongoPort=27017");

		Child.run("Utility.com.parablu.RebackupFromDeviceVersion", config);

		MongoCollection<Document> reBackup = db.getCollection("RE_BACKUP");
		Set<String> queued = new TreeSet<>();
		for (Document row : reBackup.find()) {
			queued.add(row.getString("devicePath") + "/" + row.getString("fileName"));
		}
		assertEquals(expected, queued);
		assertEquals(expected.size(), reBackup.countDocuments());
		assertEquals(1, db.getCollection("DEVICE_RE_BACKUP_TEMP").countDocuments(new Document("deviceUUID", "new")));

		reBackup.drop();
		Child second = Child.run("Utility.com.parablu.RebackupFromDeviceVersion", config);
		assertTrue(second.output.contains("2.5.2.14 already done so continue"), second.output);
		assertEquals(0, reBackup.countDocuments());
	}
}
