package com.pg.encryption.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.OpenFiles;

class FileEncryptionTest {

	@TempDir
	Path dir;

	@Test
	void decryptWithTheSameSaltAndKeyGivesTheBytesBackAndAnotherKeyDoesNot() throws Exception {
		byte[] original = "chunk contents that span more than one AES block".getBytes();
		File plain = Files.write(dir.resolve("plain"), original).toFile();
		File encrypted = dir.resolve("encrypted").toFile();
		File decrypted = dir.resolve("decrypted").toFile();
		FileEncryption encryption = new FileEncryption();
		encryption.makeKey("salt", "user-key");
		encryption.encrypt(plain, encrypted);
		assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));
		assertFalse(OpenFiles.isOpen(plain.toPath()));

		encryption.decrypt(encrypted, decrypted);
		assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));

		FileEncryption other = new FileEncryption();
		other.makeKey("salt", "another-key");
		assertThrows(IOException.class, () -> other.decrypt(encrypted, dir.resolve("wrong").toFile()));
		assertFalse(OpenFiles.isOpen(encrypted.toPath()));
		assertFalse(OpenFiles.isOpen(dir.resolve("wrong")));
	}

	@Test
	void encryptingAMissingFileFails() throws Exception {
		FileEncryption encryption = new FileEncryption();
		encryption.makeKey("salt", "user-key");
		assertThrows(IOException.class, () -> encryption.encrypt(dir.resolve("missing").toFile(), dir.resolve("out").toFile()));
	}
}
