/*
 * Runs a one-threaded, trial version of the chunk check for a user and input path fixed in code.
 * It checks at most two names and writes the eligible paths as a plain list rather than a script.
 * It uses the same user gate, storage-root lookup, md5 parsing and collection mapping as
 * CheckChunkDetailExists. A chunk is kept whenever any matching document has refCount above 0, and
 * file sizes are summed separately for listed and kept chunks.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CheckChunkDetailSingleThread {

	public static Date convertToDateFrom(final String objectId) {
		return new Date(convertToTimestampFrom(objectId));
	}

	public static long convertToTimestampFrom(final String objectId) {
		// Treats the first 8 hex characters as epoch seconds and returns milliseconds; fewer than
		// 8 characters makes substring throw.
		return (Long.parseLong(objectId.substring(0, 8), 16)) * 1000L;
	}

	private static String getDateInFormat(Long deviceCreatedDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(deviceCreatedDate);
		return formatter.format(date);
	}

	public static void main(String[] args) throws ConfigurationException {
		try {
			PropertiesConfiguration config = null;
			String mongoIP = "stage-db.example";
			String mongoPort = "48765";
			// The user and input file are set here instead of read from properties, so config is
			// never assigned.
			String userName = "602";
			String filePath = "/home/exampleuser/Downloads/602.txt";
			File file = new File(filePath);
			
			if (!file.exists()) {
				System.out.println("....file path .... " + filePath + "...does not exist.... ");
				System.exit(0);
			}

			try {
				Scanner sc = new Scanner(file);
				int noOfFiles = 0;
				MongoClientURI pburi = new MongoClientURI(
						"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu");
				MongoClient pbclient = new MongoClient(pburi);
				MongoDatabase pbdb = pbclient.getDatabase(pburi.getDatabase());

				MongoClientURI uri = new MongoClientURI(
						"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
				MongoClient client = new MongoClient(uri);
				MongoDatabase db = client.getDatabase(uri.getDatabase());
				System.out.println("connectivity success  ");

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
				Date date = Calendar.getInstance().getTime();
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String strDate = dateFormat.format(date);
				System.out.println("....STARTprocessing for user......" + strDate);
				// Writes bare paths, one per line, into a text file beside the input file; an
				// existing file of that name is truncated.
				FileWriter fileWriter = new FileWriter(file.getParent() + "/" + userName + "_delete_files_list.txt");
				PrintWriter printWriter = new PrintWriter(fileWriter);
				int deletenoOfFiles = 0;
				long totalChunkSize = 0;
				long deleteChunkSize = 0;
				while (sc.hasNextLine()) {
					String fileName = sc.nextLine();
					noOfFiles++;
					// only the first two entries are processed
					if(noOfFiles > 2){
						break;
					}
					String completeFilePath = localStoragePath + "/backup/" + userName + "/1/" + fileName;

					System.out.println(deletenoOfFiles + "/" + noOfFiles + "....completepath .... "
							+ completeFilePath);
					// File.length returns 0 for a missing file, so an absent chunk adds nothing to
					// either size sum.
					File chunkFile = new File(completeFilePath);
					String md5 = getMd5FromFileName(fileName);
					String chunkDetailCollection = getChunkNewCollectionName(md5);
					System.out.println(md5 + "....md5 and table .... " + chunkDetailCollection);

					MongoCollection chunkDetailTable = db.getCollection(chunkDetailCollection);
					List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
					whereQuery.add(new BasicDBObject("md5", md5));
					BasicDBObject andQuery = new BasicDBObject();
					andQuery.put("$and", whereQuery);
					FindIterable<Document> chunkDetailsList = chunkDetailTable.find(andQuery);
					// Stricter than the parallel version: any matching document with refCount
					// above 0 blocks deletion, and another user's copy is never checked. An md5
					// with no document stays eligible.
					boolean eligibleForDeletion = true;
					for (Document chunkDocument : chunkDetailsList) {
						Integer refCount = chunkDocument.getInteger("refCount");
						if (refCount > 0) {
							System.out.println(refCount + "...chunk refcount and user ......" + chunkDocument.getString("userName"));
							eligibleForDeletion = false;
						}
					}
					if (eligibleForDeletion) {
						deletenoOfFiles++;
						// Listed chunks add to deleteChunkSize, so totalChunkSize, despite its
						// name, covers only the kept chunks.
						deleteChunkSize += chunkFile.length();
						printWriter.println(completeFilePath);
					}else{
						totalChunkSize += chunkFile.length();
					}
					System.out.println(deletenoOfFiles + "/" + noOfFiles + "....chunkdelet...");

				}
				String endDate = getDateInFormat(System.currentTimeMillis());
				System.out.println(strDate + "....completed..." + endDate);
				// The writer is closed only on the normal path after the loop, which flushes the
				// list.
				printWriter.close();
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		} catch (Exception e) {
			// Unlike the IOException catch, which exits with 1, this one prints and returns
			// without calling System.exit.
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}
	}

	// chunk details are spread over 101 collections keyed by the md5's hash
	private static String getChunkNewCollectionName(String md5) {
		// Uses the same mapping as CheckChunkDetailExists: a hash of 305 leaves remainder 2 and
		// gives CHUNK_DETAIL_2, and abs keeps negative remainders in 0..100.
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % 101);
		return "CHUNK_DETAIL_" + chunkDetailDest;
	}

	/**
	 * Returns true if either USER or DELETED_USER has a document with this userName; both queries
	 * always run.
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
		// A single-clause $and, equivalent to an equality match on userName.
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("userName", userName));
		BasicDBObject andQuery = new BasicDBObject();
		andQuery.put("$and", whereQuery);
		return andQuery;
	}
	
	// strips extension, leading prefix and trailing "_" suffix from a chunk file name
	private static String getMd5FromFileName(String fileName) {
		// Two or more dots keep the text between the first and last dot, and one dot drops the
		// extension. Any text from the last "_" onward is then cut, so "abc_7.dat" gives "abc".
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
