/*
 * Reads a properties file named by the first argument for a MongoDB host, port and optional device
 * UUID list, then totals backup file sizes for each selected device. For each device it pages
 * through the present folder documents in that device's backup collection. For each distinct
 * folder path it queries the present file documents. Every file version goes into the full totals,
 * and getFilteredBackupImageList keeps only the newest version of each path and name for the
 * restorable totals. Results and timings print to standard output, and any exception is caught and
 * printed, ending the run.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class GetTotalSizeandRestorableSize {

	public static void main(String[] args) throws ConfigurationException {
		
		try {
			PropertiesConfiguration config = null;
			// With no argument, args[0] throws ArrayIndexOutOfBoundsException, and a missing key
			// makes toString throw NullPointerException; both land in the catch block at the end.
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList =  config.getProperty("deviceUUID").toString();
			if(StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// Throwing here jumps straight to the catch block, so nothing connects to the
				// database.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:"+mongoIP);		
			// The database named in this URI's path is the one opened below through
			// uri.getDatabase().
			MongoClientURI uri = new MongoClientURI("mongodb://<user>:<password>@"+mongoIP+":"+mongoPort+"/parablu001");
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			
			System.out.println("connectivity success  ");
			MongoCollection deviceColl = db.getCollection("DEVICE");
			FindIterable<Document> devices = null;
			
			// An empty value selects every device; otherwise a value such as "[a, b]" is split on
			// commas and stripped of brackets and spaces, giving ["a", "b"] for the $in match.
			if(!StringUtils.isEmpty(deviceUUIDList)) {
				String[] deviceUUIDs = deviceUUIDList.split(",");
				ArrayList<String> uuids = new ArrayList<String>();
				for (String uuid : deviceUUIDs) {
					uuid =uuid.replace("[", "");
					uuid =uuid.replace("]", "");
					uuid =uuid.trim();
					uuids.add(uuid);
				}
				System.out.println("uuids ..."+ uuids );
				BasicDBObject inQuery = new BasicDBObject();
				inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));
				devices = deviceColl.find(inQuery);
				
			} else {
				devices = deviceColl.find();
			}
			
			
			System.out.println("Converting device Db object to list of  device ...");
			List<Device> devList = new ArrayList<Device>();
			// Only deviceUUID and destCollection are kept; destCollection names the collection
			// that holds this device's folder and file documents.
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				devList.add(device);
			}
			System.out.println("total device size is...."+devList.size());
			
			for (Device device : devList) {
				
				Date date = Calendar.getInstance().getTime();
				// The pattern uses HH, a 24-hour clock.
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String strDate = dateFormat.format(date);
				System.out.println("....STARTDEVICE......" + strDate);
				
				MongoCollection bkpColl = db.getCollection(device.getDestCollection());
				String deviceUUID = device.getDeviceUUID();
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", true));
				whereQuery.add(new BasicDBObject("present",true));
				
				andQuery.put("$and", whereQuery);
				// The set drops documents that are equal field for field; separate documents
				// sharing a path are caught later by checkedFolders.
				HashSet<Document> allFoldersList = new HashSet<>();
				List<String> checkedFolders = new ArrayList<>();
				int skip = 0;
				int duplicateFoldersCount = 0;
				System.out.println("getting folders................");
				// Page through the matching folders 500 at a time until a page comes back empty
				do {
					// Page n skips n*500 documents, so the third page (skip 2) starts after 1000
					// matches.
					FindIterable<Document> folders =bkpColl.find(andQuery).skip(skip*500).limit(500);
					// first() runs its own query, and an empty result is what ends the paging
					// loop.
					if(folders.first() != null) {
						for (Document document : folders) {
							allFoldersList.add(document);
						}
						skip++;
						System.out.println("  folders count in progress......"+allFoldersList.size());
					} else {
						System.out.println("Done folders   "+allFoldersList.size() +" for deviceUUID "+deviceUUID); 
						break;
					}
					
				}while(true);
				
				long allFilesSizes = 0;
				long latestFileSizes = 0;
				long allFilesSizesInbytes = 0;
				long latestFileSizesInbytes = 0;
				for (Document folder : allFoldersList) {
					String folderName = "";
					// A devicePath "/home" and fileName "docs" give "/home/docs", and an empty
					// devicePath gives just "docs"; this value is then matched against the
					// devicePath of file documents.
					if(StringUtils.isEmpty(folder.getString("devicePath")))
						folderName =folder.getString("fileName");
					else
						folderName = folder.getString("devicePath")+"/"+folder.getString("fileName");
					
					// Only the first folder document for a path is summed, since the path is
					// recorded after its files are counted.
					if(checkedFolders.contains(folderName)) {
						System.out.println("...already exist.."+folderName);
						duplicateFoldersCount++;
						continue;
					}
					
					System.out.println("....get all files for folder..."+folderName);
					
					andQuery = new BasicDBObject();
					whereQuery = new ArrayList<BasicDBObject>();
					whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery.add(new BasicDBObject("folder", false));
					whereQuery.add(new BasicDBObject("present",true));
					whereQuery.add(new BasicDBObject("devicePath",folderName));
					andQuery.put("$and", whereQuery);		
					FindIterable<Document> files =bkpColl.find(andQuery);
					
					// Every present file counts here, including older versions of the same path
					// and name.
					for (Document file : files) {
						long size = 0;
						long sizeInBytes = 0;
						// A file document with no size field counts as 0.
						size = file.get("size", 0L);
						// Without sizeInBytes, the size is multiplied by 1024, so a size of 3
						// gives 3072 bytes.
						if(file.getLong("sizeInBytes")!= null) {
							sizeInBytes = file.getLong("sizeInBytes");
						} else {
							System.out.println("size in byte is not there...devicePath: "+file.get("devicePath") +"|"+file.get("fileName")+"  id::: "+file.get("_id"));
							sizeInBytes = size*1024l;
						}
						allFilesSizes = allFilesSizes+size;
						allFilesSizesInbytes = allFilesSizesInbytes+sizeInBytes;
					}
					List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
					
					// Iterating files again sends the query to the server a second time.
					for (Document file : files) {
						BackUpImage backUpImage = new BackUpImage();
						backUpImage.setDevicePath(file.getString("devicePath"));
						backUpImage.setFileName(file.getString("fileName"));
						backUpImage.setLastServerModifiedTime(file.get("lastServerModifiedTime", 0L));
						// Files with an empty devicePath or fileName are left out here, so the
						// restorable totals can omit files the full totals include.
						if(!StringUtils.isEmpty(backUpImage.getDevicePath()) && !StringUtils.isEmpty(backUpImage.getFileName())) {
							backUpImage.setSize(file.get("size", 0L));
							if(file.getLong("sizeInBytes")!= null) {
								backUpImage.setSizeInBytes(file.getLong("sizeInBytes"));
							} else {
								backUpImage.setSizeInBytes(backUpImage.getSize()*1024l);
							}
							allFilesList.add(backUpImage);
						}
							
					}
					
					System.out.println(".... allFilesList size ...."+allFilesList.size());
					List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
					
					for (BackUpImage backUpImage : list) {
						latestFileSizes = latestFileSizes+backUpImage.getSize();
						latestFileSizesInbytes = latestFileSizesInbytes+backUpImage.getSizeInBytes();
					}
					// Recording the path only after its files are summed makes later folder
					// documents with the same path count as duplicates.
					checkedFolders.add(folderName);
				}
				System.out.println("Duplicate folders count:"+duplicateFoldersCount+ " |Total size:"+allFilesSizes+" |Total size in bytes:"+allFilesSizesInbytes+" |latestFileSizes:"+latestFileSizes+" |latestFileSizesInbytes:"+latestFileSizesInbytes+" |for deviceUUID:"+deviceUUID);
				
				date = Calendar.getInstance().getTime();
				dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				strDate = dateFormat.format(date);
				System.out.println("....ENDDEVICE......" + strDate);
			}
			
		} catch (Exception e) {
			// An exception on one device also stops processing of every device after it.
			System.out.println("Exception..."+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	
	// Keeps only the most recently modified version of each file, grouped by path and name
private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		// Nested grouping by devicePath, then fileName, puts all versions of one file into one
		// list. Empty or null values were filtered out before this call.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// Each list is sorted newest first by lastServerModifiedTime and its first element
			// kept, so versions at times 100 and 200 keep the 200 one. Every group holds at least
			// one element, so get() always finds a value. Ties keep the earlier element in list
			// order, because the sort is stable.
			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst()
							.get()));
		}

		return filteredBackUpImages;
	}


}
