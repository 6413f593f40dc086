/*
 * Normalises the letter case of folder paths stored for backed-up devices in MongoDB, then deletes
 * folder entries that end up with the same path. main reads connection settings and an optional
 * device list from a properties file and loads the matching DEVICE records. For each device it
 * pages every folder entry out of that device's collection with getAllFolders. It rewrites
 * children's devicePath values parent-first, then each folder's own devicePath and fileName, then
 * re-reads the folders so cleanFolders can drop repeats, and finally flags the device record. Any
 * exception ends the whole run, and the finally block closes the client.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;
import com.parablu.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class PathLowercaseUpdater {
	public static Date convertToDateFrom(String objectId) {
		return new Date(convertToTimestampFrom(objectId));
	}

	/**
	 * An ObjectId's first 8 hex digits are its creation time in seconds, so they are parsed in
	 * base 16 and scaled to milliseconds: an id starting 00000010 gives 16 s, that is 16000 ms. A
	 * shorter string or a non-hex prefix throws.
	 */
	public static long convertToTimestampFrom(String objectId) {
		return Long.parseLong(objectId.substring(0, 8), 16) * 1000L;
	}
	/**
	 * Formats epoch milliseconds as day, abbreviated month, year and 24-hour time in the JVM's
	 * default zone and locale, for the timestamps printed to the log.
	 */
	private static String getDateInFormat(Long deviceCreatedDate){
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");  
		Date dateD=new Date(deviceCreatedDate);  
		String dateS=df2.format(dateD);
		return dateS;
	}
	public static void main(String[] args) throws ConfigurationException {
		MongoClient client = null;
		try {
			PropertiesConfiguration config = null;
			// args[0] is the properties file path; a missing argument or unreadable file throws
			// inside the try, so the error is printed rather than propagated.
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			// getProperty returns null for an absent key, so a missing mongoIP, mongoPort or
			// deviceUUID key fails on toString and is reported by the catch block; an empty
			// deviceUUID value instead selects every device.
			String deviceUUIDList = config.getProperty("deviceUUID").toString();
			// The database account comes from the file; without it the default account is used.
			String mongoUser = config.getString("mongoUser", "dbUser");
			String mongoPassword = config.getString("mongoPassword", "dbPassword");

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// Thrown only to reach the catch block, which prints it and ends the run before
				// any connection is made.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:" + mongoIP);
			MongoClientURI uri = new MongoClientURI(
					"mongodb://" + mongoUser + ":" + mongoPassword + "@" + mongoIP + ":" + mongoPort + "/parablu001");
			client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection deviceColl = db.getCollection("DEVICE");
			// Taken once, so each device's completion line shows the time since the whole run
			// began.
			String startDate=getDateInFormat(System.currentTimeMillis());
			FindIterable<Document> devices = null;
			if (!StringUtils.isEmpty(deviceUUIDList)) {
				// Accepts both a,b and a bracketed form such as [a, b]: splitting on commas and
				// stripping brackets and spaces yields the ids a and b either way.
				String deviceUUIDs[] = deviceUUIDList.split(",");
				ArrayList<String> uuids = new ArrayList<>();
				for (String uuid : deviceUUIDs) {
					uuid = uuid.replace("[", "");
					uuid = uuid.replace("]", "");
					uuid = uuid.trim();
					uuids.add(uuid);
				}
				System.out.println("uuids ..."+uuids);
				BasicDBObject inQuery = new BasicDBObject();
				inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));

				devices = deviceColl.find(inQuery);
			} else {
				devices = deviceColl.find();
			}
			System.out.println("Converting device Db object to list of  device ..." + deviceUUIDList+"...folder..376000..");

			List<Device> devList = new ArrayList<>();
			for (Document dev : devices) {

				Device device = new Device();
				
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				device.setUserName(dev.getString("userName"));
				devList.add(device);
			}
			System.out.println("total device size is...." + devList.size());
			for (Device device : devList) {
				
				Date date = Calendar.getInstance().getTime();
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String strDate = dateFormat.format(date);
				System.out.println("....STARTDEVICE......" + strDate);
				MongoCollection bkpColl = db.getCollection(device.getDestCollection());
				String deviceUUID = device.getDeviceUUID();
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();

				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", true));
				
				andQuery.put("$and", whereQuery);
				List<Document> allFoldersList = getAllFolders(bkpColl,andQuery);
				System.out.println("Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);
				
				Map<String, String> updatemap = new HashMap<>();
				Map<ObjectId, Document> documentMap = new HashMap<>();
				// Key is the folder's full path, devicePath + "/" + fileName, or fileName alone
				// for a top-level entry; on an exact repeat the later _id replaces the earlier
				// one.
				Map<String, ObjectId> folderIdAndPathMap = new HashMap<>();
				for (Document folder : allFoldersList) {
				
					String folderName = "";
					if (StringUtils.isEmpty(folder.getString("devicePath"))) {
						folderName = (folder.getString("fileName"));
					} else {
						folderName = ((folder.getString("devicePath")) + "/" + folder.getString("fileName"));
					}
					
					ObjectId val = (ObjectId) folder.get("_id");
					System.out.println("....folder...."+folderName);
					folderIdAndPathMap.put(folderName, val);
					documentMap.put(val, folder);
					
				}
				
				System.out.println(updatemap.size() +"......." + folderIdAndPathMap.size());
				int totalModifiedCount = 0;
				int count = 0;
				
				Set<String> modifiedFolders=new HashSet<String>();
				// Natural String order sorts a path before any longer path it prefixes, so C:/a is
				// handled before C:/a/b.
				Map<String, ObjectId> treeMap = new TreeMap<>(folderIdAndPathMap);
			
				// Rewrites every child's devicePath to the capitalised, lowercased form of its parent folder path
				for (Map.Entry<String, ObjectId> entry : treeMap.entrySet()) {
					String pathVal = entry.getKey();
					// Upper-cases the first character, lower-cases the rest and drops one trailing
					// slash: C:/Users/Docs becomes C:/users/docs and C:/ becomes C:. An empty key
					// makes substring throw, ending the run through the outer catch.
					String modifiedPath=pathVal.substring(0, 1).toUpperCase() + pathVal.substring(1).toLowerCase();
					if(modifiedPath.endsWith("/")){
						modifiedPath=modifiedPath.substring(0, modifiedPath.length() - 1);
					}
					count++;
					System.out.println("remaining...." + count + "/" + treeMap.size());
					if (entry.getKey().equals(modifiedPath)) {
					  continue;
					}
					System.out.println("....update...." + entry.getKey() + ".....value... with ...." + entry.getValue());
					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
					// Matches this device's entries whose devicePath is exactly the original
					// folder path, that is its direct children, files and subfolders alike.
					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID).append("devicePath", entry.getKey()));
					
					andQuery1.put("$and", whereQuery1);
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();

					updateFields.append("devicePath",modifiedPath);
					updateQuery.append("$set", updateFields);

					UpdateResult updateMany = bkpColl.updateMany(andQuery1, updateQuery);
					totalModifiedCount = totalModifiedCount + (int) updateMany.getModifiedCount();
					System.out.println(updateMany.getMatchedCount() + "....modified count ...." + updateMany.getModifiedCount());
				
				
				}
				
				Map<String, ObjectId> treeMap2 = new TreeMap<String, ObjectId>();
				Map<String, Document> docMap = new TreeMap<String, Document>();
				Set<Document> docs=new HashSet<Document>();
				// Normalises the case of each folder entry's own devicePath and fileName
				for (Document folder : allFoldersList) {
					String folderName = "";
					String devicePath = "";
					String fileName = "";
					
					// Reads the list loaded before the previous loop, so each folder's original
					// spelling is the input here even if that loop already rewrote its devicePath
					// as someone's child.
					if (StringUtils.isEmpty(folder.getString("devicePath"))) {
						fileName = (folder.getString("fileName"));
						fileName=fileName.substring(0, 1).toUpperCase() + fileName.substring(1).toLowerCase();
					} else {
						devicePath = (folder.getString("devicePath"));
						devicePath=devicePath.substring(0, 1).toUpperCase() + devicePath.substring(1).toLowerCase();
						fileName = (folder.getString("fileName").toLowerCase());
					}
					
					ObjectId id = (ObjectId) folder.get("_id");
					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
					andQuery1 = new BasicDBObject();
					whereQuery1 = new ArrayList<BasicDBObject>();
					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery1.add( new BasicDBObject("_id", id));
					andQuery1.put("$and", whereQuery1);
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();
					 // A top-level entry has no devicePath, so only its capitalised fileName is
					 // written and its devicePath is left as it was.
					 if(!StringUtils.isEmpty(devicePath)){
						 updateFields.append("devicePath", devicePath);
					 }
					updateFields.append("fileName",fileName);
					updateQuery.append("$set", updateFields);
					bkpColl.updateMany(andQuery1, updateQuery);
					System.out.println("..updating folders.."+devicePath+".."+fileName);
				
				}
				
				// Folders are read again because the loops above changed their paths, and
				// duplicates can only be detected on the normalised values.
				allFoldersList = getAllFolders(bkpColl, andQuery);
				modifiedFolders=new HashSet<String>();
				// A fresh empty set makes cleanFolders keep the first folder returned for each
				// path and delete later ones.
				cleanFolders(bkpColl, deviceUUID, allFoldersList, modifiedFolders);
			
				BasicDBObject andQuery1 = new BasicDBObject();
				List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
				whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
				andQuery1.put("$and", whereQuery1);
				BasicDBObject updateFields = new BasicDBObject();
				BasicDBObject updateQuery = new BasicDBObject();

				updateFields.append("lowercasePathConversionEnabled",true);
				updateQuery.append("$set", updateFields);
				// The flag is set only after this device's folders are done; an exception earlier
				// leaves it unset for this and all remaining devices.
				deviceColl.updateMany(andQuery1, updateQuery);

				System.out.println("-----updated device with isLowercasePathConversionEnabled....");

				System.out.println(totalModifiedCount + "...completed...." + updatemap.size());
				String endDate=getDateInFormat(System.currentTimeMillis());
				System.out.println(startDate + "....completed..." + endDate);
				
			}
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}
	}

	// Deletes every folder entry whose full path was already seen earlier in the list
	private static void cleanFolders(MongoCollection bkpColl, String deviceUUID, List<Document> allFoldersList,
			Set<String> modifiedFolders) {
		for (Document folder : allFoldersList) {
			String folderName = "";
			if (StringUtils.isEmpty(folder.getString("devicePath"))) {
				folderName = folder.getString("fileName");
			} else {
				folderName = (folder.getString("devicePath")) + "/" + folder.getString("fileName");
			}
			ObjectId val = (ObjectId) folder.get("_id");
			// modifiedFolders is filled as paths are first seen, and the check is exact and
			// case-sensitive, so only entries made identical by the earlier normalisation collide;
			// which one survives depends on the order getAllFolders returned them.
			if (modifiedFolders.contains(folderName)) {
				BasicDBObject andQuery1 = new BasicDBObject();
				List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
				andQuery1 = new BasicDBObject();
				whereQuery1 = new ArrayList<BasicDBObject>();
				whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery1.add( new BasicDBObject("_id", val));
				andQuery1.put("$and", whereQuery1);
				// Deleting by _id plus deviceUUID removes just this folder entry; entries stored
				// under its path keep that path, now shared with the surviving folder.
				bkpColl.findOneAndDelete(andQuery1);
				System.out.println("....cleaning folder...."+folderName);
			} else {
				modifiedFolders.add(folderName);
			}
		}
	}

	/**
	 * Loads every document matching andQuery in pages of 500: page n skips n*500 documents, and a
	 * page with no first document ends the loop, so 1200 matches give pages of 500, 500 and 200
	 * and a fourth, empty query.
	 */
	private static List<Document> getAllFolders(MongoCollection bkpColl, BasicDBObject andQuery) {
		List<Document> allFoldersList=new ArrayList<>();
		int skip = 0;
		System.out.println("getting folders................");
		String stDate=getDateInFormat(System.currentTimeMillis());
		while (true) {
			FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
			if (folders.first() == null) {
				break;
			}
			for (Document document : folders) {
				allFoldersList.add(document);
			}
			skip++;
			System.out.println(skip + "......folderslist..."+ allFoldersList.size());
			System.out.println(stDate + "..."+ getDateInFormat(System.currentTimeMillis()));
			
		}
		return allFoldersList;
	}
}
