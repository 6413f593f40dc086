/*
 * Reads a list of file names, turns each into an md5, and looks up chunk records in one of 101
 * MongoDB collections chosen by hashing that md5. For each chunk record, main builds a SharePoint
 * REST download URL from the chunk's storage path and encoded name, fetches the chunk with a
 * bearer token taken from the token collection, decrypts it, and wraps the decrypted bytes in a
 * gzip stream. Decryption first saves the download to a "-copy" file so it can be reread. It is
 * tried with the user name as given, then lower-cased, then upper-cased, and the copy is deleted
 * afterwards. getSize and isPBDrive stand apart from this path; getSize reads the shared
 * kilo-to-tera constants.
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
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.logging.LogManager;
import java.util.zip.GZIPInputStream;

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

/**
 *      Utility that looks up chunk details in MongoDB, downloads a chunk from
 *      the OneDrive document library and decrypts it.
 */
public class ChunkSizeCheck {
  
  /**
   * These four suffixes are appended to paths and URLs as they are, with no separator added;
   * createDecryptedDirs relies on the caller's restorePath to supply any trailing slash.
   */
  private static final String MERGE = "merge"; //$NON-NLS-1$
  private static final String DECRYPTED = "decrypted"; //$NON-NLS-1$
  private static final String COPY = "-copy"; //$NON-NLS-1$
  private static final String PERSONAL_URL = "/personal/"; //$NON-NLS-1$
	
  
  /**
   * Powers of 1024 are kept as long because tera, 1024 to the fourth power or 1,099,511,627,776,
   * does not fit in an int.
   */
  static long kilo = 1024;
  static long mega = (kilo * kilo);
  static long giga = (mega * kilo);
  static long tera = (giga * kilo);
  
  /**
   * This method is used to get MailId
   * @param emailId
   * @return String
   */
  private static String getEmailId(String emailId) {
    String replacedEmailId = emailId.replace(".", "_");
    replacedEmailId = replacedEmailId.replace("@", "_");
    return replacedEmailId;
  }
  
  /**
   * This method is used get library download url by passing /regulardrive or linked drive details
   * @param office365baseUrl
   * @param fileName
   * @param accountId
   * @param paramUserName
   * @param suffixFolderPath
   * @param pbFolderName1
   * @return String(download url)
   */
  public static String getLibraryDownloadUrl(String office365baseUrl, String fileName, String accountId,
      String paramUserName, String suffixFolderPath, String pbFolderName1) {
    String pbFolderName = pbFolderName1;
    String userName = paramUserName;
    // A non-empty user name gets a leading slash, so an empty name adds no segment between the
    // folder and the suffix.
    if (!userName.isEmpty()) {
      userName = "/" + userName;
    }
    // StringUtils.isEmpty also accepts null, so both a missing and an empty folder name fall back
    // to "PB". paramUserName, by contrast, must be non-null, because isEmpty is called on it
    // directly.
    if (StringUtils.isEmpty(pbFolderName)) {
      pbFolderName = "PB";
    }
    String personalUrl = PERSONAL_URL;
    // Accounts containing "sites/" are treated as site paths and lose the "/personal/" prefix.
    // getEmailId does not touch slashes, so the "sites/" part stays a path.
    if (accountId.contains("sites/")) {
      personalUrl = "/";
    }
    String uploadURL = office365baseUrl + personalUrl + getEmailId(accountId) + "/_api/web/GetFolderByServerRelativeUrl('"
        + personalUrl + getEmailId(accountId) + "/" + pbFolderName + userName + "/" + suffixFolderPath + "')" + "/Files('" + fileName
        + "')/$value";
    return uploadURL;
  }
  
  /**
   * occurance is the number of dots in fileName. With no dot, the whole name is kept. With one
   * dot, the part before the dot is kept, unless the name starts with "part", in which case the
   * part after it is kept. With more dots, the text between the first and last dot is kept.
   * Examples: "abc.dat" gives "abc", "part1.abc" gives "abc", and "x.abc.gz" gives "abc".
   */
  private static String getMd5FromFileName(String fileName, int occurance) {
    String md5 = "";
    if (occurance == 1  && !fileName.startsWith("part")) {
      md5 = fileName.substring(0, fileName.lastIndexOf('.'));
    }else if (occurance == 1  && fileName.startsWith("part")) {
       md5 = fileName.substring( fileName.lastIndexOf('.') +1);
    } else if (occurance == 0) {
      md5 = fileName;
    }else if (occurance > 1) {
        md5 =  fileName.substring(fileName.indexOf(".")+1, fileName.lastIndexOf('.'));
    }
    // A trailing "_suffix" is dropped from the last underscore onward, so "abc_2.dat" gives "abc".
    // A negative count matches no branch and returns "".
    if(StringUtils.isNotEmpty(md5) && md5.contains("_")){
      md5 = md5.substring(0, md5.lastIndexOf("_"));
    }
    return md5;
  }
  
