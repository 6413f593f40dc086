/*
 * Resets users whose backup target failed with error code 204. It selects every USER with
 * backupTargetErrorCode 204. When updateFlag in the properties file is true, it sets each user's
 * odbLoginId to their emailId, their error code to 0 and backupTargetAssigned to true, printing
 * progress as i/count. With updateFlag false it only prints the matching count, and any failure is
 * printed before the finally block closes the client.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class UserOdbLoginIdUpdate {
	public static void main(String[] args) throws ConfigurationException {
		
		MongoClient client = null;
		try {
			PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			// getBoolean with no default throws when updateFlag is missing, and that lands in the
			// catch below like any other failure.
			boolean update = config.getBoolean("updateFlag");
			if(StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// The thrown exception carries no message; the catch below prints it and the run
				// ends without connecting.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println(update+"....mongo IP:"+mongoIP);
			MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@"+mongoIP+":"+mongoPort+"/parablu001");
			client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection usersDB = db.getCollection("USER");
			final BasicDBObject andQuery = new BasicDBObject();
	        List<BasicDBObject> whereQuery = new ArrayList<>();
	        whereQuery.add(new BasicDBObject("backupTargetErrorCode", 204));
	        andQuery.put("$and", whereQuery);
	        FindIterable<Document> users = usersDB.find(andQuery);
	        List<Document> allFilesList = new ArrayList<Document>();
	        // count is read separately from the cursor, so it is the total at that moment and
	        // serves only as the denominator in the progress line.
	        long count = usersDB.count(andQuery);
	        System.out.println("total users is...."+count);
	        int i = 0;
	        for(Document user :users) {
	        	String emailId = user.getString("emailId");
	        	if(update) {
	        		BasicDBObject andQuery1 = new BasicDBObject();
			        List<BasicDBObject> whereQuery1 = new ArrayList<>();
			        // Matching by _id updates exactly this user, and $set leaves the user's other
			        // fields unchanged.
			        whereQuery1.add(new BasicDBObject("_id", user.getObjectId("_id")));
			        andQuery1.put("$and", whereQuery1);
			        BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();
					updateFields.append("odbLoginId", emailId);
					updateFields.append("backupTargetErrorCode",0);
					updateFields.append("backupTargetAssigned",true);
					updateQuery.append("$set", updateFields);
					usersDB.updateOne(andQuery1, updateQuery);
					i = i+1;
					System.out.println(i+"/"+count+".... emailId...."+emailId);
	        	}
				
	        }
		} catch (Exception e) {
			System.out.println("Exception..."+e.getMessage());
			e.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}
	}

	/**
	 * Groups images by devicePath and then by fileName, and keeps only the newest by
	 * lastServerModifiedTime in each (devicePath, fileName) pair. groupingBy never makes an empty
	 * group, so get() always finds an image. A null devicePath or fileName makes groupingBy throw.
	 */
	private static	List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		System.out.println("Inside grouping backup images");
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages
					.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		return filteredBackUpImages;
	} 

}
