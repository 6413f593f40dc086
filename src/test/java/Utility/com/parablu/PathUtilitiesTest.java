/*
 * Runs the two path utilities on a device whose backup rows are in BACKUP_1 and checks the folder
 * rows afterward. One utility rewrites paths to lower case and merges folders that then collide;
 * the other only reports such pairs.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Mongo.file;
import static support.Mongo.folder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import support.Child;
import support.Mongo;

/** The folder path case fixes in a device's backup collection. */
class PathUtilitiesTest {

	@TempDir
	Path dir;

	@Test
	void pathLowercaseUpdaterRewritesFolderPathsToOneCaseAndDropsDuplicates() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", "d1").append("destCollection", "BACKUP_1"));
		MongoCollection<Document> backup = db.getCollection("BACKUP_1");
		// C:|Users and C:|users differ only in case, so after lowering they are the same folder
		// and one must go.
		backup.insertMany(Arrays.asList(folder("d1", "", "C:"), folder("d1", "C:", "Users"), folder("d1", "C:/Users", "Bob"),
				folder("d1", "C:", "users"), file("d1", "C:/Users/Bob", "Report.TXT", 1, 1)));

		Child.run("Utility.com.parablu.PathLowercaseUpdater",
				Child.properties(dir, "mongoIP=localhost", "mongoPort=27017", "deviceUUID=[d1]"));

		List<String> folders = new ArrayList<>();
		for (Document folder : backup.find(new Document("folder", true))) {
			folders.add(folder.getString("devicePath") + "|" + folder.getString("fileName"));
		}
		// In natural String order '/' sorts before '|' and 'C' before '|', so "C:/users|bob" comes
		// first and "|C:" last.
		folders.sort(null);
		// The drive folder keeps "C:", while every folder name and path below it is lowered.
		assertEquals(Arrays.asList("C:/users|bob", "C:|users", "|C:"), folders);
		Document file = backup.find(new Document("folder", false)).first();
		assertEquals("C:/users/bob", file.getString("devicePath"));
		// The file's path is lowered but its own name is left as it was.
		assertEquals("Report.TXT", file.getString("fileName"));
		assertTrue(db.getCollection("DEVICE").find().first().getBoolean("lowercasePathConversionEnabled"));
	}

	@Test
	void pathUpdaterListsCaseOnlyDuplicatesOfItsFolderThenStops() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		String uuid = "a84fe29e8c4b24438122d3f43434ad56";
		String parent = "d:/SAP/SAP/BD_NW_7.0_Presentation_7.40_Comp._1_/PRES1/GUI/WINDOWS/WIN32/SapGui/etc";
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", uuid).append("destCollection", "BACKUP_1"));
		MongoCollection<Document> backup = db.getCollection("BACKUP_1");
		// The two folders differ only in the case of both parent path and name; Other has no such
		// twin.
		backup.insertOne(folder(uuid, parent, "PDFL_Resources").append("_id", new ObjectId("5b60526ce4b05aeface43a81")));
		backup.insertOne(folder(uuid, parent.toLowerCase(), "pdfl_resources").append("_id", new ObjectId("5feb374eb912481ad7310105")));
		backup.insertOne(folder(uuid, parent, "Other"));

		// Runs with no arguments, so the device uuid and parent path seeded here are the ones the
		// utility must look for.
		Child run = Child.run("Utility.com.parablu.PathUpdater");

		assertTrue(run.output.contains("1.......1\n...." + parent + "/PDFL_Resources.....value... with ...." + parent.toLowerCase()
				+ "/pdfl_resources\n"), run.output);
		assertEquals(0, run.exitCode);
		// Nothing is deleted: the pair is only printed.
		assertEquals(3, backup.countDocuments());
	}
}
