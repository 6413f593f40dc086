package Utility.com.parablu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MD5Generator {

	/**
	 * Lowercase hex MD5 of the text, the same value FileEncryption.generateMD5OfString gives.
	 */
	public static String generateMD5OfString(String convertTo) {
		// Hashes the UTF-8 bytes of the text.
		return new String(Hex.encodeHex(DigestUtils.md5(convertTo)));
	}

	/**
	 * Lowercase hex MD5 of the file's bytes.
	 */
	public static String generateMD5OfFile(File file) throws IOException {
		// try-with-resources closes the stream even when reading fails partway.
		try (InputStream is = new FileInputStream(file)) {
			return DigestUtils.md5Hex(is);
		}
	}
}
