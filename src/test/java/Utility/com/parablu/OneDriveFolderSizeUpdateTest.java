/*
 * Builds a tree of users and drives under the served folder, runs the folder size utility against
 * it over HTTPS and checks the size lines it prints. Only a user's PB drive is measured: zz-pb's
 * Documents drive and zz-none, which has no PB drive, each hold a 9000-byte file that must not be
 * counted.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Child;
import support.Https;

class OneDriveFolderSizeUpdateTest {

	@TempDir
	Path dir;

	@Test
	void reportsTheFolderSizeInEachUsersPBDriveAndMarksItOverTheLimit() throws Exception {
		Path users = Https.served().resolve("graph/users");
		// Clears users left by an earlier run, so the user count is exactly 100 empty users plus
		// zz-pb and zz-none, 102.
		FileUtils.deleteDirectory(users.toFile());
		for (int i = 0; i < 100; i++) {
			Files.createDirectories(users.resolve(String.format("user%03d/drives", i)));
		}
		Path pb = Files.createDirectories(users.resolve("zz-pb/drives/PB/Reports/2026"));
		Files.write(pb.resolve("q1.xlsx"), new byte[1000]);
		Files.write(pb.getParent().resolve("summary.docx"), new byte[2000]);
		Files.write(Files.createDirectories(users.resolve("zz-pb/drives/Documents/Reports")).resolve("big.bin"), new byte[9000]);
		Files.write(Files.createDirectories(users.resolve("zz-none/drives/Documents/Reports")).resolve("big.bin"), new byte[9000]);

		Child run = Child.run("Utility.com.parablu.OneDriveFolderSizeUpdate",
				Child.properties(dir, "accessToken=token-1", "folderPath=Reports", "maxSize=4000"));

		// The nested file counts too: 1000 + 2000 = 3000 bytes, and 3000 / 1024 = 2.93 KB, below
		// maxSize 4000.
		assertEquals(Arrays.asList("zz-pb....drive....zz-pb~PB....folder....Reports....size....2.93 KB"), sizeLines(run));
		assertTrue(run.output.contains("....users checked....102"), run.output);

		Child over = Child.run("Utility.com.parablu.OneDriveFolderSizeUpdate",
				Child.properties(dir, "accessToken=token-1", "folderPath=Reports", "maxSize=2999"));

		// With maxSize 2999 the same 3000 bytes are over the limit, and the limit itself prints as
		// 2999 / 1024 = 2.93 KB.
		assertEquals(Arrays.asList("zz-pb....drive....zz-pb~PB....folder....Reports....size....2.93 KB ....over the limit of 2.93 KB"),
				sizeLines(over));
	}

	private static List<String> sizeLines(Child run) {
		return Arrays.stream(run.output.split("\n")).filter(line -> line.contains("....size....")).collect(Collectors.toList());
	}
}
