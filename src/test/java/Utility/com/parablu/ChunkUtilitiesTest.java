/*
 * Drives the chunk utilities as child processes over a fresh parablu001, local chunk folders and a
 * folder served by the Https support, and checks the files and rows they leave behind. Chunk
 * detail rows are spread over CHUNK_DETAIL_n collections, so every seed and lookup goes through
 * chunkCollection to reach the collection a given md5 belongs in. Several utilities read and write
 * fixed folders under the home directory, so those folders are created or cleared before each run.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoDatabase;

import com.pg.encryption.util.FileEncryption;

import support.Child;
import support.Https;
import support.Mongo;

/** Chunk files on local storage and their CHUNK_DETAIL_n documents. */
class ChunkUtilitiesTest {

	@TempDir
	Path dir;

	static String chunkCollection(String md5) {
		// Picks one of 101 collections from the md5 text's bytes: the remainder lies in -100..100
		// and abs brings it to 0..100. For "a", Arrays.hashCode of {97} is 31 + 97 = 128, and 128
		// % 101 = 27, giving CHUNK_DETAIL_27.
		return "CHUNK_DETAIL_" + Math.abs(Arrays.hashCode(md5.getBytes()) % 101);
	}

	/** parablu001 with chunk detail rows and parablu's CLOUD_CREDENTIALS pointing at root. */
	private MongoDatabase seedStorage(Path root, String... referencedMd5s) {
		// The endpoint is the local root path, and chunk files are expected under
		// root/backup/<user>/<folder>.
		Mongo.fresh("parablu").getCollection("CLOUD_CREDENTIALS").insertOne(new Document("endPointUrl", root.toString()));
		MongoDatabase db = Mongo.fresh("parablu001");
		for (String md5 : referencedMd5s) {
			// refCount 2 for the user "gone" marks these md5s as still referenced.
			db.getCollection(chunkCollection(md5)).insertOne(new Document("md5", md5).append("refCount", 2).append("userName", "gone"));
		}
		return db;
	}

	@Test
	void checkChunkDetailExistsScriptsUnreferencedChunksOfADeletedUser() throws Exception {
		MongoDatabase db = seedStorage(dir, "0a1b2c3d");
		// still referenced by x, though y holds its own copy
		db.getCollection(chunkCollection("5e6f7a8b")).insertMany(Arrays.asList(
				new Document("md5", "5e6f7a8b").append("refCount", 2).append("userName", "x"),
				new Document("md5", "5e6f7a8b").append("refCount", 1).append("userName", "y")));
		// y's own copy of 5e6f7a8b exists on disk, yet the chunk must still be kept because x's
		// detail row references it.
		Files.createFile(Files.createDirectories(dir.resolve("backup/y/1")).resolve("5e6f7a8b_1.chunk"));
		// Of the three listed chunks only 9f8e7d6c has no detail row, so it is the only one
		// expected in the delete script.
		Files.write(dir.resolve("listing.txt"), Arrays.asList("9f8e7d6c_1.chunk", "0a1b2c3d_1.chunk", "5e6f7a8b_1.chunk"));
		// the listing named without a folder, from the folder that holds it
		String config = Child.properties(dir, "userName=gone", "filePath=listing.txt");

		Child.run(dir, "Utility.com.parablu.CheckChunkDetailExists", config);

		// The script holds one rm line per deletable chunk under the configured user's folder,
		// with the path single-quoted and "--" ending the options.
		assertEquals(Collections.singletonList("rm -- '" + dir + "/backup/gone/1/9f8e7d6c_1.chunk'"),
				Files.readAllLines(dir.resolve("gone_delete_list.sh")));

		// a chunk detail without refCount fails the run
		db.getCollection(chunkCollection("1c2d3e4f")).insertOne(new Document("md5", "1c2d3e4f").append("userName", "x"));
		Files.write(dir.resolve("listing.txt"), Arrays.asList("1c2d3e4f_1.chunk"));
		assertEquals(1, Child.run(dir, "Utility.com.parablu.CheckChunkDetailExists", config).exitCode);

		// A USER row for the configured name is expected to end the run with exit code 1 as well.
		Mongo.fresh("parablu001").getCollection("USER").insertOne(new Document("userName", "gone"));
		Child stillAUser = Child.run(dir, "Utility.com.parablu.CheckChunkDetailExists", config);
		assertEquals(1, stillAUser.exitCode);
	}

	@Test
	void checkChunkDetailSingleThreadListsDeletableChunksOfUser602() throws Exception {
		seedStorage(dir, "0a1b2c3d");
		// The utility takes no arguments and works on fixed paths: it reads 602.txt from this
		// Downloads folder and writes its result beside it.
		Path downloads = Files.createDirectories(Paths.get("/home/exampleuser/Downloads"));
		Files.write(downloads.resolve("602.txt"), Arrays.asList("0a1b2c3d_1.chunk", "9f8e7d6c_1.chunk"));

		Child.run("Utility.com.parablu.CheckChunkDetailSingleThread");

		// Unlike the delete script, this list holds bare paths, and again only the chunk without a
		// detail row.
		assertEquals(Collections.singletonList(dir + "/backup/602/1/9f8e7d6c_1.chunk"),
				Files.readAllLines(downloads.resolve("602_delete_files_list.txt")));
	}

