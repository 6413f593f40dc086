/*
 * Fills RE_BACKUP with the pst files of active devices whose client version is newer than
 * 2.5.2.13. It reads DEVICE documents that are neither deleted nor blocked, drops those whose UUID
 * is already listed in DEVICE_RE_BACKUP_TEMP, and keeps the rest when isInstalledversionLatest
 * says their clientVersion is higher. Devices are then handled in a parallel stream: each device's
 * present folders are paged from its destCollection, and each folder's present non-folder files
 * ending in pst are gathered, re-read by _id and inserted into RE_BACKUP. When all of a device's
 * folders finish, its UUID goes into DEVICE_RE_BACKUP_TEMP, which lets a rerun skip that device.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class RebackupFromDeviceVersion {
    public static void main(String[] args) throws ConfigurationException {
        PropertiesConfiguration config = null;
        config = new PropertiesConfiguration(args[0]);
        final String mongoIP = config.getProperty("mongoIP").toString();
        final String mongoPort = config.getProperty("mongoPort").toString();
        MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
        MongoClient client = new MongoClient(uri);
        MongoDatabase mainPB001DB = client.getDatabase(uri.getDatabase());
        MongoDatabase db = client.getDatabase(uri.getDatabase());
        MongoCollection deviceColl = db.getCollection("DEVICE");
        // mainPB001DB and db name the same database, so RE_BACKUP and DEVICE_RE_BACKUP_TEMP sit
        // beside DEVICE.
        MongoCollection reBkpCollection = mainPB001DB.getCollection("RE_BACKUP");
        MongoCollection deviceReBkpTmpColl = db.getCollection("DEVICE_RE_BACKUP_TEMP");
        final BasicDBObject andQuery = new BasicDBObject();
        List<BasicDBObject> whereQuery = new ArrayList<>();
        whereQuery.add(new BasicDBObject("deleted", false));
        whereQuery.add(new BasicDBObject("blocked", false));
        andQuery.put("$and", whereQuery);
        FindIterable<Document> devices = deviceColl.find(andQuery);
        // This set is read once before any work starts, so UUIDs marked during this run do not
        // change the filtering below.
        FindIterable<Document> completedDevices = deviceReBkpTmpColl.find();
        System.out.println(deviceColl.count(andQuery));
        List<Document> filteredDevice = new ArrayList<Document>();
        HashSet<String> completedUUIDS = new HashSet<String>();
		// A read failure here is printed and the run goes on with whatever UUIDs were collected,
		// so any completed devices not yet gathered are processed again.
		try {
			Iterator<Document> completedIterator = completedDevices.iterator();
			while (completedIterator.hasNext()) {
				Document dev = completedIterator.next();
				if (dev != null && !StringUtils.isEmpty(dev.getString("deviceUUID"))) {
					completedUUIDS.add(dev.getString("deviceUUID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        System.out.println(completedUUIDS.size());
        for (Iterator<Document> devicesIterator = devices.iterator(); devicesIterator.hasNext();) {
            Document dev = devicesIterator.next();
            // Devices with no clientVersion are dropped without a log line.
            if (dev != null && !StringUtils.isEmpty(dev.getString("clientVersion"))) {
                if (!completedUUIDS.contains(dev.getString("deviceUUID"))) {
                    System.out.println(dev.getString("clientVersion"));
                    if (isInstalledversionLatest("2.5.2.13", dev.getString("clientVersion"))) {
                        filteredDevice.add(dev);
                    } else {
                        System.out.println(".......");
                    }
                } else {
                    System.out.println(dev.getString("clientVersion") + " already done so continue");
                }
            }
        }
        System.out.println(Thread.currentThread().getName() + " filter device count : " + filteredDevice.size());
        // Devices run on the common fork-join pool and share the collections and the database
        // handle, while each lambda builds its own queries and lists.
        filteredDevice.parallelStream().forEach(device -> {
            final BasicDBObject folderQuery = new BasicDBObject();
            List<BasicDBObject> folderWhereQuery = new ArrayList<>();
            folderWhereQuery.add(new BasicDBObject("deviceUUID", device.getString("deviceUUID")));
            folderWhereQuery.add(new BasicDBObject("folder", true));
            folderWhereQuery.add(new BasicDBObject("present", true));
            folderQuery.put("$and", folderWhereQuery);
            FindIterable<Document> folders;
            MongoCollection bkpColl = db.getCollection(device.getString("destCollection"));
            List<Document> allFoldersList = new ArrayList<Document>();
            int skip = 0;
            while (true) {
                // Pages work as in the file loop below: page n skips n*500 records, and an empty
                // page ends the loop.
                folders = bkpColl.find(folderQuery).skip(skip * 500).limit(500);
                if (folders.first() == null)
                    break;
                for (Document folder : folders) {
                    allFoldersList.add(folder);
                }
                skip = skip + 1;
            }
            System.out.println(
                    Thread.currentThread().getName() + " folder is done deviceUUID :" + device.getString("deviceUUID") + " folders size :" + allFoldersList.size());
            try {
                allFoldersList.parallelStream().forEach(folder -> {
                    // One map per folder: the folders run in parallel.
                    HashMap<String, String> filesSet = new HashMap<String, String>();
                    final BasicDBObject filesQuery = new BasicDBObject();
                    // A top-level folder has an empty devicePath, so its path is just its
                    // fileName. Otherwise devicePath "C:/Users/a" and fileName "Docs" give
                    // "C:/Users/a/Docs", which is the devicePath its files carry.
                    String folderName = "";
                    if (StringUtils.isEmpty(folder.getString("devicePath"))) {
                        folderName = folder.getString("fileName");
                    } else {
                        folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
                    }
                    System.out.println(folderName);
                    List<BasicDBObject> filesWhereQuery = new ArrayList<>();
                    filesWhereQuery.add(new BasicDBObject("deviceUUID", device.getString("deviceUUID")));
                    filesWhereQuery.add(new BasicDBObject("folder", false));
                    filesWhereQuery.add(new BasicDBObject("present", true));
                    filesWhereQuery.add(new BasicDBObject("devicePath", folderName));
                    // file names ending in "pst", any case
                    final Pattern pattern = Pattern.compile(Pattern.quote("pst") + "$", Pattern.CASE_INSENSITIVE);

                    filesWhereQuery.add(new BasicDBObject("fileName", pattern));
                    filesQuery.put("$and", filesWhereQuery);
                    FindIterable<Document> files;
                    int fileSkip = 0;
                    while (true) {
                        files = bkpColl.find(filesQuery).skip(fileSkip * 500).limit(500);
                        if (files.first() == null)
                            break;
                        for (Document document : files) {
                            // The map is keyed by file name, so if two records in one folder share
                            // a name, only the id read last is kept and that name gets one
                            // RE_BACKUP entry.
                            filesSet.put(document.getString("fileName"), document.getObjectId("_id").toString());
                        }
                        fileSkip = fileSkip + 1;
                    }
                    System.out.println("........");
                    for (Iterator<Map.Entry<String, String>> iterator = filesSet.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, String> entry = iterator.next();
                        try {
                            Document rebkpFile = new Document();
                            Document bkpFile = (Document) bkpColl.find(new BasicDBObject("_id", new ObjectId(entry.getValue()))).first();
                            if (bkpFile != null) {
                                String folderPath = "";
                                if (StringUtils.isEmpty(folder.getString("devicePath"))) {
                                    folderPath = folder.getString("fileName");
                                } else {
                                    folderPath = folder.getString("devicePath") + "/" + folder.getString("fileName");
                                }
                                // The file's own _id is reused, so a file already in RE_BACKUP
                                // fails as a duplicate key and is only logged by the catch below.
                                rebkpFile.put("_id", new ObjectId(entry.getValue()));
                                rebkpFile.put("userName", bkpFile.getString("userName"));
                                rebkpFile.put("fileName", bkpFile.getString("fileName"));
                                rebkpFile.put("devicePath", bkpFile.getString("devicePath"));
                                rebkpFile.put("deviceId", device.getObjectId("_id").toString());
                                reBkpCollection.insertOne(rebkpFile);
                                System.out.println("inserted");
                            }
                        } catch (Exception e) {
                            System.out.println("Exception:" + e.getLocalizedMessage());
                        }
                    }
                });
            } catch (Exception e) {
                // A folder pass failed, so the device stays unmarked and a rerun takes it again.
                e.printStackTrace();
                return;
            }
            // The marker is written only after every folder of the device finished without an
            // exception escaping the folder stream.
            try {
                Document deviceReBkpTmp = new Document();
                deviceReBkpTmp.put("deviceUUID", device.getString("deviceUUID"));
                deviceReBkpTmpColl.insertOne(deviceReBkpTmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        if (client != null)
            client.close();
    }

    /**
     * Groups images by file name, drops those whose status is DELETED in any case, and keeps the
     * one with the latest lastServerModifiedTime for each name. Each name needs at least one image
     * that is not DELETED; otherwise the empty list makes get() throw NoSuchElementException.
     */
    private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
        List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
        // Remove all delete status file
        Map<String, List<BackUpImage>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getFileName));
        for (Map.Entry<String, List<BackUpImage>> entry : map.entrySet()) {
            List<BackUpImage> files = entry.getValue().stream().filter(file -> !file.getStatus().equalsIgnoreCase("DELETED")).collect(Collectors.toList());
            filteredBackUpImages.add(files.stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get());
        }
        return filteredBackUpImages;
    }

    // returns 0 if equal, 1 if the server version is higher, 2 if the installed version is higher
    public static int VersionCompare(String versionFromServer, String installedVersion) {
        int v1Len = StringUtils.countMatches(versionFromServer, ".");
        int v2Len = StringUtils.countMatches(installedVersion, ".");
        if (v1Len != v2Len) {
            int count = Math.abs(v1Len - v2Len);
            if (v1Len > v2Len) {
                for (int i = 1; i <= count; i++) {
                    installedVersion += ".0";
                }
            } else {
                for (int i = 1; i <= count; i++) {
                    versionFromServer += ".0";
                }
            }
        }

        // The string check catches exact matches. Strings that differ only in leading zeros, such
        // as "2.05" and "2.5", pass every numeric test below and fall through to -1.
        if (versionFromServer.equals(installedVersion)) {
            return 0;
        }
        String[] v1Str = StringUtils.split(versionFromServer, ".");
        String[] v2Str = StringUtils.split(installedVersion, ".");
        for (int i = 0; i < v1Str.length; i++) {
            // Each part must be a decimal integer; otherwise parseInt throws
            // NumberFormatException.
            int num1 = Integer.parseInt(v1Str[i]);
            int num2 = Integer.parseInt(v2Str[i]);
            if (num1 != num2) {
                if (num1 > num2) {
                    return 1;
                }
                return 2;
            }

        }
        return -1;
    }

    /**
     * Returns true only when VersionCompare returns 2, meaning installedVersion is higher. Equal
     * versions (0), an older install (1) and the -1 case all give false.
     */
    public static boolean isInstalledversionLatest(String versionFromServer, String installedVersion) {
        boolean result = false;
        int resu = VersionCompare(versionFromServer, installedVersion);
        if (resu == 1) {
            result = false;
        } else if (resu == 2) {
            result = true;
        }
        return result;
    }
}
