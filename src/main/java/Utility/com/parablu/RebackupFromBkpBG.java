/*
 * Copies backed-up file records for chosen devices into RE_BACKUP. The properties file named by
 * the first argument gives the Mongo host and port, a comma list of device UUIDs and a gateway
 * name. For each UUID it looks up the DEVICE document, reads every BACKUP_PG entry for that device
 * and gateway into memory, then fetches each entry by _id from the device's own backup collection
 * and inserts a RE_BACKUP document built from both. Failures are logged per file and per device,
 * so one bad record or device does not stop the rest.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.bson.Document;

public class RebackupFromBkpBG {
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		final String mongoIP = config.getProperty("mongoIP").toString();
		final String mongoPort = config.getProperty("mongoPort").toString();
		final String deviceUUIDValue = config.getProperty("deviceUUIDValue").toString();
		final String gatewayName = config.getProperty("gatewayName").toString();
		// Both database handles below come from the URI's parablu001 database, so RE_BACKUP,
		// DEVICE, BACKUP_PG and the per-device collections all live in that one database.
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase mainPB001DB = client.getDatabase(uri.getDatabase());
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection bkpPGColl = db.getCollection("BACKUP_PG");
		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection reBkpCollection = mainPB001DB.getCollection("RE_BACKUP");
		System.out.println("gatewayName...." + gatewayName + "..");
		List<String> deviceUUIDList = new ArrayList<String>();
		// The value may be written as a list: "[a1, b2]" splits into "[a1" and " b2]", and the
		// loop strips the brackets and spaces, leaving "a1" and "b2".
		deviceUUIDList.addAll(Arrays.asList(deviceUUIDValue.split(",")));
		for (String deviceUUID : deviceUUIDList) {
			try {
				deviceUUID = deviceUUID.replace("[", "");
				deviceUUID = deviceUUID.replace("]", "");
				deviceUUID = deviceUUID.trim();
				List<BasicDBObject> whereQuery = new ArrayList<>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("gatewayName", gatewayName));
				final BasicDBObject andQuery = new BasicDBObject();
				andQuery.put("$and", whereQuery);
				FindIterable<Document> files;
				List<Document> allFilesList = new ArrayList<Document>();
				Document device = (Document) deviceColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
				if (device == null) {
					System.out.println("device is empty ...." + deviceUUID);
					continue;
				}
				// destCollection names the collection that holds this device's backup records;
				// BACKUP_PG entries are looked up there by the same _id.
				MongoCollection bkpColl = db.getCollection(device.getString("destCollection"));
				int skip = 0;
				// page through BACKUP_PG in batches of 500
				while (true) {
					// Page n starts at n*500, so with 1200 matches the reads start at 0, 500 and
					// 1000, and the empty read at 1500 ends the loop.
					files = bkpPGColl.find(andQuery).skip(skip * 500).limit(500);
					if (files.first() == null)
						break;
					for (Document file : files) {
						allFilesList.add(file);
					}
					skip = skip + 1;
				}
				System.out.println("For deviceUUID " + deviceUUID + " count is " + allFilesList.size());
				for (Document file : allFilesList) {
					try {
						Document rebkpFile = new Document();
						Document bkpFile = (Document) bkpColl.find(new BasicDBObject("_id", file.getObjectId("_id"))).first();
						System.out.println(new BasicDBObject("_id", file.getObjectId("_id")));
						System.out.println(bkpFile);
						if (bkpFile == null)
							continue;
						// Reusing the BACKUP_PG _id means a second insert of the same file fails
						// with a duplicate key error, which the catch below logs, so a rerun adds
						// no copies.
						rebkpFile.put("_id", file.getObjectId("_id"));
						rebkpFile.put("userName", file.getString("userName"));
						rebkpFile.put("fileName", file.getString("fileName"));
						rebkpFile.put("devicePath", bkpFile.getString("devicePath"));
						// deviceId is stored as the hex string of the device's ObjectId, not as an
						// ObjectId.
						rebkpFile.put("deviceId", device.getObjectId("_id").toString());
						reBkpCollection.insertOne(rebkpFile);
					} catch (Exception e) {
						System.out.println("Exception:" + e.getLocalizedMessage());
					}
				}
			} catch (Exception e) {
				System.out.println("Exception:" + e.getLocalizedMessage());
			}
		}
		if (client != null)
			client.close();
	}
}
