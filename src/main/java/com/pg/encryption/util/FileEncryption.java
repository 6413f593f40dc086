/*
 * Encrypts and decrypts files with AES, using a key built from two strings. makeKey joins the
 * strings, takes their MD5 hash as 32 hex characters and uses the bytes of that text as the key.
 * This gives 32 bytes (a 256-bit key) under an ASCII-compatible default charset. One Cipher object
 * is shared by every method, and each encrypt or decrypt call re-initialises it with the stored
 * key. So makeKey must run before any of them, and calls must not overlap.
 */
package com.pg.encryption.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileEncryption {

	

	Logger logger = LoggerFactory.getLogger(FileEncryption.class);

	public static final int AES_KEY_SIZE = 256;
	private Cipher aesCipher;
	private SecretKeySpec aeskeySpec;
	private static final String ALGO = "AES";

	public FileEncryption() throws GeneralSecurityException {
		// Only the algorithm is named, so the provider chooses the mode and padding, and
		// decryption must use the same provider defaults.
		this.aesCipher = Cipher.getInstance("AES");
	}

	public void makeKey(String saltKey, String userUniqueKey) throws Exception {

		// The salt comes first and the user key second; decrypting needs the same two strings in
		// the same order.
		this.aeskeySpec = generateKey(saltKey + userUniqueKey);

	}

	public void encrypt(File in, File out) throws IOException, InvalidKeyException {
		this.aesCipher.init(Cipher.ENCRYPT_MODE, this.aeskeySpec);
		logger.debug("ENCRYPTING the FILE....................");

		try (FileInputStream is = new FileInputStream(in);
				FileOutputStream fileOutputStream = new FileOutputStream(out);
				CipherOutputStream os = new CipherOutputStream(fileOutputStream, this.aesCipher)) {
			// The final padded block is written only when the CipherOutputStream closes, which
			// try-with-resources does after the copy.
			copy(is, os);
		} catch (Exception e) {
			// Any failure is logged here, not only a missing file, and then rethrown unchanged.
			logger.trace("Exception : " + e);
			logger.debug("File not found for encryption ....................");
			throw e;
		}

	}

	public void decrypt(File in, File out) throws IOException, InvalidKeyException {
		this.aesCipher.init(Cipher.DECRYPT_MODE, this.aeskeySpec);
		try (FileInputStream fileInputStream = new FileInputStream(in);
				CipherInputStream is = new CipherInputStream(fileInputStream, this.aesCipher);
				FileOutputStream os = new FileOutputStream(out)) {
			copy(is, os);
		}
	}

	private void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		// read returns -1 at end of stream; a read can fill only part of the buffer, so just
		// bytesRead bytes are written.
		while ((bytesRead = is.read(buffer)) != -1) {
			os.write(buffer, 0, bytesRead);
		}

	}

	private static SecretKeySpec generateKey(String secretKey) throws Exception {

		String hashedKey = generateMD5OfString(secretKey);
		// For example, any input yields 32 lowercase hex characters, whose bytes form the AES key.
		return new SecretKeySpec(hashedKey.getBytes(), ALGO);
	}

	public void encrypt(File in) throws IOException, InvalidKeyException {
		this.aesCipher.init(Cipher.ENCRYPT_MODE, this.aeskeySpec);

		// read the whole file first, since opening it for writing truncates it
		byte[] plain = Files.readAllBytes(in.toPath());
		InputStream is = new ByteArrayInputStream(plain);
		try (CipherOutputStream os = new CipherOutputStream(new FileOutputStream(in), this.aesCipher)) {
			copy(is, os);
		} catch (IOException e) {
			// put the plain file back rather than leave it half encrypted
			Files.write(in.toPath(), plain);
			throw e;
		}
	}

	/**
	 * Closing the CipherInputStream also closes the caller's stream, so the caller must not reuse
	 * it afterwards.
	 */
	public void decrypt(InputStream in, File out) throws IOException, InvalidKeyException {
		this.aesCipher.init(Cipher.DECRYPT_MODE, this.aeskeySpec);

		try (CipherInputStream is = new CipherInputStream(in, this.aesCipher);
				FileOutputStream os = new FileOutputStream(out)) {
			copy(is, os);
		}
	}
	
	public static String generateMD5OfString(String convertTo) {		
		// DigestUtils hashes the string as UTF-8 before hex-encoding the 16-byte digest.
		return new String(Hex.encodeHex(DigestUtils.md5(convertTo)));
	}
	
}
