/*
 * Writes small .xlsx workbooks of user names, runs the utilities that read them as child processes
 * on a fresh parablu001, and checks DEVICE_BACKUP_OVERVIEW and USER afterward.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import support.Child;
import support.Mongo;

/** The utilities that read user names from an .xlsx. */
class SpreadsheetUtilitiesTest {

	@TempDir
	Path dir;

	/** A workbook whose first sheet holds the rows; a null cell is left out. */
	private Path workbook(String[]... rows) throws Exception {
		Path file = dir.resolve("users.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			Sheet sheet = workbook.createSheet("users");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// A null leaves no cell at all rather than an empty one, so the utility meets
					// a missing cell.
					if (rows[r][c] != null) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	@Test
	void adToAADConversionFixLeavesOneOverviewOnTheNewestDevice() throws Exception {
		MongoDatabase db = Mongo.fresh("parablu001");
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", "old").append("deviceName", "laptop")
				.append("userName", "alice").append("deviceCreatedDate", "1000"));
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", "new").append("deviceName", "laptop")
				.append("userName", "alice").append("deviceCreatedDate", "999999"));
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", "phone").append("deviceName", "phone")
				.append("userName", "alice").append("deviceCreatedDate", "5"));
		MongoCollection<Document> overviews = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		overviews.insertOne(new Document("deviceUUID", "new").append("deviceName", "laptop").append("userName", "alice")
				.append("epaInstallationDate", 20L));
		overviews.insertOne(new Document("deviceUUID", "old").append("deviceName", "laptop").append("userName", "alice")
				.append("epaInstallationDate", 10L).append("storageUtilized", 7L));
		// phone is alice's only device of its name and must keep its overview.
		overviews.insertOne(new Document("deviceUUID", "phone").append("deviceName", "phone").append("userName", "alice"));

		Child.run("Utility.com.parablu.AdToAADConversionFix", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017",
				"filePath=" + workbook(new String[] { "alice" })));

		// Of the two laptop overviews one goes; the one left carries the newest device's uuid and
		// the storageUtilized 7 that only old's overview had.
		assertEquals(2, overviews.countDocuments());
		Document laptop = overviews.find(new Document("deviceName", "laptop")).first();
		assertEquals("new", laptop.getString("deviceUUID"));
		assertEquals(7L, laptop.getLong("storageUtilized"));
	}

	@Test
	void updateOktaOrAADLoginIdSetsLoginIdsAndSkipsRowsWithAnEmptyCell() throws Exception {
		MongoCollection<Document> users = Mongo.fresh("parablu001").getCollection("USER");
		for (String name : new String[] { "alice", "bob", "carol" }) {
			users.insertOne(new Document("userName", name).append("loginId", name + "@corp.local"));
		}

		Child run = Child.run("Utility.com.parablu.UpdateOktaOrAADLoginId", Child.properties(dir, "mongoIP=localhost",
				"mongoPort=27017", "filePath=" + workbook(new String[] { "alice", "alice@okta.example" },
						new String[] { "carol", null }, new String[] { "bob", "bob@aad.example" })));

		assertEquals("alice@okta.example", users.find(new Document("userName", "alice")).first().getString("loginId"));
		assertEquals("bob@aad.example", users.find(new Document("userName", "bob")).first().getString("loginId"));
		// carol's loginId stays as seeded because her row has no second cell.
		assertEquals("carol@corp.local", users.find(new Document("userName", "carol")).first().getString("loginId"));
		// Rows are counted from 1 in this message: carol's row, the second, is reported as row 2.
		assertTrue(run.output.contains("....row 2 has an empty cell, skipped...."), run.output);
		// Two rows are applied, alice and bob, and the missing cell must not raise an exception.
		assertTrue(run.output.contains("....users updated....2"), run.output);
		assertFalse(run.output.contains("Exception"), run.output);
	}
}
