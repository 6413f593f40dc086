/*
 * Finds folder entries of one device whose full paths differ only in letter case and prints which
 * spelling each should be renamed to. Host, port and device id are fixed in the code, and the
 * device's folders with present set to true are paged out of its collection 500 at a time. Full
 * paths are built from devicePath and fileName, and only one path named in the loop is compared
 * for case variants. The resulting old-to-new pairs are printed before the process exits.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class PathUpdater {
	public static Date convertToDateFrom(String objectId) {
		return new Date(convertToTimestampFrom(objectId));
	}

	/**
	 * The first 8 hex digits of an ObjectId are its creation time in seconds; parsed in base 16
	 * and multiplied by 1000 they give milliseconds, so 00000010 gives 16000.
	 */
	public static long convertToTimestampFrom(String objectId) {
		return Long.parseLong(objectId.substring(0, 8), 16) * 1000L;
	}

	public static void main(String[] args) throws ConfigurationException {
		try {
			 String mongoIP="mongo.host.example";
			 String mongoPort="48765";
			 // A comma-separated list, with or without surrounding brackets, would select several
			 // devices, and an empty value would select all of them.
			 String deviceUUIDList="a84fe29e8c4b24438122d3f43434ad56";

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:" + mongoIP);
			MongoClientURI uri = new MongoClientURI(
					"mongodb://dbUser:dbPassword@" + mongoIP + ":" + mongoPort + "/parablu001");
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection deviceColl = db.getCollection("DEVICE");

			FindIterable<Document> devices = null;
			if (!StringUtils.isEmpty(deviceUUIDList)) {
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
			System.out.println("Converting device Db object to list of  device ...");

			List<Device> devList = new ArrayList<Device>();
			for (Document dev : devices) {

				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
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
				whereQuery.add(new BasicDBObject("present", true));
				andQuery.put("$and", whereQuery);

				List<Document> allFoldersList = new ArrayList<Document>();
				int skip = 0;
				System.out.println("getting folders................");
				// Fetches pages of 500 with a growing skip until a page has no first document;
				// 1200 matches give pages of 500, 500 and 200.
				while (true) {
					FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
					if (folders.first() == null) {
						break;
					}
					for (Document document : folders) {
						allFoldersList.add(document);
					}
					skip++;
				}
				System.out.println("Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);
				long allFilesSizes = 0;
				// map holds the first spelling seen of each path; updatemap pairs a spelling with
				// the spelling it should become.
				Map<String, ObjectId> map = new HashMap<>();
				Map<String, String> updatemap = new HashMap<>();
				// Every folder's full path is recorded before the filter below, with the last _id
				// winning on an exact repeat.
				Map<String, ObjectId> folderIdAndPathMap = new HashMap<>();
				for (Document folder : allFoldersList) {
				
					String folderName = "";
					if (StringUtils.isEmpty(folder.getString("devicePath"))) {
						folderName = (folder.getString("fileName"));
					} else {
						folderName = ((folder.getString("devicePath")) + "/" + folder.getString("fileName"));
					}
					
					ObjectId val = (ObjectId) folder.get("_id");
					folderIdAndPathMap.put(folderName, val);
					// Only this one folder path is examined for case-insensitive duplicates
					if (!folderName
							.toLowerCase()
							.equals("d:/SAP/SAP/BD_NW_7.0_Presentation_7.40_Comp._1_/PRES1/GUI/WINDOWS/WIN32/SapGui/etc/PDFL_Resources"
							.toLowerCase())) {
						continue;
					}
					System.out.println(folderName + "...updd...");
					// Prints the creation time carried in the folder's _id.
					System.out.println(val.toString() + "...updd..."+convertToDateFrom(val.toString()));
					// Becomes true at the first stored key equal to folderName ignoring case but
					// not exactly; exact matches are skipped so a repeat of the same spelling is
					// not taken as a variant.
					boolean keyExists = false;
					for (Map.Entry<String, ObjectId> entry : map.entrySet()) {
						String key = entry.getKey();
						ObjectId existId = entry.getValue();

						if (key.equals(folderName)) {
							continue;
						}

						if (key.toLowerCase().equalsIgnoreCase(folderName.toLowerCase())) {
							keyExists = true;
						}

						if (!keyExists) {
							continue;
						}

						// ObjectIds compare by their leading timestamp first, so the spelling
						// whose _id sorts lower is mapped to the one whose _id sorts higher: a
						// stored D:/A with a newer id and a current d:/a give d:/a → D:/A, and the
						// reverse order of ids gives D:/A → d:/a.
						if(existId.compareTo(val)>0){
							updatemap.put(folderName, key);
						
						}else{
							updatemap.put(key, folderName);
                        }
						break;
					}
					
					// A spelling with no case variant yet is stored so later folders are compared
					// against it; a spelling that matched a variant is not stored.
					if(!keyExists){
						map.put(folderName, val);
					}
				}
				
				System.out.println(updatemap.size() +"......." + map.size());
				for (Map.Entry<String, String> entry : updatemap.entrySet()) {
					System.out.println("...." + entry.getKey() + ".....value... with ...." + entry.getValue());
				}
				// Stops after listing the planned path changes
				System.exit(0);
				int totalModifiedCount = 0;
				int count = 0;
				for (Map.Entry<String, String> entry : updatemap.entrySet()) {

					if (entry.getKey().equals(entry.getValue())) {
						continue;
					}
					System.out.println("....update...." + entry.getKey() + ".....value... with ...." + entry.getValue());
					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();

					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID).append("devicePath", entry.getKey()));

					andQuery1.put("$and", whereQuery1);
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();

					updateFields.append("devicePath", entry.getValue());
					updateQuery.append("$set", updateFields);

					UpdateResult updateMany = bkpColl.updateMany(andQuery1, updateQuery);
					totalModifiedCount = totalModifiedCount + (int) updateMany.getModifiedCount();
					System.out.println(
							updateMany.getMatchedCount() + "....modified count ...." + updateMany.getModifiedCount());
					ObjectId id = folderIdAndPathMap.get(entry.getKey());
					
					andQuery1 = new BasicDBObject();
					whereQuery1 = new ArrayList<BasicDBObject>();
					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery1.add( new BasicDBObject("_id", id));
					andQuery1.put("$and", whereQuery1);
					
					bkpColl.findOneAndDelete(andQuery1);
					  
					 System.out.println("updated and deleted path...."+entry.getKey());
					 count++;
						System.out.println("remaining...." + count + "/" + updatemap.size());
				}
				System.out.println(totalModifiedCount + "...completed...." + updatemap.size());
			}
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		System.out.println("Inside grouping backup images");
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(
				BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// keeps the most recently server-modified image per path and file name

			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));

		}

		return filteredBackUpImages;
	}
}
