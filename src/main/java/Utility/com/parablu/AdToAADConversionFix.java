/*
 * Reads user names from the first sheet of a spreadsheet named in a properties file and, for each
 * user, merges backup-overview records of devices that share a device name. main loads the user's
 * DEVICE records newest first and picks out the names that occur more than once. When
 * DEVICE_BACKUP_OVERVIEW holds more than one record for that user and name, main keeps the record
 * with the earliest epaInstallationDate, deletes the other records of the same-named devices and
 * points the kept record at the newest device's UUID. The helpers only build queries, and every
 * write happens in main. Any exception stops the remaining rows, and the Mongo client is closed
 * afterwards.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.operation.OrderBy;
import com.parablu.pcbd.domain.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;
import org.bson.types.ObjectId;

public class AdToAADConversionFix {
	  public static void main(String[] args) 
				throws ConfigurationException  {   
		// args[0] is the properties file path. mongoIP, mongoPort and filePath must all be set,
		// because a missing key makes getProperty return null and toString then throws before any
		// connection is opened.
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String filePath = config.getProperty("filePath").toString();
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection deviceCollection = db.getCollection("DEVICE");
		MongoCollection deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		System.out.println("connectivity success  ");
		// The first sheet holds one user name per row, in column A.
		try (Workbook workbook = WorkbookFactory.create(new File(filePath))) {
			Sheet sheet = workbook.getSheetAt(0);
			for (Row row : sheet) {
				Cell cell = row.getCell(0);
				// Rows with no first cell or only whitespace are skipped, so gaps in the sheet
				// trigger no lookups.
				if (cell == null || cell.toString().trim().isEmpty()) {
					continue;
				}
				String userName = cell.toString().trim();
				List<Device> devices = getAllDevicesforUser(deviceCollection, userName);
				System.out.println("....user...." + userName + "....devices...." + devices.size());
				// The names come from a HashSet, so each duplicated name is handled once, in no
				// fixed order.
				for (String duplicateDeviceName : getmultipledevicesforuser(devices)) {
					// Each DEVICE document with this name is logged before anything is changed.
					for (Document device : getDevices(deviceCollection, userName, duplicateDeviceName)) {
						System.out.println("....duplicate device...." + device.toJson());
					}
					long deviceBkpOverviewCount = getBkpOverviewCount(deviceBkpOverviewCollection, userName, duplicateDeviceName);
					System.out.println(duplicateDeviceName + "....backup overview count...." + deviceBkpOverviewCount);
					// With zero or one overview record there is nothing to merge. For example, two
					// devices named X with one overview record between them leave that record
					// untouched.
					if (deviceBkpOverviewCount <= 1) {
						continue;
					}
					// Keep the overview of the earliest install and point it at the newest device of
					// that name; the list is sorted newest first.
					Document keptOverview = getOldDeviceBkpOverviewReport(deviceBkpOverviewCollection, userName, duplicateDeviceName);
					ObjectId keptId = keptOverview.getObjectId("_id");
					String newestDeviceUUID = null;
					ArrayList<ObjectId> ids = new ArrayList<>();
					for (Device device : devices) {
						if (!duplicateDeviceName.equals(device.getDeviceName())) {
							continue;
						}
						// devices is sorted by deviceCreatedDateLong in descending order, so the
						// first match is the newest device. For creation values 300 and 100, the
						// UUID of the 300 device is kept.
						if (newestDeviceUUID == null) {
							newestDeviceUUID = device.getDeviceUUID();
						}
						// Overview records are matched by deviceUUID alone. Every match except the
						// kept record is queued for deletion, including records belonging to the
						// newest device.
						for (Document overview : getDeviceBkpOverviewReport(deviceBkpOverviewCollection, userName, device.getDeviceUUID())) {
							if (!keptId.equals(overview.getObjectId("_id"))) {
								ids.add(overview.getObjectId("_id"));
							}
						}
					}
					BasicDBObject inQuery = new BasicDBObject();
					inQuery.append("_id", new BasicDBObject("$in", ids));
					// An empty ids list gives an $in over nothing, which deletes no documents.
					deviceBkpOverviewCollection.deleteMany(inQuery);
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();
					updateFields.append("deviceUUID", newestDeviceUUID);
					updateQuery.append("$set", updateFields);
					// The update runs after the delete, so the surviving record carries the newest
					// device's UUID even when it started out under an older device.
					deviceBkpOverviewCollection.updateOne(new BasicDBObject("_id", keptId), updateQuery);
					System.out.println("....deleted overviews...." + ids.size() + "....kept...." + keptId + "....deviceUUID...." + newestDeviceUUID);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}
		client.close();
	}

	/**
	 * Uses the same userName and deviceName filter as getOldDeviceBkpOverviewReport, which is what
	 * lets main rely on that lookup finding a record.
	 */
	private static long getBkpOverviewCount(
			MongoCollection deviceBkpOverviewCollection, String userName,
			String duplicateDeviceName) {
		BasicDBObject andQuery = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery2 = new ArrayList<BasicDBObject>();
		whereQuery2.add(new BasicDBObject("userName", userName));
		whereQuery2.add(new BasicDBObject("deviceName", duplicateDeviceName));
		andQuery.put("$and", whereQuery2);
		long deviceBkpOverviewCount = deviceBkpOverviewCollection.count(andQuery );
		return deviceBkpOverviewCount;
	}
	/**
	 * Returns a lazy FindIterable filtered only on deviceUUID. The query runs when main iterates
	 * over it.
	 */
	private static FindIterable<Document> getDeviceBkpOverviewReport(
			MongoCollection deviceBkpOverviewCollection, String userName, String deviceUUID) {
		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
		whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
		andQuery1.put("$and", whereQuery1);
		FindIterable<Document> bkpoverview = deviceBkpOverviewCollection.find(andQuery1);
		return bkpoverview;
	}

	/**
	 * Matches DEVICE records by name and user. main uses the result only to log the duplicates.
	 */
	private static FindIterable<Document> getDevices(
			MongoCollection deviceCollection, String userName, String deviceName) {
		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
		whereQuery1.add(new BasicDBObject("deviceName", deviceName));
		whereQuery1.add(new BasicDBObject("userName", userName));
		andQuery1.put("$and", whereQuery1);
		FindIterable<Document> devices = deviceCollection.find(andQuery1);
		return devices;
	}

	/**
	 * Sorts ascending on epaInstallationDate and takes the first record, so the earliest install
	 * wins. MongoDB orders documents that lack the field before all others, and the method returns
	 * null when nothing matches.
	 */
	private static Document getOldDeviceBkpOverviewReport(
			MongoCollection deviceBkpOverviewCollection, String userName,
			String duplicateDeviceName) {
		BasicDBObject andQuery1 = new BasicDBObject();
		ArrayList<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
		whereQuery1.add(new BasicDBObject("deviceName", duplicateDeviceName));
		whereQuery1.add(new BasicDBObject("userName", userName));
		andQuery1.put("$and", whereQuery1);
		Document bkpoverview = (Document)deviceBkpOverviewCollection.find(andQuery1).sort(new BasicDBObject("epaInstallationDate", OrderBy.ASC.getIntRepresentation())).first();
		return bkpoverview;
	}
	/**
	 * The single-element $in list acts as an equality match on userName. deviceCreatedDate is
	 * stored as a string and parsed with Long.parseLong, so a missing or non-numeric value throws
	 * and ends the whole run through main's catch. The result is ordered newest first.
	 */
	private static List<Device> getAllDevicesforUser( MongoCollection  deviceCollection,String userName) {
		ArrayList<String> userNames=new ArrayList<>();
		userNames.add(userName);
		FindIterable<Document> devices=null;
		BasicDBObject inQuery = new BasicDBObject(); 
		inQuery.append("userName", new BasicDBObject("$in", userNames));             
		devices=deviceCollection.find(inQuery);		              
		List<String> devListForUser = new ArrayList<>();
		List<Device> devicesList = new ArrayList<>();
		List<Device> filteredDevices= new ArrayList<>();
		for (Document dev:devices) { 
			 Device device = new Device();  
			 device.setDeviceUUID(dev.getString("deviceUUID")); 
			 device.setDeviceName(dev.getString("deviceName")); 
			 device.setDeviceCreatedDate(dev.getString("deviceCreatedDate")); 
			 device.setDeviceCreatedDateLong(Long.parseLong(device.getDeviceCreatedDate()));  
			 device.setId(dev.getObjectId("_id"));  
			 devicesList.add(device); 
			 String deviceName = dev.getString("deviceName");
			 devListForUser.add(deviceName); } filteredDevices = devicesList.stream()
			 .sorted(Comparator.comparing(Device::getDeviceCreatedDateLong).reversed())
			 .collect(Collectors.toList());
		 return filteredDevices;		 
	}
	// Collects the device names that occur more than once in the list.
	private static Set<String> getmultipledevicesforuser(List<Device> devListForUser) {	
		List<String> deviceForUser = new ArrayList<String>();
		for(Device dev:devListForUser) {
			deviceForUser.add(dev.getDeviceName());
		}
		Set<String> allDuplicateItems = new HashSet<>();
		// Every pair of entries is compared, and a name is added once its second occurrence is
		// seen. For example, [A, B, A] yields {A}.
		for(int j=0;j<deviceForUser.size();j++){
			int count = 0;
			for(int k=0;k<deviceForUser.size();k++){
				if(deviceForUser.get(j).toString().equals(deviceForUser.get(k).toString())){
					count++;
					if(count>1){
						allDuplicateItems.add(deviceForUser.get(j));
					}
				}
			}
		}

		return allDuplicateItems;
	}
	
}
