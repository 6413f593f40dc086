/*
 * Rebalances a file-based chunk store. For each user directory under <storage path>/backup whose
 * folder "1" holds at least foldercountlimit entries, files move into the highest-numbered sibling
 * folder, or a new one, until folder 1 is down to the limit. Each moved chunk's MongoDB record
 * then gets cloudStoragePath set to the new folder's name. The record is found by deriving an md5
 * from the file name and hashing it to one of 101 CHUNK_DETAIL_ collections. Separate static
 * helpers format sizes, inspect JSON, send authenticated HTTP GETs and retry decryption of a
 * stream under case variants of a user name.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.Device;
import com.pg.encryption.util.FileEncryption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogManager;

import javax.crypto.BadPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.bson.Document;
import org.json.JSONObject;

public class LocalStorageUtility {

	/**
	 * Folder-name suffixes appended directly to restorePath by createDecryptedDirs, and a file
	 * suffix for the re-readable temporary copy made by getDecryptedFile.
	 */
	private static final String MERGE = "merge";

	private static final String DECRYPTED = "decrypted";

	private static final String COPY = "-copy";

	private static final String PERSONAL_URL = "/personal/";

	// Dividing Factors
	// KB
	static int foldercountlimit = 10000;
	/**
	 * Binary unit divisors used by getSize, so mega is 1,048,576 and tera is 2^40. They are long,
	 * so tera does not overflow.
	 */
	static long kilo = 1024;
	// MB
	static long mega = kilo * kilo;
	// GB
	static long giga = mega * kilo;
	// TB
	static long tera = giga * kilo;

	
	/**
	 * Extracts the md5 part of a chunk file name by dot count. "abc.dat" gives "abc", "part3.abc"
	 * gives "abc", "abc" stays "abc", and "x.abc.y" takes the text between the first and last dot,
	 * giving "abc". An underscore suffix is then cut at the last "_", so "abc_2" becomes "abc". A
	 * name starting with "part" and holding no dot is returned whole.
	 */
	private static String getMd5FromFileName(String fileName) {
		String md5 = "" ;
		int occurance = StringUtils.countMatches(fileName, ".");
		if(occurance == 1 && !(fileName.startsWith("part"))) {
			md5 = fileName.substring(0,fileName.lastIndexOf('.'));
		} else if(occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		}else if(occurance == 0) {
			md5 = fileName;
		}else if (occurance > 1){
			md5 = fileName.substring(fileName.indexOf('.') + 1,fileName.lastIndexOf('.'));
		}
		if(StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0,md5.lastIndexOf("_"));
		}
		return md5;
	}
	
	
/**
 * Picks the chunk-detail collection for an md5. The remainder of Arrays.hashCode over the
 * default-charset bytes lies in -100..100, and its absolute value gives 0..100. For example, a
 * hash of -205 yields -3, then 3, so the name is CHUNK_DETAIL_3. Math.abs cannot overflow in this
 * range.
 */
