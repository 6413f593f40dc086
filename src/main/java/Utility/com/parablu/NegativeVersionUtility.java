/*
 * Recomputes backup storage figures for devices stored in MongoDB, using connection settings from
 * a properties file. main picks the devices from DEVICE and processes them on a parallel stream.
 * For each device, updateLatestVerSizeForDevice loads its present folders and runs
 * getAllFoldersSize on each folder in parallel. Those calls add into shared atomic totals: the
 * size of every present file, and the size of only the newest version of each path and name,
 * chosen by getFilteredBackupImageList. When no folder fails, the latest-version total replaces
 * the device's row in LATEST_DEVICE_BACKUP_INFO, and the all-version total is written to
 * storageUtilized in DEVICE_BACKUP_OVERVIEW.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.util.CollectionUtils;

/**
 * This program will fetch all the device uuid in LATEST_DEVICE_BACKUP_INFO
 * and IDENTIFY LATEST VERSION FILES PUSH LATEST FILE SIZES TO
 * LATEST_DEVICE_BACKUP_INFO COLLECTION AND UPDATE DEVICE_BACKUP_OVERVIEW
 * COLLECTION WITH TRUE STORAGE UTILIZATION
 *
 */
public class NegativeVersionUtility {

	/**
	 * Shared by all device threads; counts devices whose results were written, shown as done/total
	 * in the progress log.
	 */
	static AtomicInteger devcount = new AtomicInteger();

	/**
	 * Reads the config file given as first argument and updates the backup
	 * sizes of the selected devices.
	 *
	 * @param args
	 * @throws ConfigurationException
	 */
	public static void main(String[] args) throws ConfigurationException {

		try {
			PropertiesConfiguration config = null;

			// A missing args[0] throws ArrayIndexOutOfBoundsException, which the catch at the end
			// of main prints like any other exception.
			config = new PropertiesConfiguration(args[0]);

			// getProperty returns null for an absent key, so toString throws here and the run
			// stops in the catch below.
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList = "";
			
			if (config.getProperty("deviceUUID") != null) {
				deviceUUIDList = config.getProperty("deviceUUID").toString();
			}

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println(
						"mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// Thrown only to leave the try block; the catch below prints the exception and
				// main returns without connecting.
				throw new ArrayIndexOutOfBoundsException();

			}
			System.out.println("mongo IP:" + mongoIP);

			String connectionUri = "mongodb://USERNAME:PASSWORD@" + mongoIP + ":"
					+ mongoPort + "/parablu001";
			MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
			// The pool is sized for many concurrent queries from the nested parallel streams: up
			// to 1000 connections per host, 250 kept open, and up to 5000 times the pool size of
			// threads waiting for a connection.
			builder.threadsAllowedToBlockForConnectionMultiplier(5000);
			builder.connectionsPerHost(1000);
			builder.minConnectionsPerHost(250);

			MongoClientURI uri = new MongoClientURI(connectionUri, builder);

			MongoClient clientObj = new MongoClient(uri);

			// The database name is the parablu001 path segment of the URI built above.
			MongoDatabase db = clientObj.getDatabase(uri.getDatabase());

			System.out.println("connectivity success  ");

			List<String> list = new ArrayList<>();

			MongoCollection latestdeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			// These UUIDs are the devices that already have a computed row; the branch below uses
			// them to decide which devices to process.
			DistinctIterable<String> iterable = latestdeviceBkpOverviewColl.distinct("deviceUUID", String.class);

			MongoCursor<String> cursor = iterable.iterator();
			while (cursor.hasNext()) {
				String deviceUUID = cursor.next();
				list.add(deviceUUID);
			}
			cursor.close();
			
			FindIterable<Document> devices = null;
			
			MongoCollection deviceColl = db.getCollection("DEVICE");
			
			if (!StringUtils.isEmpty(deviceUUIDList)) {
				System.out.println(
						"....deviceuuuid is mentioned.... so using it .. "
								+ deviceUUIDList);
				list = new ArrayList<>();
				// The configured value may be written as a bracketed list, so "[abc, def]" becomes
				// "abc" and "def".
				for (String deviceUUID : deviceUUIDList.split(",")) {
					deviceUUID = deviceUUID.replace("[", "");
					deviceUUID = deviceUUID.replace("]", "");
					deviceUUID = deviceUUID.trim();
					list.add(deviceUUID);
				}
				
				BasicDBObject inQuery = new BasicDBObject();
				inQuery.append("deviceUUID", new BasicDBObject("$in", list));
				
				devices = deviceColl.find(inQuery);
				
			}else if (!CollectionUtils.isEmpty(list)) {
				// process only devices not yet recorded in LATEST_DEVICE_BACKUP_INFO
				BasicDBObject ninQuery = new BasicDBObject();
				ninQuery.append("deviceUUID", new BasicDBObject("$nin", list));
				devices = deviceColl.find(ninQuery);
				System.out.println("..... inside deviceuuid list.....");
			}else {
				// Reached only when no UUID is configured and LATEST_DEVICE_BACKUP_INFO has no
				// deviceUUID values, so every device is processed and the collection is dropped
				// before rows are rebuilt.
				devices = deviceColl.find();
				latestdeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
				latestdeviceBkpOverviewColl.drop();
			}

			// Only the three fields that the update steps read are copied from each DEVICE
			// document.
			List<Device> devList = new ArrayList<Device>();
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				device.setUserName(dev.getString("userName"));
				devList.add(device);

			}
			System.out.println(list.size() + "...size..." + devList.size());
			list = null;

			// The device count is passed so each device's log line can show progress as
			// devcount/total.
			devList.parallelStream().forEach(device -> updateDevices(db, devList.size(), device));
			clientObj.close();
		} catch (Exception e) {

			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 *
	 * method to update latest versions sizes and actual storage utilized for the
	 * given device
	 *
	 * @param db
	 * @param devices
	 * @param device
	 */
	private static void updateDevices(MongoDatabase db, long devices, Device device) {

		String deviceUUID = device.getDeviceUUID();

		// Sizes are read from the device's own destCollection, filtered by its userName.
		updateLatestVerSizeForDevice(db, deviceUUID, device.getDestCollection(), device.getUserName(), devices);

	}

	/**
	 *
	 * @param db
	 * @param deviceUUID
	 * @param destCollection
	 * @param userName
	 * @param devices
	 */
	private static void updateLatestVerSizeForDevice(MongoDatabase db, String deviceUUID, String destCollection,
			String userName, long devices) {

		BasicDBObject andQuery = new BasicDBObject();

		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();

		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));