  private static String getChunkNewCollectionName(String md5) {
    // The hash runs over the md5 string's bytes in the platform charset, not over the decoded
    // digest.
    int hashCode = Arrays.hashCode(md5.getBytes());  
    // The remainder lies between -100 and 100, so Math.abs cannot overflow. The name therefore
    // always ends in a number from 0 to 100.
    int chunkDetailDest = Math.abs((hashCode % 101));
    return "CHUNK_DETAIL_" + chunkDetailDest;
  }
  
  public static void main(String[] args) throws Exception {
    LogManager lm = LogManager.getLogManager();
    // Resetting the log manager removes all java.util.logging handlers, which keeps library log
    // output out of the console trace.
    lm.reset();
    System.out.println(".... ");
    PropertiesConfiguration config = null;
    String filePath = "/home/user/Desktop/fileList";
    File file = new File(filePath);
    Scanner sc = new Scanner(file);
    List<String> pathList = new ArrayList<String>();
    while (sc.hasNextLine()){
        String fileName = sc.nextLine();
        // The dot count decides which parsing case getMd5FromFileName uses for each line.
        int occurance = StringUtils.countMatches(fileName, ".");
        String md5 = getMd5FromFileName(fileName, occurance);
        pathList.add(md5);
    }
    sc.close();    
    
      String mongoIP = "restore-db.example";
      String mongoPort =   "27017";
      if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
        System.out.println("mongoIP or port cannot be empty " + "in config file...Please configure and run again :)");
        throw new ArrayIndexOutOfBoundsException();
        
      }
      System.out.println("mongo IP:" + mongoIP  );
      // The path after the port names the database, and uri.getDatabase returns that same name for
      // getDatabase below.
      MongoClientURI uri  = new MongoClientURI(
          "mongodb://MONGO_USER:MONGO_PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
      MongoClient client = new MongoClient(uri);
      @SuppressWarnings("deprecation")
      MongoDatabase db = client.getDatabase(uri.getDatabase());
      System.out.println("connectivity success  ");
      MongoCollection deviceColl = db.getCollection("DEVICE"); 
      FindIterable<Document> devices = null;
      BasicDBObject andQuery = new BasicDBObject(); 
      List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
      whereQuery.add(new BasicDBObject("userName" , "USER0001"));     
      // An $and holding one clause matches exactly as a plain equality on userName would.
      andQuery.put("$and", whereQuery);
      devices = deviceColl.find(andQuery);
      List<Device> devList = new ArrayList<Device>();
      // Only deviceUUID, destCollection and userName are copied into each Device; the list's size
      // is printed below.
      for(Document dev : devices){
        Device device = new Device();
        device.setDeviceUUID(dev.getString("deviceUUID"));
        device.setDestCollection(dev.getString("destCollection"));
        device.setUserName(dev.getString("userName"));
        devList.add(device);
      }
      
      System.out.println("....device...." + devList.size());
      // The md5 list read from the file is replaced here by a single md5, so only that one is
      // looked up.
      pathList = new ArrayList<String>();
      pathList.add("4a5fae60b964294a8f8e2cd1be0364a3");
      for(String md5 :pathList){
         String collection = getChunkNewCollectionName(md5);
         System.out.println("....name and collection .... " + md5 + "..." + collection);
         MongoCollection chunkCollection  = db.getCollection(collection);
         andQuery = new BasicDBObject(); 
         whereQuery = new ArrayList<BasicDBObject>();
         whereQuery.add(new BasicDBObject("md5" ,md5));     
         andQuery.put("$and", whereQuery);
         // A FindIterable runs its query again each time it is iterated, so the print loop below
         // and the download loop further on each open their own cursor.
         FindIterable<Document> chunkdetaillist = chunkCollection.find(andQuery);
         for(Document chunk : chunkdetaillist){
           System.out.println(md5 + "...." + chunk.toJson());
         }
         String userNameInPath = "";
         String deviceUUID = "d47e8c70a1aa99f2e379fadb2a0f45d2";
         if (!StringUtils.isEmpty(deviceUUID)) {
           userNameInPath = getUniqueODUserFolder(deviceUUID);
         } 
         // This fixed folder name, not the one derived from the device UUID above, is what reaches
         // the download URL.
         userNameInPath = "qe4csybanrz8";
         String sharepointURL =  "https://tenant-my.example";
         String accountId = "sample_user_example_com";
         MongoCollection pcitokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
          FindIterable<Document> pciTokenList = pcitokenCollection.find();
          String accessToken= "";
          // Only the token of the last document read is kept. An empty collection leaves it empty,
          // giving the header "Bearer " with nothing after it.
          for(Document chunk : pciTokenList){
            accessToken = chunk.getString("accessToken");
          }
         for(Document chunk : chunkdetaillist){
           System.out.println(md5 + "...." + chunk.toJson());
          String cloudStoragePath = chunk.getString("cloudStoragePath");
          String containerName = chunk.getString("containerName");
          String cloudChunkName = chunk.getString("cloudChunkName");
          String fileNameToDownload = "";
          // A stored encodedName is preferred. Otherwise the name is rebuilt from the chunk name's
          // MD5 in Base64. In both cases slashes become underscores, because a slash would split
          // the file segment of the URL.
          if (chunk.getString("encodedName") != null) {
            fileNameToDownload = chunk.getString("encodedName").replaceAll("/", "_");
          } else {
            fileNameToDownload = convertStringTOBase64(cloudChunkName);
            fileNameToDownload = fileNameToDownload.replaceAll("/", "_");
          }
          String downloadurl = ChunkSizeCheck.getLibraryDownloadUrl(sharepointURL,
              fileNameToDownload, accountId, userNameInPath, cloudStoragePath, "PB");
          System.out.println("...url..." + downloadurl);
          HttpResponse result = executeDownload(downloadurl, accessToken);
          // An error answer, such as an expired token or a missing file, holds no chunk to decrypt.
          if (result.getStatusLine().getStatusCode() != 200) {
            System.out.println("...download failed..." + result.getStatusLine().getStatusCode());
            continue;
          }
          InputStream inputStream = result.getEntity().getContent();
          String saltKey = "";
          String fileName = "abc";
          String userName = "USER0001";
          String restorePath = "/home/user/Desktop/decrypt";
          // Decryption writes to restorePath + "decrypted" + "/abc", and the stream is consumed
          // while it is copied to disk.
          File decryptedFile = getDecryptedFile(saltKey, fileName, new BufferedInputStream(inputStream), userName, restorePath);
          if (decryptedFile == null) {
            System.out.println("...chunk could not be decrypted..." + fileNameToDownload);
            continue;
          }
          // The whole decrypted chunk is read into memory before decompression.
          byte[] array = Files.readAllBytes(Paths.get(decryptedFile.getAbsolutePath()));
          InputStream compressedStream = new ByteArrayInputStream(array);
          boolean isCompressed = true;
          if (isCompressed) {
            // GZIPInputStream reads the gzip header in its constructor, so decrypted bytes that
            // are not gzip throw a ZipException here, and that ends main.
            compressedStream = new GZIPInputStream(compressedStream);
            System.out.println("... after compression ...");
          }
          byte[] buffer = new byte[1024];
          int len = 0;
          System.out.println("... after compression111 ...");
        }
      }

      if (1 == 1 ){
        System.exit(0);
      }
      
      MongoCollection backupCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");
      String deviceUUIDList = config.getProperty("deviceUUID").toString();
      if(!StringUtils.isEmpty(deviceUUIDList)){
        // Entries are split on commas and stripped of square brackets and spaces, so "[a, b]"
        // gives the uuids "a" and "b".
        String deviceUUIDs[] = deviceUUIDList.split(",");
        ArrayList<String> uuids = new ArrayList<String>();
        for(String uuid : deviceUUIDs){
          uuid = uuid.replace("[", "");
          uuid = uuid.replace("]", "");
          uuid = uuid.trim();
          uuids.add(uuid);
        }
        System.out.println("uuids ..." + uuids);
        BasicDBObject inQuery = new BasicDBObject();
        // $in matches devices whose deviceUUID equals any of the listed values. An empty property
        // takes the else branch and reads every device.
        inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));
        devices =  deviceColl.find(inQuery);
      }else {
        devices = deviceColl.find();
      }
      
      System.out.println("Converting device Db object to list of  device ...");
      devList = new ArrayList<Device>();
      for(Document dev : devices){
        Device device = new Device();
        device.setDeviceUUID(dev.getString("deviceUUID"));
        device.setDestCollection(dev.getString("destCollection"));
        device.setUserName(dev.getString("userName"));
        devList.add(device);
      }
      
      String userName ="";
      MongoCollection userColl = db.getCollection("USER");
          FindIterable<Document> users = userColl.find();
          for(Document document : users){
            System.out.println("....user.... " + document.getString("userName"));
            int i = 1;
          }
  }

  private static String convertStringTOBase64(String name) {
    String base64EncodeString = null;
    if (name != null) {
      // An MD5 digest is 16 bytes, whose Base64 form is 24 characters ending in "==". Cutting the
      // last two characters removes that padding and leaves 22. A null name returns null.
      byte bytes[] = DigestUtils.md5(name);// MD5 digest of the string
      byte[] bytesEncoded = Base64.encodeBase64(bytes);
      base64EncodeString = new String(bytesEncoded);
      base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() -2);
      System.out.println("ecncoded value for given string is " + base64EncodeString);
    }
    return base64EncodeString;
  }
  
  /**
   * This method is used to generate new uniqueUserId
   * @param deviceUUID
   * @return converted 
   */
  private static String getUniqueODUserFolder(String deviceUUID) {
    // An empty or null deviceUUID returns an empty string.
    String convertedString = "";
    if (!StringUtils.isEmpty(deviceUUID)) {
      String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
      // The first eight bytes of the MD5 string, in the platform charset, are read as a big-endian
      // long. A string shorter than eight bytes would throw a BufferUnderflowException here.
      Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
      // In base 36, a long whose top bit is set is printed with a leading minus sign, so the
      // folder name may start with "-".
      convertedString = Long.toString(l, 36);
    }
    return convertedString;
  }
  
  public static String getSize(long size) {
    String s = "";
    double kb = (double) size / kilo;
    double mb = kb / kilo;
    double gb = mb / kilo;
    double tb = gb / kilo;
    // Each unit covers the range from its own power of 1024 up to the next. For example, 1023
    // gives "1023 Bytes" and 1536 gives "1.50 KB". A negative size also falls into the Bytes
    // branch.
    if (size < kilo) {
      s = size + " Bytes";
    } else if (size >= kilo && size < mega) {
      // String.format uses the default locale, so the decimal separator may be a comma.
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
   * This method is used to verify isPBDrive or not by checking the webUrl in the given JSON
   * @param json
   * @return boolean(pbDrive)
   */
  @SuppressWarnings("deprecation")
  static boolean isPBDrive(String json) {
    boolean pbDrive = false;
    String webUrl ="";
    try {
      JSONObject jsonObject = new JSONObject(json);
      webUrl = (String) jsonObject.get("webUrl");
      // Only the last path segment of webUrl is compared, case-insensitively, so ".../sites/x/PB"
      // and ".../pb" both count as a PB drive.
      String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
      System.out.println(".....doclib....." + docLibraryName);
      if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
        pbDrive = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      pbDrive = false;
    }
    return pbDrive;
  }
  
  
  @SuppressWarnings("deprecation")
  public static HttpResponse executeDownload(String downloadUrl, String accessToken )
      throws ClientProtocolException, IOException {
    System.out.println(" ............new path................." + downloadUrl);
    HttpGet httpGet = new HttpGet(downloadUrl);
    // The bearer token authorizes the request. An empty token still sends the header, and the
    // server's status code then reports the failure.
    httpGet.addHeader("Authorization", "Bearer " + accessToken);
    httpGet.addHeader("Accept", "application/json;odata=verbose");
    httpGet.addHeader("Content-Type", "*/*");
    HttpClient httpclient = HttpClientUtil.getSSlConnection();
    // The response is returned with its entity unread; the caller must consume the content stream.
    HttpResponse result = httpclient.execute(httpGet);
    System.out.println(result.getStatusLine().getReasonPhrase() + "...Inside execute..."  
        + result.getStatusLine().getStatusCode() );
    
    // getContentLength returns -1 when the server sends no length.
    System.out.println(" filename and size...." + result.getEntity().getContentLength());
    
    return result;
    
  }
    /**
     * This method is used to call decryption method
     * 
     * @param saltKey
     * @param fileName
     * @param inputStream
     * @param userName
     * @param restorePath
     * @return File(decryptedFile)
     */
    private static File getDecryptedFile(String saltKey, String fileName,
            BufferedInputStream inputStream, String userName, String restorePath) {
        // The download is first saved as <decryptedDir>/<fileName>-copy because an input stream
        // can be read only once. Each of up to three decrypt attempts reopens that copy: the user
        // name as given, then lower-cased, then upper-cased. The first attempt that returns a file
        // ends the search.
        BufferedInputStream inputStreamTemp = inputStream;
        
        File decryptedFile;
        File decryptedDir = createDecryptedDirs(restorePath);
        if (inputStreamTemp != null) {
            // decryptedDir is a File, so concatenating it inserts its path text.
            String copyPath = decryptedDir + "/" + fileName + COPY;
            
            try {
                FileUtils.copyInputStreamToFile(inputStreamTemp, new File(copyPath));
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written copy is removed so a failed download leaves no stale "-copy"
                // file.
                new File(copyPath).delete();
                return null;
            }
        } else {
            // A null stream returns null without writing a copy, although createDecryptedDirs has
            // already run.
            return null;
        }
        decryptedFile = new File(decryptedDir + "/" + fileName);
        System.out.println("Before trying with userName normal copy file case>>>>>>" + userName
                + "inputstreamlength>>>>" );
        File copyFile = new File(decryptedDir + "/" + fileName + COPY);
        try {
            inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
        } catch (FileNotFoundException e) {
            // the download stream is already consumed, so there is nothing left to decrypt
            e.printStackTrace();
            return null;
        }
        // decrypt returns null on any failure, and a null result is what moves the method on to
        // the case-changed retries.
        decryptedFile = decrypt(saltKey, userName, inputStreamTemp, decryptedFile);
        System.out.println("END OF trying with userName normal case>>>>>>");
        
        if (decryptedFile == null) {
            String userLowerCase = null;
            try {
                userLowerCase = userName.toLowerCase();
                System.out.println("Decryptfile is null so try with user lowercase...."
                        + userLowerCase);
                decryptedFile = new File(decryptedDir + "/" + fileName);
                inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
            decryptedFile = decrypt(saltKey, userLowerCase, inputStreamTemp, decryptedFile);
            System.out.println("END Of try with user lowercase..");
            
            if (decryptedFile == null) {
                String userUpperCase = null;
                try {
                    userUpperCase = userName.toUpperCase();
                    System.out.println("Decryptfile is null so try with user uppercase.."
                            + userUpperCase);
                    decryptedFile = new File(decryptedDir + "/" + fileName);
                    inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decryptedFile = decrypt(saltKey, userUpperCase, inputStreamTemp, decryptedFile);
                System.out.println("END Of try with user uppercase...\t");
            }
            
            if (decryptedFile == null) {
                System.out.println("DEcrypted file is null>>>>> so create new file.....");
                decryptedFile = new File(decryptedDir + "/" + fileName);
                try {
                    inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // After all three attempts fail the method ends with null.
                decryptedFile = null;
            }
        }
        // The copy is deleted whether decryption succeeded or not, so only the decrypted file
        // stays in the directory.
        if (copyFile.exists()) {
            copyFile.delete();
        }
        try {
            // This closes the stream opened for the last attempt made.
            inputStreamTemp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("....decryptedfile length...." + (decryptedFile != null ? decryptedFile.length() : 0) +"|" + fileName);
        return decryptedFile;
    }
    
    /**
     * This method is used to create the decrypted and merge directories
     * 
     * @param restorePath
     * @return File
     */
    private static File createDecryptedDirs(String restorePath) {
        // The suffix is appended without a separator, so "/tmp/r/" becomes "/tmp/r/decrypted" and
        // "/tmp/r" becomes "/tmp/rdecrypted". mkdir creates one level only, so the parent
        // directory must already exist.
        File decryptedDir = new File(restorePath + DECRYPTED);
        if (!decryptedDir.exists()) {
            decryptedDir.mkdir();
        }
        // The merge directory is created alongside the decrypted one but is not returned.
        File mergeDir = new File(restorePath + MERGE);
        if (!mergeDir.exists()) {
            mergeDir.mkdir();
        }
        return decryptedDir;
    }
    
    /**
     * This method is used to get decryption for uniqueUserId by calling makekey, decrypt method in FileEncryption
     * @param saltKey
     * @param userUniqueId
     * @param inputStream
     * @param decryptedFile
     * @return File(decryptedFile)
     */
    public static File decrypt(String saltKey, String userUniqueId,
            BufferedInputStream inputStream, File decryptedFile) {
        try {
            // The key comes from the salt plus an MD5 of the user id, so a user id differing only
            // in letter case gives a different key. That is why getDecryptedFile retries with
            // lower-case and upper-case names.
            String md5ForUserUniqueId = MD5Generator.generateMD5OfString(userUniqueId);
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
