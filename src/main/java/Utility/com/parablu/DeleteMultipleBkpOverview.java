/*
 * Removes duplicate DEVICE_BACKUP_OVERVIEW documents so each deviceUUID keeps only its oldest one.
 * main connects using mongoIP and mongoPort from the properties file at args[0], sets the shared
 * collection field and loads every overview document. Each document's age is taken from the
 * creation time embedded in its ObjectId. getFilteredDeviceBackupOverViewList then groups the
 * documents by deviceUUID, asks getOldDeviceBackupOverView for the earliest one and deletes the
 * rest of the group.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.DeviceBackupOverView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

public class DeleteMultipleBkpOverview {
	/**
	 * Set in main before getFilteredDeviceBackupOverViewList runs; the deletes go through it.
	 */
	static MongoCollection deviceBkpOverviewCollection;

	public static void main(String[] args) throws ConfigurationException{
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		if (StringUtils.isEmpty(mongoIP)|| StringUtils.isEmpty(mongoPort)) {
			System.out.println("mongoIP, port or inputFile cannot be empty in config file...Please configure and run again");
			// This throw is outside the try, so it leaves main and ends the run.
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@"+ mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		deviceBkpOverviewCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		System.out.println("connectivity success ");
		FindIterable<Document> bkpoverviewReports = null;
		try {
			bkpoverviewReports = deviceBkpOverviewCollection.find(); 
			
			List<DeviceBackupOverView> deviceBackupOverViews = new ArrayList<>();
			for(Document doc : bkpoverviewReports){
				DeviceBackupOverView deviceBackupOverView = new DeviceBackupOverView();	
				deviceBackupOverView.setId(doc.getObjectId("_id"));
				deviceBackupOverView.setDeviceUUID(doc.getString("deviceUUID"));
				// ObjectId.getTimestamp gives whole seconds, so two reports created in the same
				// second count as equally old.
				long timeStamp = deviceBackupOverView.getId().getTimestamp();
				deviceBackupOverView.setLastHeardTime(timeStamp);
				deviceBackupOverView.setUserName(doc.getString("userName"));
				deviceBackupOverView.setDeviceName(doc.getString("deviceName"));
				deviceBackupOverViews.add(deviceBackupOverView);
			}
			// A document without deviceUUID makes groupingBy throw, which the catch below only
			// prints, so no deletes happen.
			getFilteredDeviceBackupOverViewList(deviceBackupOverViews);
			}catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}
	
	
	private static void getFilteredDeviceBackupOverViewList(List<DeviceBackupOverView> deviceBackupOverViews) {
		System.out.println("Inside grouping backup images");
		// Group reports by device UUID
		Map<String, List<DeviceBackupOverView>> map = deviceBackupOverViews.stream().collect(Collectors.groupingBy(DeviceBackupOverView::getDeviceUUID));
		for (Map.Entry<String, List<DeviceBackupOverView>> entry : map.entrySet()) {
			List<DeviceBackupOverView> filteredDeviceBackupOverViews = new ArrayList<>();
			filteredDeviceBackupOverViews = entry.getValue();
			// Keep the oldest report of the device and delete the others
			DeviceBackupOverView oldDeviceBackupOverView =  getOldDeviceBackupOverView(filteredDeviceBackupOverViews);
			ArrayList<ObjectId> ids = new ArrayList<>();
			for(DeviceBackupOverView report : filteredDeviceBackupOverViews){
				if(report.getId() != oldDeviceBackupOverView.getId()){
					ids.add(report.getId());
				}
			}
			System.out.println("device uuid to delete backup overview report: "+oldDeviceBackupOverView.getDeviceUUID() +" count: "+ids.size() + " Keep report id"+oldDeviceBackupOverView.getId());
			BasicDBObject inQuery = new BasicDBObject();
			inQuery.append("_id", new BasicDBObject("$in",ids));
			// The delete also requires the kept report's deviceUUID, userName and deviceName, so a
			// duplicate whose userName or deviceName differs from the kept one's stays.
			inQuery.append("deviceUUID", oldDeviceBackupOverView.getDeviceUUID());
			inQuery.append("userName", oldDeviceBackupOverView.getUserName());
			inQuery.append("deviceName", oldDeviceBackupOverView.getDeviceName());
			deviceBkpOverviewCollection.deleteMany(inQuery);
		}
	}
	
	private static DeviceBackupOverView getOldDeviceBackupOverView(List<DeviceBackupOverView> filteredDeviceBackupOverViews) {
		// Sorts by lastHeardTime ascending and takes the first; on a tie the stable sort keeps the
		// one read first. The group is never empty, so get() cannot fail.
		DeviceBackupOverView filteredDeviceBackupOver = filteredDeviceBackupOverViews.stream().sorted(Comparator.comparing(DeviceBackupOverView::getLastHeardTime)).findFirst().get();
		return filteredDeviceBackupOver;
	}

}
