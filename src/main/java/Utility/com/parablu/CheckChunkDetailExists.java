/*
 * Reads a text file of chunk file names for one user and writes a shell script of rm commands for
 * the chunks that no chunk-detail record still holds. The properties file named by args[0]
 * supplies the user and the input path. The run stops unless the user is absent from both the USER
 * and DELETED_USER collections. The storage root is the endPointUrl of the last document in
 * CLOUD_CREDENTIALS in the first database; chunk-detail lookups go to the second. Names are loaded
 * into a list first, then checked on a parallel stream that shares atomic counters and one
 * PrintWriter, closed in a finally once the stream ends.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CheckChunkDetailExists {

	public static Date convertToDateFrom(final String objectId) {
		return new Date(convertToTimestampFrom(objectId));
	}

	/**
	 * Reads the first 8 hex characters of a MongoDB ObjectId as seconds since the epoch and scales
	 * them to milliseconds, so a prefix of "00000010" gives 16 seconds, or 16000 ms. A string
	 * shorter than 8 characters makes substring throw.
	 */
	public static long convertToTimestampFrom(final String objectId) {
		return (Long.parseLong(objectId.substring(0, 8), 16)) * 1000L;
	}

	/**
	 * Formats epoch milliseconds as day, month name, year and time in the default time zone for
	 * the end-of-run log line.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(deviceCreatedDate);
		return formatter.format(date);
	}

	public static void main(String[] args) throws ConfigurationException {
		try {
			System.out.println("....started....");
			System.out.println(getChunkNewCollectionName("574ae2ea28bda63ace42ab2854a5336d"));
			PropertiesConfiguration config = null;
			// args[0] must name a properties file that has userName and filePath. A missing
			// argument throws, and the outer catch exits with code 1.
			config = new PropertiesConfiguration(args[0]);
			String mongoIP = "stage-db.example";
			String mongoPort = "48765";
			String filePath = "/home/exampleuser/Downloads/11017latest.txt";
			String userName = config.getProperty("userName").toString();
			filePath = config.getProperty("filePath").toString();
			File file = new File(filePath);
			if (!file.exists()) {
				System.out.println("....file path .... " + filePath + "...does not exist.... ");
				System.exit(0);
			}

			try {
				Scanner sc = new Scanner(file);
				AtomicInteger noOfFiles = new AtomicInteger(0);
				MongoClientURI pburi = new MongoClientURI(
						"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu");
				MongoClient pbclient = new MongoClient(pburi);
				MongoDatabase pbdb = pbclient.getDatabase(pburi.getDatabase());

				MongoClientURI uri = new MongoClientURI(
						"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
				MongoClient client = new MongoClient(uri);
				MongoDatabase db = client.getDatabase(uri.getDatabase());
				System.out.println("connectivity success  ");

				// Refuses to run while the user still appears in either user collection, so chunks
				// are listed only for a user absent from both.
				boolean isUserExists = checkIfUserExists(userName, db);
				if (isUserExists) {
					System.out
							.println("....user exists so break pls verify if user is deleted user or not..... ");
					System.exit(1);
				}
				MongoCollection cloudCredentialColl = pbdb.getCollection("CLOUD_CREDENTIALS");
				FindIterable<Document> cloudCredentials = cloudCredentialColl.find();
				String localStoragePath = "";
				// the last credential's endpoint wins
				for (Document credentialDocument : cloudCredentials) {
					localStoragePath = credentialDocument.getString("endPointUrl");
					System.out.println("...localstoragePath ......" + localStoragePath);
				}
				if (StringUtils.isEmpty(localStoragePath)) {
					System.out.println("....localStoragePath is not present in cloud credentials..... ");
					System.exit(1);
				}
				String storagePath = localStoragePath;
				Date date = Calendar.getInstance().getTime();
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String strDate = dateFormat.format(date);
				System.out.println("....STARTprocessing for user......" + strDate);
				// The script goes beside the input file and is named after the user; FileWriter
				// truncates any existing file of that name.
				FileWriter fileWriter = new FileWriter(file.getAbsoluteFile().getParent() + "/" + userName + "_delete_list.sh");
				PrintWriter printWriter = new PrintWriter(fileWriter);
				AtomicInteger deletenoOfFiles = new AtomicInteger(0);

				List<String> pathList = new ArrayList<String>();
				// Reads every name up front so the parallel stream works on a fixed list whose
				// size the progress lines can show.
				while (sc.hasNextLine()) {
					String fileName = sc.nextLine();
					pathList.add(fileName);
				}
				sc.close();

				try {
					pathList.parallelStream().forEach(fileName -> {
						System.out.println("..filename..." + fileName);
						String completeFilePath = storagePath + "/backup/" + userName + "/1/" + fileName;
						System.out.println(deletenoOfFiles + "/" + pathList.size() + "....completepath .... "
								+ completeFilePath);
						// Normalizing both paths and testing startsWith rejects a name such as
						// "../other/x" that resolves outside this user's folder, before any rm
						// line is written for it.
						Path userFolder = Paths.get(storagePath + "/backup/" + userName + "/1").normalize();
						if (!Paths.get(completeFilePath).normalize().startsWith(userFolder)) {
							System.out.println("....file name outside user folder, skipped .... " + fileName);
							return;
						}
						String md5 = getMd5FromFileName(fileName);
						String chunkDetailCollection = getChunkNewCollectionName(md5);
						System.out.println(md5 + "....md51 and table .... " + chunkDetailCollection);

						MongoCollection chunkDetailTable = db.getCollection(chunkDetailCollection);
						List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
						whereQuery.add(new BasicDBObject("md5", md5));
						BasicDBObject andQuery = new BasicDBObject();
						andQuery.put("$and", whereQuery);
						FindIterable<Document> chunkDetailsList = chunkDetailTable.find(andQuery);
						// Starts true, so an md5 with no chunk-detail document at all is listed
						// for deletion. The AND at the end of the loop body means each document
						// can only clear the flag, never set it again.
						boolean eligibleForDeletion = true;
						for (Document chunkDocument : chunkDetailsList) {
							Integer refCount = chunkDocument.getInteger("refCount");
							String chunkUser = chunkDocument.getString("userName");
							// Any document with a positive refCount blocks deletion, unless that same
							// document passes the other-user check below.
							boolean documentAllowsDeletion = true;
							if (refCount > 0) {
								System.out.println(refCount + "...chunk refcount and user ......" + chunkUser);
								documentAllowsDeletion = false;
							}

							// a chunk referenced once by another user may still be deleted here if that user holds its own copy
							if (refCount == 1 && !userName.equalsIgnoreCase(chunkUser)) {

								// Looks for the other user's copy under the same file name in that
								// user's folder. A refCount of 1 owned by another user with the
								// file present leaves the document allowing deletion; a refCount
								// of 2 always blocks it.
								String newPath = storagePath + "/backup/" + chunkUser + "/1/" + fileName;
								System.out.println(userName + "..check this user!@!@....." + chunkUser + "....." + newPath);

								if (new File(newPath).exists()) {
									System.out.println(
											".....file..." + fileName + "....exists ... in diff user..." + chunkUser);
									documentAllowsDeletion = true;
								}

							}
							eligibleForDeletion = eligibleForDeletion && documentAllowsDeletion;
						}
						if (eligibleForDeletion) {
							deletenoOfFiles.incrementAndGet();
							// Single quotes plus "--" keep spaces, quotes or a leading dash in the
							// name from changing the rm command.
							printWriter.println("rm -- " + shellQuote(completeFilePath));
						}
						// Both counters are AtomicInteger because this lambda runs on several
						// threads, so progress lines can print out of order.
						noOfFiles.incrementAndGet();
						System.out.println(deletenoOfFiles + "/" + pathList.size() + "....chunkdelet..." + noOfFiles
								+ "/" + pathList.size());
					});
				} finally {
					// Closing flushes the script; it runs once the parallel stream has finished or
					// failed, so no line is left cut off.
					printWriter.close();
				}

				String endDate = getDateInFormat(System.currentTimeMillis());
				System.out.println(strDate + "....completed..." + endDate);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
			// Reached after a normal run with exit code 0. A found user, a missing storage path or
			// any exception exits with 1.
			System.exit(0);
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}


	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	// chunk details are spread over 101 collections keyed by the md5's hash
	private static String getChunkNewCollectionName(String md5) {
		// Hashes the default-charset bytes; the remainder lies in -100..100 and abs maps it into
		// 0..100. For example, a hash of -205 gives -3, then 3, so CHUNK_DETAIL_3.
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % 101);
		return "CHUNK_DETAIL_" + chunkDetailDest;
	}

	/**
	 * Queries both collections every time and returns true if either has a document with this
	 * userName.
	 */
	private static boolean checkIfUserExists(String userName, MongoDatabase db) {
		boolean isUserExists = false;
		MongoCollection userColl = db.getCollection("USER");
		BasicDBObject userQuery = userQuery(userName);
		FindIterable<Document> users = userColl.find(userQuery);
		for (Document document : users) {
			System.out.println("....user.... " + document.getString("userName"));
			isUserExists = true;
		}

		MongoCollection deletedUserColl = db.getCollection("DELETED_USER");
		users = deletedUserColl.find(userQuery);
		for (Document document : users) {
			System.out.println(".... deleteduser.... " + document.getString("userName"));
			isUserExists = true;
		}
		return isUserExists;
	}

	private static BasicDBObject userQuery(String userName) {
		// A $and holding a single clause matches the same documents as a plain equality test on
		// userName.
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName", userName));
		BasicDBObject andQuery = new BasicDBObject();
		andQuery.put("$and", whereQuery);
		return andQuery;
	}
	
	// strips extension, leading prefix and trailing "_" suffix from a chunk file name
	private static String getMd5FromFileName(String fileName) {
		// Two or more dots keep the text between the first and last dot, one dot drops the
		// extension, and none keeps the whole name. For example, "x.abc_1.dat" becomes "abc_1",
		// then "abc" once the text from the last "_" is cut.
		int occurance = StringUtils.countMatches(fileName, ".");
		String md5 = "";
		if (occurance == 0) {
			md5 = fileName;
		} else if (occurance == 1) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}
}
