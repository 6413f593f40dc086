package support;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import stubs.MongoStandIn;

/** The MongoDB stand-in, started once for all tests, and the documents the utilities read. */
public final class Mongo {

	private static MongoClient client;

	/** The named database, emptied. */
	public static synchronized MongoDatabase fresh(String name) {
		if (client == null) {
			try {
				MongoStandIn.start();
			} catch (Exception alreadyRunning) {
				// a stand-in started by hand already listens on the ports
			}
			client = new MongoClient(new MongoClientURI("mongodb://dbuser:PASSWORD_PLACEHOLDER@127.0.0.1:27017/" + name));
		}
		MongoDatabase db = client.getDatabase(name);
		db.drop();
		return db;
	}

	public static Document folder(String deviceUUID, String devicePath, String fileName) {
		return new Document("deviceUUID", deviceUUID).append("userName", "user1").append("folder", true)
				.append("present", true).append("devicePath", devicePath).append("fileName", fileName);
	}

	public static Document file(String deviceUUID, String devicePath, String fileName, long size, long modified) {
		return folder(deviceUUID, devicePath, fileName).append("folder", false).append("size", size)
				.append("lastServerModifiedTime", modified);
	}
}