private static String getChunkNewCollectionName(String md5) {
		
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % 101);
		return "CHUNK_DETAIL_" + chunkDetailDest;
	}

	@SuppressWarnings("resource")
	public static void main(String[] args) throws Exception {
		
// Drops all java.util.logging handlers, so library output sent through that framework is not
// printed.
LogManager.getLogManager().reset();

System.out.println(".... ");

// Creates this fixed directory if absent. mkdir makes only the last level and fails quietly if the
// parent is missing.
File fileee = new File("/home/user/Desktop/aaa");
if(!fileee.exists())
	fileee.mkdir();

       
        // Config file path is passed as args[0]
        PropertiesConfiguration config = null;
         // args[0] must be the properties file path. With no argument the array access throws
         // before anything else runs.
         config = new PropertiesConfiguration(args[0]);
		

		String mongoIP = "mongo-host.example";
		
		// The defaults above are always overwritten. A missing mongoIP or mongoPort property makes
		// toString throw on null rather than reach the empty check.
		mongoIP = config.getProperty("mongoIP").toString();

		String mongoPort = "48765";
		mongoPort = config.getProperty("mongoPort").toString();

		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println("mongo IP:" + mongoIP);
		// The database named in this URI holds the CHUNK_DETAIL_ collections updated below. The
		// second client's database holds CLOUD_CREDENTIALS.
		MongoClientURI uri = new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@"+mongoIP+":"+mongoPort+"/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		
		System.out.println("connectivity success  ");

		MongoClientURI pburi = new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@"+mongoIP+":"+mongoPort+"/parablu");
		MongoClient pbclient = new MongoClient(pburi);
		MongoDatabase pbdb = pbclient.getDatabase(pburi.getDatabase());

		MongoCollection cloudCredentialColl = pbdb.getCollection("CLOUD_CREDENTIALS");
		FindIterable<Document> cloudCredentials = cloudCredentialColl.find();
		String localStoragePath = "";
		// When several credential documents exist, the last one iterated wins. With none, the path
		// stays "" and the scan starts at "/backup/".
		for (Document document : cloudCredentials) {
			localStoragePath = document.getString("endPointUrl");
			System.out.println("..."+"localstoragePath ......" + localStoragePath);
		}
		
		//=============== Move files beyond the per-folder limit from folder 1 of each user into the next numbered folder ==================
		String localPath=localStoragePath+"/backup/";
		System.out.println(".......exited ...."+localPath);
		File filePathVal  =new File(localPath);
		// listFiles returns null if the backup directory is missing or unreadable, so the loop
		// below needs it to exist.
		File[] listFiles = filePathVal.listFiles();

		List<String> userNames = new ArrayList<String>();
		// Only directories count as users; plain files directly under backup are ignored.
		for(File fileObj : listFiles) {
			if(fileObj.isDirectory()) {
				userNames.add(fileObj.getName());
			}
		}
		// ======================= Users without a folder "1" or below the file limit are skipped =================================
		for(String userName : userNames) {
			File filePathValue  =new File(localPath+"/"+userName);
			File orgFolderPath =new File(filePathValue+"/1");
			if(!orgFolderPath.exists())
				continue;
			File[] orgFilesList = orgFolderPath.listFiles();
			int filesCount = orgFilesList.length;
			
			System.out.println(filesCount+"......pathfor user...."+orgFolderPath.getAbsolutePath());
			// A folder holding exactly the limit passes this check, but the move loop then breaks
			// on its first pass without moving anything.
			if(filesCount < foldercountlimit)
				continue;
			// Counts every entry in the user directory, files included, and treats that count as
			// the highest folder number. This assumes folders are named 1..N with nothing else
			// beside them.
			int folderCount = filePathValue.listFiles().length;
			File nextfolderPath=null;
			System.out.println("..count1...."+folderCount);
			// With only folder "1" present, the target becomes "2". Otherwise, for folders 1,2,3
			// the target is "3", and it rolls to "4" when "3" is already full.
			if(folderCount==1) {
				folderCount=folderCount+1;
				System.out.println("..count2...."+folderCount);
				nextfolderPath =new File(filePathValue+"/"+folderCount);
			} else {
				nextfolderPath =new File(filePathValue+"/"+folderCount);
				int folderFilesCount = 0;
				if(nextfolderPath!=null && nextfolderPath.listFiles()!=null)
					folderFilesCount = nextfolderPath.listFiles().length;
				if(folderFilesCount >=foldercountlimit) {
					folderCount=folderCount+1;
					System.out.println("..count3...."+folderCount);
					nextfolderPath =new File(filePathValue+"/"+folderCount);
				}
			}
			if(!nextfolderPath.exists()) {
				nextfolderPath.mkdirs();
			}
			System.out.println("..nextpath.."+nextfolderPath.getName());
			int folderFilesCountval = nextfolderPath.listFiles().length;
			System.out.println("..counttttt..."+folderFilesCountval);
			int i=0;	
			for(File fileVal : orgFilesList) {
				i=i+1;
				String fileName = fileVal.getName();
											
				// Folder 1 is re-listed on every file, so the loop stops once it holds no more
				// than foldercountlimit entries. Files later in orgFilesList then stay where they
				// are.
				if((orgFolderPath.listFiles().length) <=foldercountlimit)	{						
					break;
				}
				String md5 = getMd5FromFileName(fileName);
				String collection = getChunkNewCollectionName(md5);
				int folderFilesCount = nextfolderPath.listFiles().length;
				// When the current target fills mid-run, a new folder is numbered one past the
				// current entry count of the user directory.
				if(folderFilesCount >=foldercountlimit) {
					folderCount =filePathValue.listFiles().length;
					folderCount=folderCount+1;
					System.out.println("....inside loopcount...."+folderCount);
					nextfolderPath =new File(filePathValue+"/"+folderCount);
					if(!nextfolderPath.exists())
					 nextfolderPath.mkdirs();
				}				
				// renameTo is a move within the filesystem and returns false instead of throwing.
				// A failed move skips the database update, and the file stays in folder 1.
				boolean success = fileVal.renameTo(new File(nextfolderPath, fileVal.getName()));
				System.out.println(((orgFolderPath.listFiles().length))+"...file moved...."+i+"/"+orgFilesList.length);
				if (success) { 
				// Matches chunk records by md5 alone. updateOne changes only the first match,
				// setting cloudStoragePath to the bare folder name such as "2".
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				BasicDBObject md5Criteria = new BasicDBObject("md5", md5);
				whereQuery.add(md5Criteria);
				andQuery.put("$and", whereQuery);
				MongoCollection chunkCollection = db.getCollection(collection);
				System.out.println("......cloudpath update..."+collection+"..path.."+nextfolderPath.getName()+"...md5.."+md5);
				BasicDBObject updateFields = new BasicDBObject();
				BasicDBObject updateQuery = new BasicDBObject();
				updateFields.append("cloudStoragePath", nextfolderPath.getName());
				updateQuery.append("$set", updateFields);
				chunkCollection.updateOne(andQuery,updateQuery);
			}
				
		} // end of list of files
		// Printed once per user, after that user's files are processed.
		System.out.println("...utility completed...");
		 } //end of each user
		
          // Ends the JVM with status 0 after all users are handled, without closing either Mongo
          // client explicitly.
          System.exit(0);

		
		
		FindIterable<Document> devices=null;
		MongoCollection deviceColl = db.getCollection("DEVICE");
		
		 BasicDBObject andQuery = new BasicDBObject();
		 List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		 whereQuery.add(new BasicDBObject("userName","USER00001"));
		 andQuery.put("$and", whereQuery);
		 devices =deviceColl.find(andQuery);
		
		List<Device> devList =new ArrayList<Device>();;
		for (Document dev : devices) {
			Device device =new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setUserName(dev.getString("userName"));
			devList.add(device);
		}
		System.out.println("....device...."+devList.size());
		
		List<String> pathList=new ArrayList<String>();
		pathList.add("4a5fae60b964294a8f8e2cd1be0364a3");
		
		for(String md5 : pathList) {
			String collection = getChunkNewCollectionName(md5);
			System.out.println("....name and collection .... "+md5+"..."+collection);
			MongoCollection chunkCollection = db.getCollection(collection);
			 andQuery = new BasicDBObject();
			 whereQuery = new ArrayList<BasicDBObject>();
			 whereQuery.add(new BasicDBObject("md5",md5));
			 andQuery.put("$and", whereQuery);
			 FindIterable<Document> chunkdetaillist =chunkCollection.find(andQuery);
			for (Document chunk : chunkdetaillist) {
			    System.out.println(md5+"...."+chunk.toJson());
			}
		
		String userNameInPath = "";
		String deviceUUID="d47e8c70a1aa99f2e379fadb2a0f45d2";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
		 }
        userNameInPath="qe4csybanrz8"; // for One Drive
        
        String sharepointURL ="https://customer-my.sharepoint.example/";
        String accountId="John_Doe_example_com";
		
            MongoCollection pcitokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
            FindIterable<Document> pciTokenList =pcitokenCollection.find();
            String accessToken="";
            for (Document chunk : pciTokenList) {
			  accessToken  =chunk.getString("accessToken");
            }
            
            for (Document chunk : chunkdetaillist) {
               System.out.println(md5+"...."+chunk.toJson());
               String cloudstorageFileName = chunk.getString("cloudStoragePath");
               String containerName = chunk.getString("containerName");
               String cloudChunkName = chunk.getString("cloudChunkName");
               String fileNameToDownload="";
               if(chunk.getString("encodedName")!=null) {
            	  fileNameToDownload  = chunk.getString("encodedName");
            	  fileNameToDownload = fileNameToDownload.replaceAll("/", "_");
               }else {
            	    // Base64 of the MD5 of the chunk name
            	    fileNameToDownload = convertStringTOBase64(cloudChunkName);
            	    fileNameToDownload = fileNameToDownload.replaceAll("/", "_");
               }
            }
		}
               System.exit(0);
				
           MongoCollection deviceoverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");

		
		String 	deviceUUIDList = config.getProperty("deviceUUID").toString();
		if(!StringUtils.isEmpty(deviceUUIDList)) {
			String[] deviceUUIDs=deviceUUIDList.split(",");
			ArrayList<String> uuids=new ArrayList<String>();
			for(String uuid: deviceUUIDs) {
				uuid=uuid.replace("[", "");
				uuid=uuid.replace("]", "");
				uuid=uuid.trim();
				uuids.add(uuid);
			}
			System.out.println("uuids ..."+uuids);
			BasicDBObject inQuery = new BasicDBObject();
			inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));

			devices = deviceColl.find(inQuery);
		}else {
			devices = deviceColl.find();
		}

        System.out.println("Converting device Db object to list of  device ...");
		devList =new ArrayList<Device>();
		for (Document dev : devices) {
			Device device =new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setUserName(dev.getString("userName"));
			devList.add(device);
		}

		MongoCollection userColl = db.getCollection("USER");

		String userNamev="";
		FindIterable<Document> users =userColl.find();
		 for (Document document : users) {
			 System.out.println("....user.... "+document.getString("userName"));
			 int i=1;
		}
		
           return;
	}
	
	/**
	 * Returns the Base64 of the 16-byte MD5 digest of name. That encoding is 24 characters ending
	 * in "==", and the last two characters are cut, leaving 22. A null name returns null.
	 */
	private static String convertStringTOBase64(String name) {
		
		String base64EncodeString =null;
		if(name!=null) {
			byte[] bytes =DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length()-2);
			System.out.println("ecncoded value for given string is "+base64EncodeString);
			
		}
		
		return base64EncodeString;
	}

	/**
	 * Reads the first 8 bytes of the string returned by MD5Generator.generateMD5OfString as a
	 * big-endian long and renders it in base 36. A negative value gives a leading "-". An empty
	 * UUID returns "".
	 */
	private static String getUniqueODUserFolder(String  deviceUUID) {
		String convertedString ="";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long l = ByteBuffer.wrap((md5Val.toString().getBytes())).getLong();
			convertedString=Long.toString(l, 36);
		}
		
		return convertedString;
	}
	
	/**
	 * Picks the largest binary unit not exceeding size and formats it with two decimals in the
	 * default locale. For example, 1023 gives "1023 Bytes" and 1536 gives "1.50 KB", since
	 * 1536/1024 = 1.5. Negative sizes fall into the Bytes branch.
	 */
	public static String getSize(long size) {
		String s = "";
		double kb = (double) size / kilo;
		double mb = kb / kilo;
		double gb = mb / kilo;
		double tb = gb / kilo;
		if (size < kilo) {
			s =  size + " Bytes";
		} else if (size >= kilo && size < mega) {
			s = String.format("%.2f", kb) + " KB";
		} else if (size >= mega && size < giga) {
			s = String.format("%.2f", mb) + " MB";
		} else if (size >= giga && size < tera) {
			s = String.format("%.2f", gb) + " GB";
		} else if (size >= tera) {
			s = String.format("%.2f", tb) + " TB";
		}
		return s;
	}
	


	/**
	 * True only when the last path segment of the JSON's webUrl equals "PB" ignoring case, so
	 * ".../Shared/pb" matches. A trailing slash leaves an empty segment and gives false. Bad JSON,
	 * a missing key or a non-string value is caught and also gives false.
	 */
	private static boolean isPBDrive(String json){
	boolean pbDrive = false;
	String webUrl = "";
	try {
		JSONObject jsonObject;

		jsonObject = new JSONObject(json);
		
		webUrl =(String) jsonObject.get("webUrl"); 
		String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
		System.out.println(".....doclib....." + docLibraryName);
		if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB"))
			pbDrive = true;
		
	} catch (Exception e) {
		e.printStackTrace();
		pbDrive = false;
	}

	return pbDrive;
	}
	
	/**
	 * Sends an authenticated GET using a bearer token, with the client taken from
	 * HttpClientUtil.getSSlConnection. The response is returned unread, so the caller must consume
	 * or release its entity. A content length of -1 in the log means the server sent none.
	 */
	public static HttpResponse executeDownload(String downloadUrl, String accessToken)throws ClientProtocolException, IOException {
		
		System.out.println(" ............new path................." + downloadUrl); // for debugging purpose
		HttpGet httpGet = new HttpGet(downloadUrl);
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpResponse result = httpclient.execute(httpGet);
		
		System.out.println(result.getStatusLine().getReasonPhrase()+"...Inside execute..."+result.getStatusLine().getStatusCode());
		System.out.println(" filename and size...." +result.getEntity().getContentLength());
		
		return result;
}
	
	/**
	 * Spools the encrypted stream to "<fileName>-copy" so each decryption attempt can reopen it
	 * from the start, since one attempt consumes the stream. Attempts run with userName as given,
	 * then lower-cased, then upper-cased. It returns the first file decrypt accepts, or null if
	 * all three fail or inputStream is null. The copy is deleted before returning.
	 */
	private static File getDecryptedFile(String saltKey, String fileName,
			BufferedInputStream inputStream, String userName, String restorePath) {
		File decryptedFile;
        BufferedInputStream inputStreamTemp = inputStream;
		File decryptedDir = createDecryptedDirs(restorePath);
		if (inputStreamTemp == null)
			return null;
		// restorePath is used as a prefix without a separator, so it must end with one, e.g. "/r/"
		// giving "/r/decrypted/x-copy".
		String copyPath = decryptedDir + "/" + fileName + COPY;
		try {
			FileUtils.copyInputStreamToFile(inputStreamTemp, new File(copyPath));
		} catch (IOException e) {
			e.printStackTrace();
		}

		decryptedFile = new File(decryptedDir + "/" + fileName);
		System.out.println("Before trying with userName normal copy file case>>>>>>"+userName+"inputstreamlength>>>>");
		File copyFile = new File(decryptedDir + "/" + fileName + COPY);
		try {
			 inputStreamTemp = new BufferedInputStream(
					new FileInputStream(copyFile));
		} catch (FileNotFoundException e) {

		}
		
		
		decryptedFile = decrypt(saltKey, userName, inputStreamTemp,
				decryptedFile);
		System.out.println("END OF trying with userName normal case>>>>>>");
		if (decryptedFile == null) {
			String userLowerCase = null;
			try {
				userLowerCase = userName.toLowerCase();
				System.out.println("Decryptfile is null so try with user lowercase...."+userLowerCase);
				decryptedFile = new File(decryptedDir + "/" + fileName);
				inputStreamTemp = new BufferedInputStream(new FileInputStream(
						copyFile));
			} catch (Exception e) {
				e.printStackTrace();
			}
			decryptedFile = decrypt(saltKey, userLowerCase,
					inputStreamTemp, decryptedFile);
			System.out.println("END Of try with user lowercase..");
			if(decryptedFile==null){
				String userUpperCase =null;
				try {
					userUpperCase = userName.toUpperCase();
					System.out.println("Decryptfile is null so try with user uppercase.."+userUpperCase);
					decryptedFile = new File(decryptedDir + "/" + fileName);
					inputStreamTemp = new BufferedInputStream(new FileInputStream(
							copyFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
				decryptedFile = decrypt(saltKey, userUpperCase,
						inputStreamTemp, decryptedFile);
	  		    System.out.println("END Of try with user uppercase...\t");
			}
			// All three user-name variants failed, so the result is forced to null even though the
			// copy is reopened.
			if(decryptedFile==null) {
				System.out.println("DEcrypted file is null>>>>> so create new file.....");
				decryptedFile = new File(decryptedDir + "/" + fileName);
				try {
				inputStreamTemp = new BufferedInputStream(
						new FileInputStream(copyFile));
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				decryptedFile=null;
			}
		}
		if (copyFile.exists())
			copyFile.delete();
		try {
			inputStreamTemp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println( "....decryptedfile length...."+ (decryptedFile != null ? decryptedFile.length() : 0)+"|"+fileName);
		return decryptedFile;
	}

	// Creates decrypted and merge folder
	private static File createDecryptedDirs(String restorePath) {
		// Makes only the final directory level. A missing parent leaves both folders uncreated,
		// and later writes into them fail.
		File decryptedDir = new File(restorePath + DECRYPTED);
		if (!decryptedDir.exists()) {
			decryptedDir.mkdir();
		}
		File mergeDir = new File(restorePath + MERGE);
		if (!mergeDir.exists()) {
			mergeDir.mkdir();
		}
		return decryptedDir;
	}

	/**
	 * Builds the key from saltKey and the MD5 string of userUniqueId, then decrypts inputStream
	 * into decryptedFile. A BadPaddingException usually means the key did not match, and it
	 * returns null just like any other failure, which getDecryptedFile uses to try the next
	 * user-name variant.
	 */
	public static File decrypt(String saltKey, String userUniqueId,
			BufferedInputStream inputStream, File decryptedFile) {
		try {
			String md5ForUserUniqueId = MD5Generator
					.generateMD5OfString(userUniqueId);
			FileEncryption encryption = new FileEncryption();

			encryption.makeKey(saltKey, md5ForUserUniqueId);
			encryption.decrypt(inputStream, decryptedFile);
			return decryptedFile;
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