		whereQuery.add(new BasicDBObject("userName", userName));

		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));

		// Selects the device's folder entries that are still present; their files are fetched
		// folder by folder later.
		andQuery.put("$and", whereQuery);

		List<Document> allFoldersList = new ArrayList<Document>();

		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		String strDate = dateFormat.format(date);

		System.out.println(
				strDate + "$$$$getting folders..........for device ......"
						+ deviceUUID);
		MongoCollection bkpColl = db.getCollection(destCollection);

		FindIterable<Document> files = bkpColl.find(andQuery);

		// All folder documents are loaded into memory first so they can be split across a parallel
		// stream.
		files.forEach((Consumer<Document>) document -> allFoldersList.add(document));

		files = null;

		date = Calendar.getInstance().getTime();
		strDate = dateFormat.format(date);
		
		System.out.println(strDate + "$$$$Done folders   "
				+ allFoldersList.size() + " for deviceUUID " + deviceUUID);
		// Both totals and the folder counter are shared by the folder threads of this device only,
		// so they are atomic.
		AtomicLong latestFileSizes = new AtomicLong();
		AtomicInteger folderCount = new AtomicInteger();
		AtomicLong allFileSizes = new AtomicLong();
		ForkJoinPool customThreadPool = new ForkJoinPool(20);
		boolean isFailure = false;
		try {
			// forEach rethrows an exception from any folder, and the catch marks the whole device
			// as failed so none of its partial totals are written.
			allFoldersList.parallelStream().forEach(
					folder -> getAllFoldersSize(deviceUUID, allFoldersList, bkpColl, latestFileSizes, folderCount,
							folder, userName, allFileSizes));
		} catch (Exception e) {
			isFailure = true;
		}

		date = Calendar.getInstance().getTime();
		strDate = dateFormat.format(date);

		System.out.println(strDate
				+ "$$$$Total size...................................... :" + latestFileSizes.get()
				+ " for deviceUUID " + deviceUUID);
		if (isFailure) {
			System.out.println("....failure for deviceuuid.." + deviceUUID);
		}
		// A failed device keeps its old rows, and the next run without a configured UUID skips it
		// only if it already has a LATEST_DEVICE_BACKUP_INFO row.
		if (!isFailure) {
			MongoCollection latestDeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			andQuery = new BasicDBObject();
			whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			andQuery.put("$and", whereQuery);

			// Existing rows for the device are deleted before the insert, so the device ends up
			// with one row carrying the new total.
			latestDeviceBkpOverviewColl.deleteMany(andQuery);

			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("latestVersionsSize", latestFileSizes.get());
			latestDeviceBkpOverviewColl.insertOne(doc);
			
			
			MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
			// The same deviceUUID filter is reused on DEVICE_BACKUP_OVERVIEW. If the device has no
			// row there, first() returns null and the log line below shows null.
			Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
			
			System.out.println("......existing storageutilized....and update...."
					+ (deviceBkpOverviewInfo == null ? null : deviceBkpOverviewInfo.get("storageUtilized")) + "/" + allFileSizes.get());
			
			BasicDBObject updateFields = new BasicDBObject();
			BasicDBObject updateQuery = new BasicDBObject();
			updateFields.append("storageUtilized", allFileSizes.get());
			updateQuery.append("$set", updateFields);
			// updateOne has no upsert, so a device without a DEVICE_BACKUP_OVERVIEW row gets no
			// storageUtilized value.
			deviceBkpOverviewColl.updateOne(andQuery, updateQuery);
			devcount.incrementAndGet();

			date = Calendar.getInstance().getTime();
			strDate = dateFormat.format(date);
			long freeMemory = Runtime.getRuntime().freeMemory();
			System.out.println(strDate + "...." + freeMemory + "...." + userName
					+ "....device" + " to update .######################.. "
					+ deviceUUID + "...size va..." + latestFileSizes.get() + "/" + allFileSizes.get() + "....."
					+ devcount.get() + "/" + devices);
		}

	}

	/**
	 *
	 * @param deviceUUID
	 * @param allFoldersList
	 * @param bkpColl
	 * @param latestFileSizes
	 * @param folderCount
	 * @param folder
	 * @param userName
	 * @param allFileSizes
	 */
	private static void getAllFoldersSize(String deviceUUID, List<Document> allFoldersList, MongoCollection bkpColl,
			AtomicLong latestFileSizes, AtomicInteger folderCount, Document folder, String userName,
			AtomicLong allFileSizes) {
		FindIterable<Document> files;
		String folderName = "";

		// A folder at the root has no devicePath; otherwise its full path is parent plus name, so
		// devicePath "C:/docs" and fileName "work" give "C:/docs/work".
		if (StringUtils.isEmpty(folder.getString("devicePath"))) {
			folderName = folder.getString("fileName");
		} else {
			folderName = folder.getString("devicePath") + "/"
					+ folder.getString("fileName");

		}

		BasicDBObject andQuery = new BasicDBObject();
		System.out.println(
				deviceUUID + "... processing..." + folderName);

		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName", userName));

		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		// Exact match on devicePath selects only files directly inside this folder; subfolders are
		// counted through their own folder documents.
		whereQuery.add(new BasicDBObject("devicePath", folderName));
		whereQuery.add(new BasicDBObject("present", true));
		whereQuery.add(new BasicDBObject("folder", false));

		andQuery.put("$and", whereQuery);

		files = bkpColl.find(andQuery);

		List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
		List<Document> allDocsList = new ArrayList<Document>();

		files.forEach((Consumer<Document>) document -> allDocsList.add(document));
		for (Document document : allDocsList) {
			addFilesToList(allFilesList, document);

			// Every present file with a size counts toward storage use, including versions that
			// are not the latest and files skipped by addFilesToList.
			if (document.getLong("size") != null) {
				allFileSizes.addAndGet(document.getLong("size"));
			}
		}

		// Example: a.txt with sizes 100 at time 5 and 120 at time 9, plus b.txt with 50, adds 270
		// to allFileSizes but 170 (120 + 50) to latestFileSizes.
		List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
		long folderSize = 0L;
		for (BackUpImage image : list) {
			latestFileSizes.addAndGet(image.getSize());
			folderSize += image.getSize();
		}

		
		allFilesList = new ArrayList<BackUpImage>();

		bkpColl = null;
		// Counted after the folder's sums are added, so the log shows folders finished out of the
		// device's total.
		folderCount.incrementAndGet();
		System.out.println("... completed folders for device..." + deviceUUID + "...."
				+ folderCount.get() + "/" + allFoldersList.size());
	}

	/**
	 *
	 * method adds the file to allFilesList when both its device path and file
	 * name are present
	 *
	 * @param allFilesList
	 * @param document
	 */
	private static void addFilesToList(List<BackUpImage> allFilesList, Document document) {
		BackUpImage backUpImage = new BackUpImage();

		backUpImage.setDevicePath(document.getString("devicePath"));

		backUpImage.setFileName(document.getString("fileName"));

		// A missing modification time defaults to 0, so such a version sorts as the oldest when
		// versions are compared.
		backUpImage.setLastServerModifiedTime(document.get("lastServerModifiedTime", 0L));
		// Entries without a path or name are left out here so the grouping later never receives a
		// null key.
		if (StringUtils.isEmpty(backUpImage.getDevicePath()) || StringUtils.isEmpty(backUpImage.getFileName())) {
			return;
		}

		// A missing size counts as 0 toward the latest-version total.
		backUpImage.setSize(document.get("size", 0L));

		allFilesList.add(backUpImage);

	}

	/**
	 * Method return all latest files in the given list
	 *
	 * @param backUpImages
	 * @return the most recently modified version of each file
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {

		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();

		// Groups versions first by folder path and then by file name, so each inner list holds
		// every version of one file.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// Sorting newest first and taking the first element keeps the version with the largest
			// lastServerModifiedTime; among equal times the stable sort keeps the one listed
			// first. get never fails because groupingBy creates no empty lists.
			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}

		return filteredBackUpImages;

	}

}
