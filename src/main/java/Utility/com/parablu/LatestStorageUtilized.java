/*
 * Recalculates per-device backup storage figures in MongoDB and writes them back, in one of two
 * modes chosen by the updateProdTable property. With it false, each device's total size of present
 * files in its destCollection is computed and staged in NEW_DEVICE_BACKUP_OVERVIEW, along with the
 * size of only the newest version of each file. The values DEVICE_BACKUP_OVERVIEW and
 * LATEST_DEVICE_BACKUP_INFO held at that moment are staged next to them. With it true, each stored
 * total is moved by the difference between the staged recalculated and staged previous values, and
 * the BACKUP_PG size sum can be written as storageUtilizedInPg. main reads the properties file,
 * builds the device list and runs the chosen steps for every device in a parallel stream, where
 * the static flags, set before the stream starts, and the atomic counter are the only shared
 * state. An applying run reads fields written by a staging run; absent fields count as zero, so
 * the stored totals then stay as they are.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.AggregateIterable;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class LatestStorageUtilized {

	/**
	 * Counts devices finished by the latest-version staging step; only
	 * updateLatestVerStorageUtilizedSizeForDevice increments it, and the other progress lines
	 * print its current value. Atomic because devices run on parallel stream threads.
	 */
	static AtomicInteger devcount = new AtomicInteger();

	/**
	 * In applying mode, writes each device's BACKUP_PG size sum into DEVICE_BACKUP_OVERVIEW.
	 */
	static boolean updatePgSize = false;

	/**
	 * In staging mode, recalculates and stages each device's total size of present files.
	 */
	static boolean updateStorageUtilized = false;

	/**
	 * In staging mode, recalculates and stages the size of only the newest version of each file.
	 */
	static boolean latestVerStorageUtilized = false;

	/**
	 * In applying mode, folds the staged figures into DEVICE_BACKUP_OVERVIEW and
	 * LATEST_DEVICE_BACKUP_INFO.
	 */
	static boolean updateOverview = false;

	/**
	 * Chooses the mode: true runs the updatePgSize and updateOverview steps, false (also the value
	 * when the property is absent) runs the two staging steps.
	 */
	static boolean updateProdTable = false;

	/**
	 * Expects the properties file path as args[0]; a missing argument, a missing mongoIP or
	 * mongoPort property, or any database error ends in the catch below, which prints the
	 * exception, and the finally block closes the client if one was created.
	 */
	public static void main(String[] args) throws ConfigurationException {
		MongoClient client = null;
		try {
			PropertiesConfiguration config = null;
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList = "";
			// Each flag keeps its false default unless its property is present;
			// Boolean.parseBoolean turns any text other than true, ignoring case, into false.
			if (config.getProperty("updateProdTable") != null) {
				updateProdTable = Boolean.parseBoolean(config.getProperty("updateProdTable").toString());
			}
			if (config.getProperty("updateOverview") != null) {
				updateOverview = Boolean.parseBoolean(config.getProperty("updateOverview").toString());
			}
			if (config.getProperty("updatePgSize") != null) {
				updatePgSize = Boolean.parseBoolean(config.getProperty("updatePgSize").toString());
			}
			if (config.getProperty("updateStorageUtilized") != null) {
				updateStorageUtilized = Boolean.parseBoolean(config.getProperty("updateStorageUtilized").toString());
			}
			if (config.getProperty("latestVerStorageUtilized") != null) {
				latestVerStorageUtilized = Boolean.parseBoolean(config.getProperty("latestVerStorageUtilized").toString());
			}
			if (config.getProperty("deviceUUID") != null) {
				deviceUUIDList = config.getProperty("deviceUUID").toString();
			}

			// The thrown exception only serves to jump to the catch block, which prints it and
			// ends the run before any connection is made.
			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				throw new ArrayIndexOutOfBoundsException();
			}

			System.out.println("mongo IP:" + mongoIP);
			// getDatabase below takes the database name from the path part of this URI.
			MongoClientURI uri = new MongoClientURI(
					"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
			client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  " + updatePgSize);
			MongoCollection deviceColl = db.getCollection("DEVICE");
			MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");

			// no devices configured: process every device in the DEVICE collection
			if (StringUtils.isEmpty(deviceUUIDList)) {
				// Distinct values mean a UUID held by several DEVICE documents appears only once
				// in the list.
				DistinctIterable<String> iterable = deviceColl.distinct("deviceUUID", String.class);
				MongoCursor<String> cursor = iterable.iterator();
				List<String> list = new ArrayList<>();
				while (cursor.hasNext()) {
					list.add(cursor.next());
				}
				System.out.println("...devlist..." + list.size());
				deviceUUIDList = list.stream().collect(Collectors.joining(","));
			}

			// Example: a deviceUUID value that reads back as "[a1, b2]" splits into "[a1" and "
			// b2]", which the loop turns into "a1" and "b2"; PropertiesConfiguration returns a
			// comma-separated property as a list, whose text form carries the brackets.
			String[] deviceUUIDs = deviceUUIDList.split(",");
			ArrayList<String> uuids = new ArrayList<String>();
			for (String uuid : deviceUUIDs) {
				uuid = uuid.replace("[", "");
				uuid = uuid.replace("]", "");
				uuid = uuid.trim();
				uuids.add(uuid);
			}
			System.out.println("uuids ..." + uuids);

			// Only UUIDs that exist in DEVICE yield a Device, and each carries just its UUID and
			// the name of the collection holding its backup records.
			BasicDBObject inQuery = new BasicDBObject();
			inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));

			FindIterable<Document> devices = deviceColl.find(inQuery);
			List<Device> devList = new ArrayList<>();
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				devList.add(device);
			}
			System.out.println("total device size is...." + devList.size());
			MongoCollection newDeviceBkpOverviewColl = db.getCollection("NEW_DEVICE_BACKUP_OVERVIEW");
			if (null == newDeviceBkpOverviewColl) {
				db.createCollection("NEW_DEVICE_BACKUP_OVERVIEW");
			}
			// deviceCount is used only in progress messages; devprocessed starts at zero and is
			// passed by value into each call.
			long deviceCount = devList.size();
			long devprocessed = 0;

			Date date = Calendar.getInstance().getTime();
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String strDate = dateFormat.format(date);
			System.out.println("....STARTDEVICE......" + strDate);

			// Devices are processed concurrently on the common fork-join pool, so log lines from
			// different devices interleave and no device is ordered after another.
			devList.parallelStream().forEach(device -> {
				if (updateProdTable) {
					// For one device, updatePgSize runs before updateOverview when both are set.
					if (updatePgSize) {
						updatePgSizeForDevice(device, db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount, devprocessed);
					}

					if (updateOverview) {
						// existingStorageUtilized in the staged document is the total
						// DEVICE_BACKUP_OVERVIEW held when staging ran, and storageUtilized there
						// is the recalculated total.
						MongoCollection newDeviceBkpOverviewCollection = db.getCollection("NEW_DEVICE_BACKUP_OVERVIEW");
						if (newDeviceBkpOverviewCollection != null) {
							String deviceUUID = device.getDeviceUUID();
							BasicDBObject andQuery = new BasicDBObject();
							List<BasicDBObject> whereQuery = new ArrayList<>();
							BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
							whereQuery.add(deviceCriteria);
							andQuery.put("$and", whereQuery);

							long existingStagedStorUtilized = 0;
							Document newdeviceBkpOverviewInfo = (Document) newDeviceBkpOverviewCollection.find(andQuery).first();
							if (newdeviceBkpOverviewInfo != null && newdeviceBkpOverviewInfo.get("existingStorageUtilized") != null) {
								existingStagedStorUtilized = (long) newdeviceBkpOverviewInfo.get("existingStorageUtilized");
							}
							long storageUtilized = 0;
							System.out.println("....device update ... " + deviceUUID);
							Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
							if (deviceBkpOverviewInfo != null && deviceBkpOverviewInfo.get("storageUtilized") != null) {
								storageUtilized = (long) deviceBkpOverviewInfo.get("storageUtilized");
							}
							long newRecalcExistingStagedStorUtilized = 0;
							if (newdeviceBkpOverviewInfo != null && newdeviceBkpOverviewInfo.get("storageUtilized") != null) {
								newRecalcExistingStagedStorUtilized = (long) newdeviceBkpOverviewInfo.get("storageUtilized");
							}
							// Worked example: stored 1000, staged previous 800 and staged
							// recalculated 900 give 1000 - 800 + 900 = 1100, so growth recorded
							// since staging (200 here) stays on top of the recalculated value.
							System.out.println(deviceUUID + "....updating storage utilized values ..... (" + storageUtilized + "-"
									+ existingStagedStorUtilized + ")+" + newRecalcExistingStagedStorUtilized + ")");
							// replace the staged old value with the recalculated one
							long latestUpdatedSize = (storageUtilized - existingStagedStorUtilized + (newRecalcExistingStagedStorUtilized));

							// Same adjustment for the latest-version size: the current
							// LATEST_DEVICE_BACKUP_INFO value minus the staged previous value plus
							// the staged recalculated value, each missing field counted as zero.
							long existingStagedLatestVersionSize = 0;
							if (newdeviceBkpOverviewInfo != null && newdeviceBkpOverviewInfo.get("existingLatestVersionStorageUtilized") != null) {
								existingStagedLatestVersionSize = (long) newdeviceBkpOverviewInfo.get("existingLatestVersionStorageUtilized");
							}
							long latestVersionsSize = 0;
							BasicDBObject andQueryNew = new BasicDBObject();
							deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
							BasicDBObject decoupleCriteria = new BasicDBObject("isDecoupled",false);
							// A list of its own: adding to whereQuery would also put isDecoupled into
							// andQuery, which then matches no DEVICE_BACKUP_OVERVIEW row below.
							andQueryNew.put("$and", Arrays.asList(deviceCriteria, decoupleCriteria));
							MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
							// Only a record with isDecoupled false is read; if none matches,
							// latestVersionsSize stays zero and the update further down changes
							// nothing.
							Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQueryNew).first();
							if (latestDeviceBkpInfo != null && latestDeviceBkpInfo.get("latestVersionsSize") != null) {
								latestVersionsSize = (long) latestDeviceBkpInfo.get("latestVersionsSize");
							}
							long newRecalcLatestVersionStorageUtilized = 0;
							if (newdeviceBkpOverviewInfo != null && newdeviceBkpOverviewInfo.get("latestVersionStorageUtilized") != null) {
								newRecalcLatestVersionStorageUtilized = (long) newdeviceBkpOverviewInfo.get("latestVersionStorageUtilized");
							}
							System.out.println(deviceUUID + "....updating latest version utilized size values ..... (" + latestVersionsSize
									+ "-" + existingStagedLatestVersionSize + ")+" + newRecalcLatestVersionStorageUtilized + ")");
							long latestVersionsUpdatedSize = (latestVersionsSize - existingStagedLatestVersionSize
									+ (newRecalcLatestVersionStorageUtilized));

							// Writes only storageUtilized; updateOne changes at most the first
							// matching DEVICE_BACKUP_OVERVIEW document and inserts nothing when
							// none matches.
							BasicDBObject updateFields = new BasicDBObject();
							BasicDBObject updateQuery = new BasicDBObject();
							updateFields.append("storageUtilized", latestUpdatedSize);
							updateQuery.append("$set", updateFields);
							deviceBkpOverviewColl.updateOne(andQuery, updateQuery);
							updateQuery = new BasicDBObject();
							// A set of its own, so LATEST_DEVICE_BACKUP_INFO gets latestVersionsSize
							// alone.
							updateFields = new BasicDBObject();
							updateFields.append("latestVersionsSize", latestVersionsUpdatedSize);
							updateQuery.append("$set", updateFields);
							andQuery = new BasicDBObject();
							deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
							decoupleCriteria = new BasicDBObject("isDecoupled",false);
							// More criteria are appended to the same list, so the final $and holds
							// the device condition twice, then isDecoupled.
							whereQuery.add(deviceCriteria);
							whereQuery.add(decoupleCriteria);
							andQuery.put("$and", whereQuery);
							// The repeated device condition leaves the match unchanged: the first
							// LATEST_DEVICE_BACKUP_INFO record for the device with isDecoupled
							// false.
							latestDeviceBkpInfoColl.updateOne(andQuery, updateQuery);

						}
					}
				}else{
				// Staging order per device is total size first, then latest-version size; both
				// write the same NEW_DEVICE_BACKUP_OVERVIEW document, the second updating the one
				// the first may have inserted.
				if (updateStorageUtilized) {
					updateTotalStorageUtilizedSizeForDevice(device, db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount, devprocessed);

				}
				if (latestVerStorageUtilized) {
					updateLatestVerStorageUtilizedSizeForDevice(device, db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount, devprocessed);
				}}
			});

			// Reached only after every device finishes, since forEach on a parallel stream returns
			// once all elements are processed.
			date = Calendar.getInstance().getTime();
			strDate = dateFormat.format(date);
			System.out.println(".... end of utility ..." + strDate);

		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}
	}

	/**
	 * Sums the size field over the device's BACKUP_PG documents in one $group with a null _id, so
	 * at most one result comes back; no matching documents give no result and a total of zero.
	 * allowDiskUse lets the stage spill to disk.
	 */
	private static long getTotalSizeInPg(MongoDatabase db, String deviceUUID, BasicDBObject deviceCriteria) {
		MongoCollection bkpPGColl = db.getCollection("BACKUP_PG");
		Document matches = new Document("$match", new Document("deviceUUID", deviceUUID));
		DBObject group = new BasicDBObject("$group", new BasicDBObject("_id", null).append("total", new BasicDBObject("$sum", "$size")));
		System.out.println(" starting  device for calculating total12  ......" + deviceUUID);
		AggregateIterable<Document> aggregate = bkpPGColl.aggregate(Arrays.asList(matches, group)).allowDiskUse(true);
		long total = 0;
		MongoCursor<Document> iterator = aggregate.iterator();
		while (iterator.hasNext()) {
			Document next = iterator.next();
			System.out.println("...iterated results in pg... " + next);
			if (next != null && next.get("total") != null) {
				System.out.println("...iterated results total.... " + next.get("total"));
				total = (long) next.get("total");
			}
		}
		System.out.println(" finished device for calculating total  ......" + total);
		return total;
	}

	/**
	 * Writes the BACKUP_PG total divided by 1024 with integer division (5000 becomes 4) as
	 * storageUtilizedInPg, and only when the device already has a DEVICE_BACKUP_OVERVIEW document.
	 */
	private static long updatePgSizeForDevice(Device device, MongoDatabase db, MongoCollection deviceBkpOverviewColl, MongoCollection newDeviceBkpOverviewColl,
			long deviceCount, long devprocessed) {

		String deviceUUID = device.getDeviceUUID();
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);
		long updateSizeInKB = getTotalSizeInPg(db, deviceUUID, deviceCriteria);
		updateSizeInKB = updateSizeInKB / 1024;
		Document deviceBkpOverviewInfo = getExistingSizeInPg(deviceBkpOverviewColl, deviceUUID);
		System.out.println("......storage UtilizedInPg existing........" + "latest size ...." + updateSizeInKB);
		BasicDBObject updateFields = new BasicDBObject();
		BasicDBObject updateQuery = new BasicDBObject();
		updateFields.append("storageUtilizedInPg", updateSizeInKB);
		updateQuery.append("$set", updateFields);
		if (deviceBkpOverviewInfo != null) {
			deviceBkpOverviewColl.updateOne(andQuery, updateQuery);
		}
		System.out.println(deviceUUID + "....completed pg size........" + devcount.get() + "/" + deviceCount);
		return ++devprocessed;

	}

	/**
	 * Stages one device's recalculated total in storageUtilized of NEW_DEVICE_BACKUP_OVERVIEW, and
	 * the value DEVICE_BACKUP_OVERVIEW holds now in existingStorageUtilized, which the applying
	 * run later subtracts.
	 */
	private static long updateTotalStorageUtilizedSizeForDevice(Device device, MongoDatabase db, MongoCollection deviceBkpOverviewColl,
			MongoCollection newDeviceBkpOverviewColl, long deviceCount, long devprocessed) {

		String deviceUUID = device.getDeviceUUID();
		System.out.println("..processing device ..." + deviceUUID);
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);
		long updateSizeInKB = getTotalSizeForDevice(db, deviceUUID, deviceCriteria, device.getDestCollection());
		Document deviceBkpOverviewInfo = getExistingSizeInPg(deviceBkpOverviewColl, deviceUUID);
		long storageUtilized = 0;
		BasicDBObject updateFields = new BasicDBObject();
		BasicDBObject updateQuery = new BasicDBObject();
		updateFields.append("storageUtilized", updateSizeInKB);

		// existingStorageUtilized is set only when a current value exists; otherwise a staged
		// document from an earlier run keeps its older existingStorageUtilized.
		if (deviceBkpOverviewInfo != null && deviceBkpOverviewInfo.get("storageUtilized") != null) {
			System.out.println("......storage Utilized  existing..." + deviceBkpOverviewInfo.get("storageUtilized") + ".....latest size ...."
					+ updateSizeInKB);
			updateFields.append("existingStorageUtilized", deviceBkpOverviewInfo.get("storageUtilized"));

		}
		updateQuery.append("$set", updateFields);
		Document newdeviceBkpOverviewInfo = null;

		Object first = newDeviceBkpOverviewColl.find(andQuery).first();
		if (first != null) {
			newdeviceBkpOverviewInfo = (Document) first;
		}
		// The first staging run for a device inserts; later runs overwrite the staged fields with
		// $set and leave any latest-version fields in place.
		if (newdeviceBkpOverviewInfo == null) {
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("storageUtilized", updateSizeInKB);
			if (deviceBkpOverviewInfo != null && deviceBkpOverviewInfo.get("storageUtilized") != null) {
				doc.put("existingStorageUtilized", deviceBkpOverviewInfo.get("storageUtilized"));
			}

			newDeviceBkpOverviewColl.insertOne(doc);
		} else {
			newDeviceBkpOverviewColl.updateOne(andQuery, updateQuery);
		}
		System.out.println(deviceUUID + ".... check-completed total storage........" + devcount.get() + "/" + deviceCount);
		return ++devprocessed;

	}

	/**
	 * Stages the latest-version size in latestVersionStorageUtilized, and the current
	 * LATEST_DEVICE_BACKUP_INFO value (zero when there is none) in
	 * existingLatestVersionStorageUtilized.
	 */
	private static long updateLatestVerStorageUtilizedSizeForDevice(Device device, MongoDatabase db, MongoCollection deviceBkpOverviewColl,
			MongoCollection newDeviceBkpOverviewColl, long deviceCount, long devprocessed) {
		String deviceUUID = device.getDeviceUUID();
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);
		long updateSizeInKB = getLatestVerSizeForDevice(device, db, deviceUUID, deviceCriteria, device.getDestCollection());
		BasicDBObject andQuery1 = new BasicDBObject();
		List<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery1.add(new BasicDBObject("isDecoupled", false));
		andQuery1.put("$and", whereQuery1);
		MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		// Reads the record the applying run later updates, found by the same device and
		// isDecoupled false conditions.
		Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery1).first();
		long existingLatestVerSize = 0;
		if (latestDeviceBkpInfo != null && latestDeviceBkpInfo.get("latestVersionsSize") != null) {
			existingLatestVerSize = (long) latestDeviceBkpInfo.get("latestVersionsSize");
		}

		System.out.println("......storage Utilized  existing..." + existingLatestVerSize + ".....latest size ...." + updateSizeInKB);
		BasicDBObject updateFields = new BasicDBObject();
		BasicDBObject updateQuery = new BasicDBObject();
		updateFields.append("latestVersionStorageUtilized", updateSizeInKB);
		updateFields.append("existingLatestVersionStorageUtilized", existingLatestVerSize);
		updateQuery.append("$set", updateFields);
		Document newdeviceBkpOverviewInfo = (Document) newDeviceBkpOverviewColl.find(andQuery).first();
		if (newdeviceBkpOverviewInfo == null) {
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("latestVersionStorageUtilized", updateSizeInKB);
			doc.put("existingLatestVersionStorageUtilized", existingLatestVerSize);
			newDeviceBkpOverviewColl.insertOne(doc);
		} else {
			newDeviceBkpOverviewColl.updateOne(andQuery, updateQuery);
		}
		// Counted after the staged write, so the progress count reflects devices whose
		// latest-version figure is stored.
		devcount.incrementAndGet();
		System.out.println(deviceUUID + "....ENDDEVICE latestversion storage........" + devcount.get() + "/" + deviceCount);
		return ++devprocessed;
	}

	/**
	 * Sums size over the device's file records (folder false) marked present in its own backup
	 * collection, so every stored version counts, unlike getLatestVerSizeForDevice; returns zero
	 * when nothing matches.
	 */
	private static long getTotalSizeForDevice(MongoDatabase db, String deviceUUID, BasicDBObject deviceCriteria, String destCollection) {
		MongoCollection bkpColl = db.getCollection(destCollection);
		Document matches = new Document("$match", new Document("deviceUUID", deviceUUID).append("folder", false).append("present", true));
		DBObject group = new BasicDBObject("$group", new BasicDBObject("_id", null).append("total", new BasicDBObject("$sum", "$size")));
		System.out.println(" starting  device for calculating matches  ......");
		AggregateIterable<Document> aggregate = bkpColl.aggregate(Arrays.asList(matches, group)).allowDiskUse(true);
		long total = 0;
		MongoCursor<Document> iterator = aggregate.iterator();
		while (iterator.hasNext()) {
			Document next = iterator.next();
			System.out.println("...iterated results ... " + next);
			if (next != null && next.get("total") != null) {
				System.out.println("...iterated results total.... " + next.get("total"));
				total = (long) next.get("total");
			}
		}
		System.out.println(" finished device for calculating total  ......" + total);
		return total;
	}

	/**
	 * Adds, for every present folder of the device, the sizes of the newest version of each file
	 * lying directly inside it.
	 */
	private static long getLatestVerSizeForDevice(Device device, MongoDatabase db, String deviceUUID, BasicDBObject deviceCriteria, String destCollection) {
		MongoCollection bkpColl = db.getCollection(device.getDestCollection());
		MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		Document deviceBkpOverview = (Document) deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));
		andQuery.put("$and", whereQuery);
		List<Document> allFoldersList = new ArrayList<Document>();
		int skip = 0;
		System.out.println("getting folders................");
		// fetch the device's folders in pages of 500
		while (true) {
			// Page n reads documents 500n to 500n+499, and the loop stops at the first empty page;
			// folders.first() issues its own query before the for loop reads the page again.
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
		long latestFileSizes = 0;
		int folderCount = 0;
		for (Document folder : allFoldersList) {
			String folderName = "";
			// A top-level folder has no devicePath, so its full path is its name; otherwise
			// devicePath "/a" and fileName "b" give "/a/b", which must equal the devicePath of the
			// files directly inside it.
			if (StringUtils.isEmpty(folder.getString("devicePath"))) {
				folderName = folder.getString("fileName");
			} else {
				folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
			}
			andQuery = new BasicDBObject();
			System.out.println(deviceUUID + "... processing..." + folderName);
			whereQuery = new ArrayList<>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("devicePath", folderName));
			whereQuery.add(new BasicDBObject("present", true));
			whereQuery.add(new BasicDBObject("folder", false));
			andQuery.put("$and", whereQuery);
			// Files match by exact devicePath, so files in subfolders are counted in their own
			// folder's pass, not this one.
			FindIterable<Document> files = bkpColl.find(andQuery);

			List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
			for (Document document : files) {
				BackUpImage backUpImage = new BackUpImage();
				backUpImage.setDevicePath(document.getString("devicePath"));
				backUpImage.setFileName(document.getString("fileName"));
				// A version without the field counts as the oldest.
				backUpImage.setLastServerModifiedTime(document.get("lastServerModifiedTime", 0L));
				// Records missing devicePath or fileName are dropped before grouping, since
				// Collectors.groupingBy rejects null keys; a missing size counts as zero.
				if (!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName())) {
					backUpImage.setSize(document.get("size", 0L));
					allFilesList.add(backUpImage);
				}
			}
			// Worked example: two versions of one file sized 10 and 30, with times 100 and 250,
			// add only 30 to the total.
			List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
			long folderSize = 0;
			for (BackUpImage image : list) {
				latestFileSizes += image.getSize();
				folderSize += image.getSize();
			}
			folderCount++;
			System.out.println(
					"... completed folders for device..." + deviceUUID + "...." + folderCount + "/" + allFoldersList.size());
		}
		System.out.println("Total size...................................... :" + latestFileSizes + " for deviceUUID " + deviceUUID);
		return latestFileSizes;
	}

	// keeps only the most recently modified version of each file
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		// Groups by devicePath, then by fileName, and from each group takes the first entry after
		// sorting by lastServerModifiedTime descending; every group is non-empty, so get() cannot
		// fail. Output order follows the hash maps, not the input.
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		return filteredBackUpImages;
	}

	/**
	 * Returns the first DEVICE_BACKUP_OVERVIEW document for the device, or null when there is
	 * none; callers use null to skip the write or to leave existingStorageUtilized unset.
	 */
	private static Document getExistingSizeInPg(MongoCollection deviceBkpOverviewColl, String deviceUUID) {
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		andQuery.put("$and", whereQuery);
		Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
		return deviceBkpOverviewInfo;
	}

}