	@Test
	void localStorageUtilityMovesFilesPastTenThousandIntoTheNextFolder() throws Exception {
		Path folder1 = Files.createDirectories(dir.resolve("backup/alice/1"));
		List<String> md5s = new ArrayList<>();
		for (int i = 0; i < 10_003; i++) {
			// %032x zero-pads i to 32 hex digits, so each name is a distinct md5-shaped string;
			// 10,003 files is three more than the 10,000 the folder should keep.
			String md5 = String.format("%032x", i);
			md5s.add(md5);
			Files.createFile(folder1.resolve(md5 + "_0.chunk"));
		}
		MongoDatabase db = seedStorage(dir);
		for (String md5 : md5s) {
			db.getCollection(chunkCollection(md5)).insertOne(new Document("md5", md5).append("cloudStoragePath", "1"));
		}
		Files.createDirectories(Paths.get("/home/user/Desktop"));

		Child.run("Utility.com.parablu.LocalStorageUtility", Child.properties(dir, "mongoIP=localhost", "mongoPort=27017"));

		// The first 10,000 stay, the three extra move to folder 2, and each moved chunk's row must
		// point at "2" while every other row keeps "1".
		assertEquals(10_000, folder1.toFile().list().length);
		File[] moved = dir.resolve("backup/alice/2").toFile().listFiles();
		assertEquals(3, moved.length);
		for (File file : moved) {
			// Names are md5 + "_0.chunk", so the first 32 characters give back the md5.
			String md5 = file.getName().substring(0, 32);
			assertEquals("2", db.getCollection(chunkCollection(md5)).find(new Document("md5", md5)).first().getString("cloudStoragePath"));
		}
		long stillInFolder1 = md5s.stream().filter(md5 -> "1".equals(
				db.getCollection(chunkCollection(md5)).find(new Document("md5", md5)).first().getString("cloudStoragePath"))).count();
		assertEquals(10_000, stillInFolder1);
		// Besides moving chunks, the run is expected to leave a folder aaa under the fixed Desktop
		// path created before it.
		assertTrue(Files.isDirectory(Paths.get("/home/user/Desktop/aaa")));
	}

	/** The chunk ChunkSizeCheck looks up, in the library encrypted for keyUser, and its gzip bytes. */
	private byte[] seedLibraryChunk(String accessToken, String keyUser) throws Exception {
		String md5 = "4a5fae60b964294a8f8e2cd1be0364a3";
		MongoDatabase db = Mongo.fresh("parablu001");
		// cloudStoragePath 7 becomes the last folder of the library URL, and encodedName enc/name
		// is looked up as the file enc_name, its slash turned into an underscore.
		db.getCollection(chunkCollection(md5)).insertOne(new Document("md5", md5).append("cloudStoragePath", "7")
				.append("encodedName", "enc/name"));
		db.getCollection("PCI_AUTHORIZATION_TOKENS").insertOne(new Document("accessToken", accessToken));
		Path desktop = Files.createDirectories(Paths.get("/home/user/Desktop"));
		Files.write(desktop.resolve("fileList"), Collections.singletonList(md5 + ".chunk"));
		// Removes output of an earlier run, so a stale file cannot pass the byte comparison.
		Files.deleteIfExists(desktop.resolve("decryptdecrypted/abc"));

		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("chunk contents".getBytes());
		}
		Path plain = Files.write(dir.resolve("chunk.gz"), gzip.toByteArray());
		Path library = Files.createDirectories(Https.served().resolve("personal/sample_user_example_com/PB/qe4csybanrz8/7"));
		FileEncryption encryption = new FileEncryption();
		// The key is made from the hex MD5 of keyUser, so passing a different name, as the failure
		// test does, gives a chunk the utility should not be able to decrypt.
		encryption.makeKey("", MD5Generator.generateMD5OfString(keyUser));
		encryption.encrypt(plain.toFile(), library.resolve("enc_name").toFile());
		// The gzip bytes, not the plain text, are what the decrypted output file must equal, since
		// the encrypted file held the compressed chunk.
		return gzip.toByteArray();
	}

	@Test
	void chunkSizeCheckDownloadsTheChunkFromTheLibraryAndDecryptsIt() throws Exception {
		byte[] gzip = seedLibraryChunk("token-1", "USER0001");

		Child run = Child.run("Utility.com.parablu.ChunkSizeCheck");

		// The expected URL joins the user's personal site, the library folder ending in
		// cloudStoragePath 7, and the file enc_name.
		assertTrue(run.output.contains("...url...https://tenant-my.example/personal/sample_user_example_com/_api/web/"
				+ "GetFolderByServerRelativeUrl('/personal/sample_user_example_com/PB/qe4csybanrz8/7')/Files('enc_name')/$value"),
				run.output);
		assertTrue(run.output.contains("... after compression ..."), run.output);
		assertArrayEquals(gzip, Files.readAllBytes(Paths.get("/home/user/Desktop/decryptdecrypted/abc")));
	}

	@Test
	void chunkSizeCheckReportsAChunkItCannotDownloadOrDecrypt() throws Exception {
		seedLibraryChunk("token-1", "ANOTHER_USER");
		Child wrongKey = Child.run("Utility.com.parablu.ChunkSizeCheck");
		assertTrue(wrongKey.output.contains("...chunk could not be decrypted...enc_name"), wrongKey.output);
		// A chunk that fails to decrypt is reported and the run still exits with 0.
		assertEquals(0, wrongKey.exitCode);

		// without a token the library answers 401, and its answer is not taken for the chunk
		seedLibraryChunk("", "USER0001");
		Child noToken = Child.run("Utility.com.parablu.ChunkSizeCheck");
		assertTrue(noToken.output.contains("...download failed...401"), noToken.output);
		assertFalse(noToken.output.contains("Before trying with userName"), noToken.output);
	}
}
