/*
 * Holds two small hashing and naming helpers and a main that prints an ObjectId ordering check and
 * a capitalized path split into parent and name.
 */
package Utility.com.parablu;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;

public class test_2 {

	/**
	 * Arrays.hashCode of the string's bytes in the default charset can be negative. % 101 yields
	 * -100..100 and abs maps that to 0..100, so names run from CHUNK_DETAIL_0 to CHUNK_DETAIL_100.
	 */
	private static String getChunkNewCollectionName(String md5) {
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % 101);
		return "CHUNK_DETAIL_" + chunkDetailDest;
	}
	private static String convertStringTOBase64(String name){
    	String base64EncodeString = null;
    	if (name != null) {
	        byte[] bytes = DigestUtils.md5(name);
	        byte[] bytesEncoded = Base64.encodeBase64(bytes);
	        base64EncodeString = new String(bytesEncoded);
	        // An MD5 digest is 16 bytes, which Base64 encodes to 24 characters ending in "==";
	        // dropping the last two leaves 22, and then "/" becomes "_". A null name returns null.
	        base64EncodeString =  base64EncodeString.substring(0, base64EncodeString.length() -2);
	        base64EncodeString = base64EncodeString.replaceAll("/", "_");
	    }
    	return base64EncodeString;
    }
	public static void main(String[] args) {
		ObjectId capsid = new ObjectId("5feb374eb912481ad7310105");
		ObjectId smallid = new ObjectId("5b60526ce4b05aeface43a81");
		if(capsid.compareTo(smallid) >0) {
			System.out.println("...caps...");
		}else {
			System.out.println(".....lowercase..");
		}
		String pathVal = "c:/downloads/sample";
		// Only the first character is upper-cased, so "c:/downloads/sample" becomes
		// "C:/downloads/sample".
		String output = pathVal.substring(0, 1).toUpperCase() + pathVal.substring(1);
		File file = new File(output);
		System.out.println(output +"....."+file.getParent()+"...."+file.getName());
	}

}
