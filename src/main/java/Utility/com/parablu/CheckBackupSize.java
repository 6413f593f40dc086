/*
 * Compares total backup storage in use against the storage limit and emails active admins when a
 * percentage threshold is exceeded. main reads storageLimitInKb from CLOUD_PROPERTIES in the
 * parablu database. It then sums storageUtilized over DEVICE_BACKUP_OVERVIEW records in parablu001
 * whose device and user are not deleted, and computes a whole-number percentage. Above
 * maxPercentage, it collects the active admins from USER and sends an EmailProps by PUT to the
 * paramail service. The static fields hold the four command-line arguments, and closeConnections
 * shuts both Mongo clients before the normal exit.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.EmailProps;
import com.parablu.pcbd.domain.EmailRecipent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.bson.Document;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CheckBackupSize {
	static String mongoIP=""; 
	static String mongoPort="";
	static long maxPercentage=0L;

	static String paramailURL="";

	public static void main(String[] args) throws ConfigurationException{


		// Exactly four positional arguments are required. Otherwise the usage is printed and the
		// process exits with 400.
		if(args.length!=4) {
			System.out.println(" mongoIP/ mongoPort/ maxPercentage/ paramailURL/");
			System.exit(400);
		}

		mongoIP = args[0];
		mongoPort = args[1];
		maxPercentage = Long.parseLong(args[2]);
		paramailURL = args[3];	

		// Adding the slash lets "paramail/send/mail/" be appended directly whether or not the base
		// URL ended in one.
		if(!paramailURL.endsWith("/"))
			paramailURL = paramailURL+"/";

		MongoClient client = null;
		MongoClient parabluClient = null;
		MongoDatabase db=null;
		long percent=0L;
		try {
			System.out.println(".....starting checkbackupsize.........");

			MongoClientURI parabluURI  = new MongoClientURI("mongodb://dbuser:PASSWORD_PLACEHOLDER@"+mongoIP+":"+mongoPort+
					"/parablu"); 
			parabluClient = new MongoClient(parabluURI);  
			MongoDatabase parabluDB =  parabluClient.getDatabase(parabluURI.getDatabase());


			MongoClientURI uri  = new MongoClientURI("mongodb://dbuser:PASSWORD_PLACEHOLDER@"+mongoIP+":"+mongoPort+
					"/parablu001"); 
			client = new MongoClient(uri);  
			db =  client.getDatabase(uri.getDatabase());

			MongoCollection<Document> collection = parabluDB.getCollection("CLOUD_PROPERTIES");
			Document cloudProperties	= collection.find().first();

			// Exits with 1 when there is no properties document or it has no storageLimitInKb.
			// getLong below needs the value stored as a 64-bit integer, because Document.getLong
			// casts it to Long.
			if(cloudProperties == null || cloudProperties.get("storageLimitInKb")== null){
				System.out.println("In cloud property storageLimitInKb is empty...");

				System.exit(1);
			}

			long storageLimitInKb=cloudProperties.getLong("storageLimitInKb");

			// A zero or negative limit also exits with 1, which keeps the percentage division
			// below from dividing by zero.
			if(!(storageLimitInKb > 0L)){
				System.out.println("In cloud property storageLimitInKb is empty...");
				System.exit(1);
			}


			System.out.println("storageLimitInKb in cloud properties..."+storageLimitInKb);


			MongoCollection deviceBkpOverview = db.getCollection("DEVICE_BACKUP_OVERVIEW");

			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("isDeviceDeleted",false));
			whereQuery.add(new BasicDBObject("isUserDeleted",false));
			andQuery.put("$and",whereQuery);

			FindIterable<Document> overviews = deviceBkpOverview.find(andQuery);


			long storageUtilized=0;
			for (Document overview : overviews) {

				if(overview!=null) {
					// getLong returns null for a missing storageUtilized, and unboxing that null
					// into a long throws.
					long size=overview.getLong("storageUtilized");				
					storageUtilized=storageUtilized+size;						
				}
			}

			System.out.println("storageUtilized in backupOverview tables..."+storageUtilized);

			// Integer division truncates. For example, 999 used of a 1000 limit gives 99999/1000 =
			// 99, and 900 gives 90.
			percent = (storageUtilized*100)/storageLimitInKb;

			System.out.println("percent="+(percent));

		} catch(NumberFormatException e){
			e.printStackTrace();
			System.exit(1);
		}



		// The comparison is strict. With maxPercentage 80, a result of exactly 80 sends no mail.
		if(percent > maxPercentage){
			try{

				// Capping at 100 keeps the reported value from going above 100 percent.
				if(percent > 100){
					percent = 100L;
				}

				MongoCollection usersDB = db.getCollection("USER");

				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("admin",true));
				whereQuery.add(new BasicDBObject("active",true));
				andQuery.put("$and",whereQuery);

				FindIterable<Document> users = usersDB.find(andQuery);

				List<EmailRecipent> recipents = new ArrayList<EmailRecipent>();
				

				for (Document user : users) {
					EmailRecipent emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(user.getString("userName"));
					emailRecipent.setEmail(user.getString("emailId"));
					recipents.add(emailRecipent);
				}

				HttpComponentsClientHttpRequestFactory requestFactory = HttpClientUtil.getHttpRequestFactory();

				RestTemplate restTemplate = new RestTemplate(requestFactory);
				List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
				messageConverters.add(new MappingJackson2HttpMessageConverter());
				restTemplate.setMessageConverters(messageConverters);

				HttpHeaders headers = new HttpHeaders();

				headers.setContentType(MediaType.APPLICATION_JSON);

				EmailProps emailProps = new EmailProps();
				emailProps.setRecipents(recipents);


				HttpEntity<EmailProps> entity = new HttpEntity<EmailProps>(emailProps,headers);

				// The percentage travels in the fileName field as a string, and the action names
				// the mail template.
				emailProps.setAction("overall-backup-limit-reached");
				emailProps.setFileName(percent+"");
				emailProps.setToUser(true);

				String url = paramailURL+"paramail/send/mail/";

				restTemplate.put(url, entity);

				try{
					// Destroying the request factory releases its HTTP connections. A failure here
					// only prints a message.
					requestFactory.destroy();
				}catch(Exception exception){

					System.out.println("......closing mail connections......");
				}

			}catch(RestClientException e){
				e.printStackTrace();
				closeConnections(parabluClient, client);
				System.exit(0);
			}

		}

		closeConnections(parabluClient, client);
		System.out.println(".....finishing checkbackupsize.........");
		System.exit(0);
	}

	/**
	 * Either client may be null, so each is closed only if it exists.
	 */
	private static void closeConnections(MongoClient parabluClient,MongoClient client) {

		if(client!=null)
			client.close();
		if(parabluClient!=null)
			parabluClient.close();
	}


}
