/*
 * Runs the device size utilities as child processes on a fresh parablu001 and checks the sizes
 * they write to LATEST_DEVICE_BACKUP_INFO and DEVICE_BACKUP_OVERVIEW or print. Most tests seed a
 * device through seedDevice, whose rows give an all-versions total of 10 + 12 + 5 = 27 and a
 * latest-versions total of 12 + 5 = 17, and the expected values are built from those two.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Mongo.file;
import static support.Mongo.folder;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import support.Child;
import support.Mongo;

/** The utilities that recompute device sizes and overviews in parablu001. */
class DeviceSizeUtilitiesTest {

	@TempDir
	Path dir;

	/** Device uuid with two versions (10 then 12) of C:/docs/a.txt and one b.txt of 5, in BACKUP_uuid. */
	private static void seedDevice(MongoDatabase db, String uuid) {
		// destCollection names the collection that holds the device's backup rows; the utilities
		// are expected to reach BACKUP_uuid through this DEVICE row.
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", uuid).append("destCollection", "BACKUP_" + uuid)
				.append("userName", "user1"));
		db.getCollection("BACKUP_" + uuid).insertMany(Arrays.asList(folder(uuid, "C:", "docs"),
				file(uuid, "C:/docs", "a.txt", 10, 1), file(uuid, "C:/docs", "a.txt", 12, 2),
				file(uuid, "C:/docs", "b.txt", 5, 1)));
	}

	private static long latestVersionsSize(MongoDatabase db, String uuid) {
		return db.getCollection("LATEST_DEVICE_BACKUP_INFO").find(new Document("deviceUUID", uuid)).first()
				.getLong("latestVersionsSize");
	}

	private static Document overview(MongoDatabase db, String uuid) {
		return db.getCollection("DEVICE_BACKUP_OVERVIEW").find(new Document("deviceUUID", uuid)).first();
	}

	@Test
	void decoupleDevicesRecomputesDecoupledAndZeroSizedDevices() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		seedDevice(db, "decoupled");
		seedDevice(db, "zero");
		MongoCollection<Document> latest = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		// Both rows start with stale values, 99 for the decoupled device and 0 for the other; both
		// must come back as 17.
		latest.insertOne(new Document("deviceUUID", "decoupled").append("isDecoupled", true).append("latestVersionsSize", 99L));
		latest.insertOne(new Document("deviceUUID", "zero").append("latestVersionsSize", 0L));

		Child.run("Utility.com.parablu.DecoupleDevicesUtility", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017"));

		assertEquals(17, latestVersionsSize(db, "decoupled"));
		assertEquals(17, latestVersionsSize(db, "zero"));
		// Still two rows: the sizes are rewritten in place rather than added as new rows.
		assertEquals(2, latest.countDocuments());
	}

	@Test
	void deleteMultipleBkpOverviewKeepsTheOldestOverviewOfADevice() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		// Two ObjectIds built from different timestamps; the one from the smaller timestamp counts
		// as older.
		ObjectId older = new ObjectId(new Date(1_500_000_000_000L));
		ObjectId newer = new ObjectId(new Date(1_600_000_000_000L));
		// The newer id is inserted first, so keeping the older one cannot come from keeping the
		// first row inserted.
		for (ObjectId id : new ObjectId[] { newer, older }) {
			db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("_id", id).append("deviceUUID", "d1")
					.append("userName", "user1").append("deviceName", "laptop"));
		}

		Child.run("Utility.com.parablu.DeleteMultipleBkpOverview", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017"));

		assertEquals(1, db.getCollection("DEVICE_BACKUP_OVERVIEW").countDocuments());
		assertEquals(older, overview(db, "d1").getObjectId("_id"));
	}

	@Test
	void getTotalSizeandRestorableSizePrintsAllAndLatestVersionSizes() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", "d1").append("destCollection", "BACKUP_d1"));
		// Sizes are 3 and 4 for two versions of a.wim, the second with sizeInBytes 4000, and 5 for
		// boot.ini.
		db.getCollection("BACKUP_d1").insertMany(Arrays.asList(folder("d1", "e:/x64/sources", "boot"),
				file("d1", "e:/x64/sources/boot", "a.wim", 3, 1),
				file("d1", "e:/x64/sources/boot", "a.wim", 4, 2).append("sizeInBytes", 4000L),
				folder("d1", "", "C:"), file("d1", "C:", "boot.ini", 5, 1)));

		Child run = Child.run("Utility.com.parablu.GetTotalSizeandRestorableSize",
				Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "deviceUUID=[d1]"));

		// Total size is 3 + 4 + 5 = 12. In bytes, each size without sizeInBytes counts as size *
		// 1024, so 3072 + 4000 + 5120 = 12192. Latest versions are 4 + 5 = 9, or 4000 + 5120 =
		// 9120 bytes. No two folders share a path, so the duplicate count is 0.
		assertTrue(run.output.contains("Duplicate folders count:0 |Total size:12 |Total size in bytes:12192 |latestFileSizes:9"
				+ " |latestFileSizesInbytes:9120 |for deviceUUID:d1"), run.output);
	}

	@Test
	void latestStorageUtilizedStagesSizesThenAppliesTheirChangeToProduction() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		seedDevice(db, "d1");
		// a version without lastServerModifiedTime
		db.getCollection("BACKUP_d1").insertOne(folder("d1", "C:/docs", "c.txt").append("folder", false).append("size", 1L));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", "d1").append("storageUtilized", 30L));
		db.getCollection("LATEST_DEVICE_BACKUP_INFO").insertOne(new Document("deviceUUID", "d1").append("isDecoupled", false)
				.append("latestVersionsSize", 15L));
		db.getCollection("BACKUP_PG").insertOne(new Document("deviceUUID", "d1").append("size", 2048L));

		Child.run("Utility.com.parablu.LatestStorageUtilized", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017",
				"updateStorageUtilized=true", "latestVerStorageUtilized=true"));

		Document staged = db.getCollection("NEW_DEVICE_BACKUP_OVERVIEW").find().first();
		// Staged values are all versions 27 + 1 = 28 and latest 17 + 1 = 18, each next to the
		// production value it would replace, 30 and 15.
		assertEquals(28, staged.getLong("storageUtilized"));
		assertEquals(30, staged.getLong("existingStorageUtilized"));
		assertEquals(18, staged.getLong("latestVersionStorageUtilized"));
		assertEquals(15, staged.getLong("existingLatestVersionStorageUtilized"));

		// a backup lands between the two runs: production keeps it and swaps the staged old total for the new
		db.getCollection("DEVICE_BACKUP_OVERVIEW").updateOne(new Document("deviceUUID", "d1"),
				new Document("$set", new Document("storageUtilized", 35L)));
		Child.run("Utility.com.parablu.LatestStorageUtilized", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017",
				"updateProdTable=true", "updatePgSize=true", "updateOverview=true"));

		// Production applies the staged change instead of overwriting: 35 - 30 + 28 = 33, so the 5
		// added after the first run is kept.
		assertEquals(33, overview(db, "d1").getLong("storageUtilized"));
		// 2048 bytes in BACKUP_PG, divided by 1024, gives 2.
		assertEquals(2, overview(db, "d1").getLong("storageUtilizedInPg"));
		assertEquals(18, latestVersionsSize(db, "d1"));
		// The staged storageUtilized belongs in the overview only; the latest info row must not
		// gain that key.
		assertFalse(db.getCollection("LATEST_DEVICE_BACKUP_INFO").find().first().containsKey("storageUtilized"));
	}

	@Test
	void negativeVersionUtilityWritesLatestVersionsSizeAndStorageUtilized() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		seedDevice(db, "d1");
		// A negative storageUtilized of -4 is expected to be replaced by the recomputed total, 27.
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", "d1").append("storageUtilized", -4L));

		Child.run("Utility.com.parablu.NegativeVersionUtility",
				Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "deviceUUID=d1"));

		assertEquals(17, latestVersionsSize(db, "d1"));
		assertEquals(27, overview(db, "d1").getLong("storageUtilized"));

		// without deviceUUID: devices with no latest row, here one without an overview; d1 keeps its row
		seedDevice(db, "fresh");
		Child run = Child.run("Utility.com.parablu.NegativeVersionUtility", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017"));

		// The printed line pairs fresh's latest-versions and all-versions sizes, 17 and 27.
		assertTrue(run.output.contains("fresh...size va...17/27"), run.output);
		assertEquals(17, latestVersionsSize(db, "fresh"));
		assertEquals(17, latestVersionsSize(db, "d1"));
	}

	@Test
	void newVersionUtilityProcessesDevicesWithoutALatestRowThenEnds() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		seedDevice(db, "d1");
		seedDevice(db, "done");
		// a file row without size
		db.getCollection("BACKUP_d1").insertOne(folder("d1", "C:/docs", "c.txt").append("folder", false)
				.append("lastServerModifiedTime", 3L));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", "d1").append("storageUtilized", -4L));
		// done already has a latest row, so it is skipped and keeps its value of 1.
		db.getCollection("LATEST_DEVICE_BACKUP_INFO").insertOne(new Document("deviceUUID", "done").append("latestVersionsSize", 1L));

		Child run = Child.run("Utility.com.parablu.NewVersionUtility", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017"));

		assertEquals(0, run.exitCode, run.output);
		assertEquals(27, overview(db, "d1").getLong("storageUtilized"));
		assertEquals(17, latestVersionsSize(db, "d1"));
		assertEquals(1, latestVersionsSize(db, "done"));
	}
}
