/*
 * Recomputes, for selected devices, the total size of the newest version of every present file and
 * stores it as that device's single LATEST_DEVICE_BACKUP_INFO entry. main reads the connection
 * settings and an optional deviceUUID list from a properties file. It collects devices marked
 * isDecoupled, or takes the configured UUIDs in their place, and loads their DEVICE documents. It
 * then runs updateDevices on them in parallel. After that it calls updateZeroandNegativeDevices,
 * which repeats the same rewrite one device at a time for entries whose size is zero or below.
 * Both paths get their size from getLatestVerSizeForDevice, which walks a device's folders in its
 * destCollection and uses getFilteredBackupImageList to keep one version per file.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class DecoupleDevicesUtility {
	/**
	 * Shared by all the parallel updateDevices calls, so it is atomic and no increment is lost; it
	 * only feeds the progress count printed in the first stage.
	 */
	static AtomicInteger devcount = new AtomicInteger();
	public static void main(String[] args) throws ConfigurationException {
		try {
			PropertiesConfiguration config = null;
			// args[0] must be the path of the properties file; if it is missing, the exception is
			// caught at the end of main and only printed.
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList = "";
			if(config.getProperty("deviceUUID")!=null){
				deviceUUIDList = config.getProperty("deviceUUID").toString();
			}
			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// The thrown exception is caught at the end of main, which ends the run after
				// printing.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:" + mongoIP);
			// getDatabase below takes the database name from this URI's path, so the collections
			// are read from parablu001.
			MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@"+mongoIP+":"+mongoPort+"/parablu001");
			
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection latestdeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			BasicDBObject deviceCriteria = new BasicDBObject("isDecoupled",true);
			whereQuery.add(deviceCriteria);
			andQuery.put("$and", whereQuery);
	        // Distinct deviceUUID values of entries flagged isDecoupled, so a device with several
	        // entries is listed once.
	        DistinctIterable<String> iterable = latestdeviceBkpOverviewColl.distinct("deviceUUID", andQuery,String.class);
	        MongoCursor<String> cursor = iterable.iterator();   
	        String deviceUUID;
	        List<String> list  = new ArrayList<String>();
	        while(cursor.hasNext()){
	            deviceUUID = cursor.next();
	            list.add(deviceUUID);
	        }
	        System.out.println(deviceUUIDList+"...devlist val ..."+list.size());
	        // A configured deviceUUID list replaces the decoupled devices instead of adding to
	        // them.
	        if(!StringUtils.isEmpty(deviceUUIDList)){
	        	System.out.println("....deviceuuuid is mentioned.... so using it .. "+deviceUUIDList);
	        	list = new ArrayList<String>();
	        	// Brackets and spaces are stripped from each piece, so "[a1, b2]" splits into
	        	// "[a1" and " b2]" and becomes "a1" and "b2".
	        	String deviceUUIDs[] = deviceUUIDList.split(",");
	        	for(String  uuid:deviceUUIDs){
	        		uuid = uuid.replace("[", "");
	        		uuid = uuid.replace("]", "");
	        		uuid = uuid.trim();
	        		list.add(uuid);
	        	}
	        }
	        MongoCollection deviceColl = db.getCollection("DEVICE");
			BasicDBObject inQuery = new BasicDBObject();
			inQuery.append("deviceUUID", new BasicDBObject("$in", list));
			
			// UUIDs with no DEVICE document are skipped without notice, and an empty list matches
			// no device.
			FindIterable<Document> devices = deviceColl.find(inQuery);
			List<Device> devList  = new ArrayList<Device>();
			for(Document dev : devices){
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				device.setUserName(dev.getString("userName"));
				devList.add(device);
			}
			// Each call reads and rewrites only its own device's entries, so devices can run
			// concurrently; forEach returns only when all are done, so the second stage never
			// overlaps the first.
			devList.parallelStream().forEach(device -> updateDevices(db, devList.size(), device));
			System.out.println("....completed decoupled cases....");
			updateZeroandNegativeDevices(db,latestdeviceBkpOverviewColl);
			System.out.println(".... end of utility ...");
		} catch (Exception e) {
			System.out.println("Exception..."+e.getMessage());
			e.printStackTrace();
		}	
	}

	/**
	 * Rewrites one device's LATEST_DEVICE_BACKUP_INFO entry with a freshly computed size; the
	 * devices argument is only the total shown in the progress line.
	 */
	private static void updateDevices(MongoDatabase db, long devices, Device device) {
		String deviceUUID = device.getDeviceUUID();
		long size = getLatestVerSizeForDevice(db,deviceUUID,device.getDestCollection());
		MongoCollection latestDeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		andQuery.put("$and", whereQuery);
		// All existing entries for the device are deleted and one new document is inserted with
		// just deviceUUID and latestVersionsSize. Fields such as isDecoupled are not carried over,
		// so a rewritten device no longer matches the first query.
		latestDeviceBkpOverviewColl.deleteMany(andQuery);
		Document doc = new Document();
		doc.put("deviceUUID", deviceUUID);
		doc.put("latestVersionsSize", size);
		latestDeviceBkpOverviewColl.insertOne(doc);
		devcount.incrementAndGet();
		// devcount is read again after the increment, so the printed count can include increments
		// made by other threads meanwhile.
		System.out.println(device.getUserName()+"....device to update .######################.. "+ deviceUUID+"...size..."+size+"....."+devcount.get()+"/"+devices);

	}

	/**
	 * Runs sequentially after the parallel stage and recomputes every entry whose stored size is
	 * zero or negative, including devices the first stage has just written as 0.
	 */
	private static void updateZeroandNegativeDevices(MongoDatabase db,MongoCollection latestdeviceBkpOverviewColl){
		
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		// Entries with no latestVersionsSize field do not match $lte and are left alone.
		BasicDBObject deviceCriteria = new BasicDBObject("latestVersionsSize", new BasicDBObject("$lte",0));
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);
        DistinctIterable<String> iterable = latestdeviceBkpOverviewColl.distinct("deviceUUID", andQuery,String.class);
        MongoCursor<String> cursor = iterable.iterator();   
        String deviceUUID;
        List<String> list  = new ArrayList<String>();
        while(cursor.hasNext()){
            deviceUUID = cursor.next();
            list.add(deviceUUID);
			System.out.println("...uuid..." + deviceUUID);
        }
        cursor.close();
        System.out.println("...devlist..."+list.size());
        
        MongoCollection deviceColl = db.getCollection("DEVICE");
		BasicDBObject inQuery = new BasicDBObject();
		inQuery.append("deviceUUID", new BasicDBObject("$in", list));
		
		FindIterable<Document> devices = deviceColl.find(inQuery);
		List<Device> devList  = new ArrayList<Device>();
		Device device = null;
		int i = 0;
		// Applies the same delete-then-insert as updateDevices. The progress total is the number
		// of matched UUIDs, which can exceed the number of DEVICE documents found.
		for(Document dev : devices){
			device = new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setUserName(dev.getString("userName"));
			String deviceUUID1 = device.getDeviceUUID();
			long size = getLatestVerSizeForDevice(db,deviceUUID1, device.getDestCollection());
			MongoCollection latestDeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			andQuery = new BasicDBObject();
			whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID1));
			andQuery.put("$and", whereQuery);
			latestDeviceBkpOverviewColl.deleteMany(andQuery);
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID1);
			doc.put("latestVersionsSize", size);
			latestDeviceBkpOverviewColl.insertOne(doc);
			i=i+1;
			System.out.println(device.getUserName()+"....device to update .######################.. "+ deviceUUID1+"...size..."+size+"....."+i+"/"+list.size());
		}
		
	}
	/**
	 * Sums the newest-version sizes over all present folders of the device, read from its own
	 * backup collection, destCollection. A device with no present folders yields 0.
	 */
	private static long getLatestVerSizeForDevice(MongoDatabase db, String deviceUUID,String destCollection) {
		MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		Document deviceBkpOverview = (Document) deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));
		andQuery.put("$and", whereQuery);
		
		List<Document> allFoldersList = new ArrayList<Document>();
		int skip = 0;
		System.out.println("getting folders..........for device ......"+deviceUUID);
		MongoCollection bkpColl = db.getCollection(destCollection);
		// Every present folder of the device is loaded into memory before any file query runs.
		MongoCursor<Document> cursor = bkpColl.find(andQuery).iterator();
		while (cursor.hasNext()) {
			Document document = cursor.next();
			allFoldersList.add(document);
		}
		System.out.println("Done folders   "+allFoldersList.size()+" for deviceUUID "+deviceUUID);
		long latestFileSizes = 0l;
		int folderCount = 0;
		
		for (Document folder : allFoldersList) {
			String folderName = "";
			// A file's devicePath is its folder's devicePath plus "/" plus the folder's fileName.
			// For example, devicePath "C:/Users" and fileName "Docs" give "C:/Users/Docs", and an
			// empty devicePath gives just "Docs".
			if (StringUtils.isEmpty(folder.getString("devicePath"))){
				folderName =  folder.getString("fileName");
			}
			else{
				folderName = folder.getString("devicePath")+ "/" +folder.getString("fileName");
			}
			andQuery = new BasicDBObject();
			System.out.println(deviceUUID + "... processing..." + folderName);
			// Add device UUID to query so that we get only the data for the device.
			whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("devicePath", folderName));
			whereQuery.add(new BasicDBObject("present", true));
			whereQuery.add(new BasicDBObject("folder", false));
			andQuery.put("$and", whereQuery);
			FindIterable<Document> files = bkpColl.find(andQuery);
			List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();

			for (Document document : files) {
				BackUpImage backUpImage = new BackUpImage();
				backUpImage.setDevicePath(document.getString("devicePath"));
				backUpImage.setFileName(document.getString("fileName"));
				// A version without the field counts as the oldest, and one without a size as 0.
				backUpImage.setLastServerModifiedTime(document.get("lastServerModifiedTime", 0L));
				// Versions with an empty path or name are dropped; this also keeps null keys out
				// of the groupingBy below, which would throw on them.
				if (!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName())) {
					backUpImage.setSize(document.get("size", 0L));
					allFilesList.add(backUpImage);
				}

			}
			// Filter all the files and select the latest version for each file
			
			List<BackUpImage> list = getFilteredBackupImageList(allFilesList);

			long folderSize = 0;
			// latestFileSizes accumulates across all folders of the device and is the value
			// returned.
			for (BackUpImage image : list) {
				latestFileSizes = latestFileSizes + image.getSize();
				folderSize = folderSize + image.getSize();
			}
			folderCount++;
			System.out.println("... completed folders for device..." + deviceUUID + "...." + folderCount
					+ "/" + allFoldersList.size());
		}
       
		System.out.println("Total size...................................... :" + latestFileSizes + " for deviceUUID " + deviceUUID);
		return latestFileSizes;
	}
	
	/**
	 * Groups versions by devicePath and then by fileName, and keeps the one with the largest
	 * lastServerModifiedTime in each group. For example, versions at 100 and 250 keep 250. Every
	 * group is non-empty, so get() cannot fail, and on equal times the stable sort keeps the first
	 * version read.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath,Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			entry.getValue().entrySet().stream().forEach(fileEntry -> filteredBackUpImages.add(fileEntry.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		return filteredBackUpImages;
	}
}
