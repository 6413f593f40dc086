/*
 * Computes backup storage figures for each device in a MongoDB backup database and writes them
 * back. main loads every device that has no LATEST_DEVICE_BACKUP_INFO record yet into the static
 * devList, then submits three upload jobs to a fixed pool. Each job takes devices one at a time
 * through the synchronized getDeviceForProcessing until devList is empty. For each device,
 * updateLatestVerSizeForDevice sums the sizes of all present files and, separately, of only the
 * newest version of each path and name, then stores both sums. A one-second timer waits on the
 * completion service and calls callUploadFiles, which stops the pool and the timer once no device
 * is left.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.util.CollectionUtils;

public class NewVersionUtility {

	/**
	 * Queue of devices still to process, shared by every job; it only shrinks, so once empty it
	 * stays empty and every job loop ends.
	 */
	private static List<Device> devList = null;

	/**
	 * Timer and task are created once by checkThreadStatusAndStartUpload; callUploadFiles cancels
	 * the timer, so that method must run before any job can find devList empty.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;

	/**
	 * UUIDs of devices a job is working on right now, so two jobs never update the same device at
	 * once.
	 */
	private Set<String> devicesUnderProcess = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Number of devices whose figures were written; it is printed against the total device count
	 * as progress.
	 */
	static AtomicInteger devcount = new AtomicInteger();

	public static void main(String[] args) throws ConfigurationException {
		ExecutorService executor = null;
		try {
			int threadSize = 3;
			executor = Executors.newFixedThreadPool(threadSize);

			PropertiesConfiguration config = null;
			// args[0] is the properties file path; a missing mongoIP or mongoPort key fails at
			// toString with a NullPointerException, which the catch below prints.
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			// optional
			String deviceUUIDList = "";
			if (config.getProperty("deviceUUID") != null) {
				deviceUUIDList = config.getProperty("deviceUUID").toString();
			}

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				throw new ArrayIndexOutOfBoundsException();
			}

			System.out.println("mongo IP:" + mongoIP);

			MongoDatabase db = null;

			db = getMongodb(mongoIP, mongoPort);
			System.out.println("connectivity success  ");

			List<String> list = new ArrayList<String>();

			MongoCollection latestdeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			// Devices listed here already have a latest-size record, so a rerun skips them and
			// continues where an earlier run stopped.
			DistinctIterable<String> iterable = latestdeviceBkpOverviewColl.distinct("deviceUUID", String.class);
			MongoCursor<String> cursor = iterable.iterator();
			while (cursor.hasNext()) {
				String deviceUUID = cursor.next();
				list.add(deviceUUID);
			}
			cursor.close();

			FindIterable<Document> devices = null;

			MongoCollection deviceColl = db.getCollection("DEVICE");

			devList = getDevicesList(list, deviceColl);
			long devSize = devList.size();

			CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

			NewVersionUtility newVersionUtility = new NewVersionUtility();
			// The timer is started before any job is submitted, so backupTimer exists when a job
			// first finds devList empty.
			newVersionUtility.checkThreadStatusAndStartUpload(db, executor, pool, devSize);
			// Three jobs, one per pool thread; each drains the shared list, so they work on
			// different devices in parallel.
			for (int i = 0; i < threadSize; i++) {
				System.out.println(devList.size() + "...Creating thread for first time>>>>>>>>> i value::" + i);
				newVersionUtility.callUploadFiles(db, executor, pool, devSize);

			}

			// This prints as soon as the jobs are submitted; the JVM keeps running on the pool and
			// the non-daemon timer thread until callUploadFiles shuts both down.
			System.out.println(".... completed ..... ");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static List<Device> getDevicesList(List<String> list, MongoCollection deviceColl) {
		FindIterable<Document> devices;
		// An empty exclusion list means no device has a record yet, so every DEVICE document is
		// loaded without a $nin filter.
		if (!CollectionUtils.isEmpty(list)) {
			BasicDBObject ninQuery = new BasicDBObject();
			ninQuery.append("deviceUUID", new BasicDBObject("$nin", list));
			devices = deviceColl.find(ninQuery);
		} else {
			devices = deviceColl.find();
		}

		List<Device> devList = new ArrayList<Device>();
		for (Document dev : devices) {
			Device device = new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setUserName(dev.getString("userName"));
			devList.add(device);
		}
		return devList;
	}

	private static MongoDatabase getMongodb(String mongoIP, String mongoPort) {
		MongoClient clientObj;
		// The database name in the URI serves both as the authentication database and as the
		// database that is returned.
		String connectionUri = "mongodb://" + "<mongo-user>" + ":" + "<mongo-password>" + "@" + mongoIP+ ":" + mongoPort + "/"
				+ "parablu001";
		MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
		// The driver lets multiplier times connectionsPerHost threads wait for a connection, here
		// 5000 × 1000 = 5,000,000, with 250 to 1000 pooled connections.
		builder.threadsAllowedToBlockForConnectionMultiplier(5000);
		builder.connectionsPerHost(1000);
		builder.minConnectionsPerHost(250);
		MongoClientURI uri = new MongoClientURI(connectionUri, builder);
		clientObj = new MongoClient(uri);
		MongoDatabase db = clientObj.getDatabase(uri.getDatabase());
		return db;
	}

	/**
	 * Submits an upload job to the pool; once no device is left it stops the timer and the pool
	 * instead, so the run ends when the jobs still running finish.
	 */
	private void callUploadFiles(MongoDatabase db, ExecutorService executor, CompletionService<String> pool,
			long devices) {

		if (CollectionUtils.isEmpty(devList)) {
			backupTimer.cancel();
			executor.shutdown();
			return;
		}
		// create runnable instance to process the thread
		Runnable uploadJob = () -> {
			uploadFiles(db, executor, pool, devices);
		};
		// submit upload job to the pool
		pool.submit(uploadJob, "");
	}

	/**
	 * Folder documents are read first, then each folder's files are summed in parallel; the
	 * results are written only if no folder threw.
	 */
	private static void updateLatestVerSizeForDevice(MongoDatabase db, String deviceUUID, String destCollection,
			String userName, long devices) {

		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName", userName));
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));
		andQuery.put("$and", whereQuery);
		List<Document> allFoldersList = new ArrayList<>();

		Date date = Calendar.getInstance().getTime();
		// Display a date in day, month, year format
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String strDate = dateFormat.format(date);
		System.out.println(strDate + "$$$$getting folders.........." + "for device ......" + deviceUUID);

		MongoCollection bkpColl = db.getCollection(destCollection);
		FindIterable<Document> files = bkpColl.find(andQuery);
		// All folder documents are loaded into memory so the parallel stream below can split them.
		files.forEach((Consumer<Document>) document -> allFoldersList.add(document));

		files = null;
		date = Calendar.getInstance().getTime();
		strDate = dateFormat.format(date);
		System.out.println(strDate + "$$$$Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);
		AtomicLong latestFileSizes = new AtomicLong();
		AtomicInteger folderCount = new AtomicInteger();
		AtomicLong allFileSizes = new AtomicLong();

		boolean isFailure = false;
		try {
			// Runs on the common fork-join pool; an exception in any folder ends the stream and
			// sets isFailure, and the partial sums are never written.
			allFoldersList.parallelStream()
					.forEach(folder -> getAllFoldersSize(deviceUUID, allFoldersList, bkpColl, latestFileSizes,
							folderCount, folder, userName, allFileSizes));
		} catch (Exception e) {
			isFailure = true;
		}

		date = Calendar.getInstance().getTime();
		strDate = dateFormat.format(date);

		System.out.println(strDate + "$$$$Total size......................................"
				+ " :" + latestFileSizes.get() + " for deviceUUID " + deviceUUID);
		if (isFailure) {
			System.out.println("....failure for deviceuuid.." + deviceUUID);
		}
		// On failure nothing is stored, so the device stays out of LATEST_DEVICE_BACKUP_INFO and a
		// later run picks it up again.
		if (!isFailure) {
			MongoCollection latestDeviceBkpOverviewColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
			andQuery = new BasicDBObject();
			whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			andQuery.put("$and", whereQuery);
			// Deleting before inserting leaves exactly one latest-size record per device.
			latestDeviceBkpOverviewColl.deleteMany(andQuery);
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("latestVersionsSize", latestFileSizes.get());
			latestDeviceBkpOverviewColl.insertOne(doc);

			MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
			// A device without an overview document shows null here and gets no storageUtilized.
			Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
			System.out.println("......existing storageutilized...." + "and update...."
					+ (deviceBkpOverviewInfo == null ? null : deviceBkpOverviewInfo.get("storageUtilized")) + "/" + allFileSizes.get());
			BasicDBObject updateFields = new BasicDBObject();
			BasicDBObject updateQuery = new BasicDBObject();
			updateFields.append("storageUtilized", allFileSizes.get());
			updateQuery.append("$set", updateFields);

			// updateOne without upsert changes at most one overview document and creates none.
			deviceBkpOverviewColl.updateOne(andQuery, updateQuery);

			devcount.incrementAndGet();
			date = Calendar.getInstance().getTime();
			strDate = dateFormat.format(date);
			long freeMemory = Runtime.getRuntime().freeMemory();
			System.out.println(strDate + "...." + freeMemory + "...." + userName + "...." + "device"
					+  " to update .######################.. " + deviceUUID + "...size va..."
					+ latestFileSizes.get() + "/" + allFileSizes.get() + "....." + devcount.get() + "/" + devices);
		}
	}

	/**
	 * Loops until devList is empty, so a job handles many devices, not one; an exception on one
	 * device is printed and the loop moves on.
	 */
	private void uploadFiles(MongoDatabase db, ExecutorService executor, CompletionService<String> pool,
			long devices) {

		do {
			Device device = null;
			try {

				device = getDeviceForProcessing();

				if (device != null) {
					String deviceUUID = device.getDeviceUUID();
					updateLatestVerSizeForDevice(db, deviceUUID, device.getDestCollection(), device.getUserName(),
							devices);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The UUID is released even when the update threw, so the set only ever holds devices
			// currently in progress.
			if (device != null && StringUtils.isNotEmpty(device.getDeviceUUID())) {
				devicesUnderProcess.remove(device.getDeviceUUID());
			}

		} while (!CollectionUtils.isEmpty(devList));

		// after all devices are processed, this ends the run instead of submitting a new job
		callUploadFiles(db, executor, pool, devices);
	}

	/**
	 * Method to get the device for uploading files
	 */
	private synchronized Device getDeviceForProcessing() {
		// Synchronized on the one shared instance, so jobs never take the same head of devList.
		Device device = null;
		if(!CollectionUtils.isEmpty(devList)) {
			  device = devList.get(0);
		}
 

		if (device != null) {
			// Check the condition to do update operation on same device from two
			// threads
			if (devicesUnderProcess.contains(device.getDeviceUUID())) {
				devList.remove(device);
				return getDeviceForProcessing();// got a device but don't
												// process now
			} else { // got a device for processing
				devList.remove(device);
				devicesUnderProcess.add(device.getDeviceUUID());
			}
		}

		return device;
	}

	/**
	 * Adds to allFileSizes every present file whose devicePath equals this folder's full path, and
	 * to latestFileSizes only the newest version of each file name.
	 */
	private static void getAllFoldersSize(String deviceUUID, List<Document> allFoldersList, MongoCollection bkpColl,
			AtomicLong latestFileSizes, AtomicInteger folderCount, Document folder, String userName,
			AtomicLong allFileSizes) {
		String folderName = "";
		// A folder with devicePath "C:/Users" and fileName "docs" gives "C:/Users/docs"; an empty
		// devicePath leaves just the fileName.
		if (StringUtils.isEmpty(folder.getString("devicePath"))) {
			folderName = folder.getString("fileName");
		} else {
			folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
		}
		BasicDBObject andQuery = new BasicDBObject();
		System.out.println(deviceUUID + "... processing..." + folderName);
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName", userName));
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("devicePath", folderName));
		whereQuery.add(new BasicDBObject("present", true));
		whereQuery.add(new BasicDBObject("folder", false));
		andQuery.put("$and", whereQuery);

		FindIterable<Document> files = bkpColl.find(andQuery);
		List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
		List<Document> allDocsList = new ArrayList<Document>();
		files.forEach((Consumer<Document>) document -> allDocsList.add(document));
		for (Document document : allDocsList) {
			addFilesToList(allFilesList, document);
			// This counts every version, including documents that addFilesToList drops for an
			// empty path or name.
			if (document.getLong("size") != null)
				allFileSizes.addAndGet(document.getLong("size"));
		}
		// For two versions of a.txt of 10 bytes (time 1) and 20 bytes (time 2), allFileSizes grows
		// by 30 and latestFileSizes only by 20.
		allFilesList = getFilteredBackupImageList(allFilesList);
		long folderSize = 0;
		for (BackUpImage image : allFilesList) {
			latestFileSizes.addAndGet(image.getSize());
			folderSize += image.getSize();
		}
		allFilesList = new ArrayList<>();
		bkpColl = null;

		folderCount.incrementAndGet();

		System.out.println("... completed folders for device..." + deviceUUID + "...." + folderCount.get() + "/"
				+ allFoldersList.size());
	}

	private static void addFilesToList(List<BackUpImage> allFilesList, Document document) {
		BackUpImage backUpImage = new BackUpImage();
		backUpImage.setDevicePath(document.getString("devicePath"));
		backUpImage.setFileName(document.getString("fileName"));
		backUpImage.setLastServerModifiedTime(document.get("lastServerModifiedTime", 0L));
		// Documents with an empty devicePath or fileName are left out, so the grouping below never
		// sees a null key.
		if (!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName())) {
			backUpImage.setSize(document.get("size", 0L));
			allFilesList.add(backUpImage);
		}
	}

	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {

		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		// Groups by devicePath, then by fileName, so each group holds the versions of one file.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath, 
						Collectors.groupingBy(BackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// Sorting by lastServerModifiedTime in reverse and taking the first keeps the newest
			// version; no group is empty, so get() always finds one.
			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
							.get()));
		}
		return filteredBackUpImages;
	}

	/**
	 * Schedules a timer that submits a new upload job whenever a submitted job
	 * has completed
	 */
	public void checkThreadStatusAndStartUpload(MongoDatabase db, ExecutorService executor,
			CompletionService<String> pool, long devices) {

		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						System.out.println("Check the task is completed>>>>>>>>");
						// take() blocks the timer thread until a job finishes, and a job finishes
						// only after devList is empty, so this call ends the run.
						Future<String> future = pool.take();
						// Call again to the process to upload files
						if (future.isDone()) {
							System.out.println("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(db, executor, pool, devices);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};

			// First run after one second, then one second after each run; because take() blocks,
			// runs do not pile up.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

}
