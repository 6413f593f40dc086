/*
 * Command-line tool, driven by a properties file, that either queues log-collection requests for a
 * user's named device or reports the newest uploaded support log. With action pull_request it
 * finds the matching DEVICE records and inserts EVENT_HUB documents with status CREATED: a
 * PULL_AGENTLOGS event per device plus one more event for each enabled flag. With get_logs it
 * reads the newest SUPPORT_LOGS entry from the support database and prints a path built from its
 * id. The outcome is printed as a reason and a status code. The process exits with 2 when no
 * device matches, 3 when a PULL_AGENTLOGS event already exists, and 0 at the normal end.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.operation.OrderBy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.bson.Document;

public class AgentLogsUtilityNew {
	
	/**
	 * The action field receives these constants through toString, so renaming a constant changes
	 * the value written to EVENT_HUB.
	 */
	public enum EVENTHUB_ACTION {
		
		PULL_AGENTLOGS,PULL_HISTORICAL_LOGS,DATABASES,SETUP_LOGS
	}
	
	public static void main(String[] args) throws IOException, ConfigurationException {
		
		PropertiesConfiguration config =null;
		config = new PropertiesConfiguration(args[0]);

		String mongoIP=config.getProperty("mongoIP").toString();
		String mongoPort=config.getProperty("mongoPort").toString();
		String deviceName=config.getProperty("deviceName").toString();
		String userName=config.getProperty("userName").toString();
		String action=config.getProperty("action").toString();
		String path=config.getProperty("path").toString();
		// getBoolean without a default throws when the key is absent, so each of these flags must
		// be set in the properties file.
		boolean pullLogs=config.getBoolean("pullLogs");
		boolean pullHistoricalLogs=config.getBoolean("pullHistoricalLogs");
		boolean pullDataBase=config.getBoolean("pullDataBase");
		boolean pullSetUpLogs=config.getBoolean("pullSetUpLogs");

		MongoClientURI uri  = new MongoClientURI("mongodb://dbuser:PASSWORD_PLACEHOLDER@"+mongoIP+":"+mongoPort+"/parablu001"); 
		MongoClient client = new MongoClient(uri);  
		MongoDatabase db =  client.getDatabase(uri.getDatabase());


		// A second client connects to the support database. The code closes both clients only at
		// the normal end.
		MongoClientURI supportUri  = new MongoClientURI("mongodb://dbuser:PASSWORD_PLACEHOLDER@"+mongoIP+":"+mongoPort+"/support"); 
		MongoClient supportClient = new MongoClient(supportUri);  
		MongoDatabase supportDb =  supportClient.getDatabase(supportUri.getDatabase());

		MongoCollection<Document> deviceCollection = db.getCollection("DEVICE");
		MongoCollection<Document> eventCollection = db.getCollection("EVENT_HUB");
		MongoCollection<Document> bluvaultCollection = db.getCollection("BLUVAULT_PROPERTIES");
		String reason="";
		String statusCode="";

		MongoCollection<Document> supportCollection = supportDb.getCollection("SUPPORT_LOGS");

		System.out.println("userName:"+userName+" deviceName:"+deviceName);

		// This userName and deviceName filter is shared by the device lookup and, through
		// andQuery3, by the support-log lookup.
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName",userName));
		whereQuery.add(new BasicDBObject("deviceName", deviceName));
		andQuery.put("$and", whereQuery);

		if(action.equalsIgnoreCase("pull_request")) {
			System.out.println("Inside pull_request.......");
			FindIterable<Document> devices=deviceCollection.find(andQuery);

			// Exits with 2 before any event is written when no device matches.
			if(devices.first()==null) {
				System.out.println("No device found....");
				reason="No device found";
				statusCode="404";
				System.out.println("Status Code="+statusCode);
				System.exit(2);

			}


			// Events are created per matching device.
			for(Document device:devices) {

				ArrayList<BasicDBObject> whereQuery2 = new ArrayList<BasicDBObject>();
				BasicDBObject andQuery2 = new BasicDBObject();
				whereQuery2.add(new BasicDBObject("actionToDeviceUUID",device.getString("deviceUUID")));
				whereQuery2.add(new BasicDBObject("action",EVENTHUB_ACTION.PULL_AGENTLOGS.toString()));
				andQuery2.put("$and", whereQuery2);

				// Any existing PULL_AGENTLOGS event for this device UUID matches, whatever its
				// status. Exit code 3 then stops the process, and events already inserted for
				// earlier devices in the loop stay in place.
				Document event=eventCollection.find(andQuery2).first();

				if(event!=null) {
					System.out.println("event is already exists.....");
					reason="event is already exists";
					statusCode="202";
					System.out.println("Status Code="+statusCode);


					System.exit(3);
					continue;
				}



				Document eve = new Document();
				eve.put("actionBy","admin");
				eve.put("actionToUserName",userName);

				eve.put("actionToDeviceUUID",device.getString("deviceUUID"));
				eve.put("action",EVENTHUB_ACTION.PULL_AGENTLOGS.toString());
				eve.put("actionStatus", "CREATED");

				// The PULL_AGENTLOGS event is always inserted. The flags below only add further
				// events.
				eventCollection.insertOne(eve);
				
				
				if(pullHistoricalLogs == true){
					eve = new Document();
					eve.put("actionBy","admin");
					eve.put("actionToUserName",userName);
					eve.put("actionToDeviceUUID",device.getString("deviceUUID"));
					eve.put("actionStatus", "CREATED");
					eve.put("action",EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
					eventCollection.insertOne(eve);
				}
				if(pullDataBase == true){
					eve = new Document();
					eve.put("actionBy","admin");
					eve.put("actionToUserName",userName);
					eve.put("actionToDeviceUUID",device.getString("deviceUUID"));
					eve.put("actionStatus", "CREATED");
					eve.put("action",EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
					// Document.put replaces the earlier value, so the stored action is DATABASES.
					eve.put("action",EVENTHUB_ACTION.DATABASES.toString());
					eventCollection.insertOne(eve);
				}
				
				if( pullSetUpLogs == true){
					eve = new Document();
					eve.put("actionBy","admin");
					eve.put("actionToUserName",userName);
					eve.put("actionToDeviceUUID",device.getString("deviceUUID"));
					eve.put("actionStatus", "CREATED");
					eve.put("action",EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
					// The second put leaves SETUP_LOGS as the stored action.
					eve.put("action",EVENTHUB_ACTION.SETUP_LOGS.toString());
					eventCollection.insertOne(eve);
				}
				
				System.out.println("create events.......");
				// Status and reason are reset on every loop pass, so the printed values come from
				// the last device handled.
				statusCode="200";
				reason="create events";
			}


		}else if(action.equalsIgnoreCase("get_logs")) {
			System.out.println("Inside get_logs.......");


			BasicDBObject andQuery3 = new BasicDBObject();
			List<BasicDBObject> whereQuery3 = new ArrayList<BasicDBObject>();
			whereQuery3.add(new BasicDBObject("userName",userName));
			whereQuery3.add(new BasicDBObject("deviceName", deviceName));
			andQuery3.put("$and", whereQuery);

			// Descending timeStamp order makes first() return the most recent log for the user and
			// device.
			Document support=supportCollection.find(andQuery3).sort(new BasicDBObject("timeStamp",OrderBy.DESC.getIntRepresentation())).first();

			if(support!=null) {

				String id=support.getObjectId("_id").toString();

				System.out.println("id:"+id);
				System.out.println("success......");
				reason="success";
				statusCode="200";

				// The printed path ends in the hex string of the log's ObjectId.
				System.out.println("path : /parablu/support/bslogs/"+id);

			}else {
				System.out.println("logs not yet came....");
				reason="logs not yet came";
				statusCode="205";

			}

		}else {
			// Any action other than the two handled above reports 205, the same result as missing
			// logs.
			System.out.println("logs not yet came....");
			reason="logs not yet came";
			statusCode="205";
		}
		System.out.println("reason="+reason);
		System.out.println("Status Code="+statusCode);
		if(client!=null)
		client.close();
		if(supportClient!=null)
		supportClient.close();
		System.exit(0);
	}


}
