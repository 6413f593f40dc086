package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Child;
import support.OpenFiles;

class UnnamedUtilitiesTest {

	@TempDir
	Path dir;

	@Test
	void mergeJoinsTheListedFilesInOrderAndPrintsTheirMd5() throws Exception {
		Files.writeString(dir.resolve("part2"), "second|");
		Files.writeString(dir.resolve("part1"), "first|");
		Path merged = dir.resolve("merged");
		String config = Child.properties(dir, "fileNames=[" + dir.resolve("part2") + ", " + dir.resolve("part1") + "]",
				"destFileNameWithPath=" + merged);

		Child.run("unnamed.Merge", config);
		// a second run replaces the merged file
		Child run = Child.run("unnamed.Merge", config);

		byte[] expected = "first|second|".getBytes();
		assertArrayEquals(expected, Files.readAllBytes(merged));
		assertTrue(run.output.contains(".. completed file md5 ... " + DigestUtils.md5Hex(expected)), run.output);
	}

	@Test
	void mergeFailsWhenAListedFileIsMissing() throws Exception {
		Path part = Files.writeString(dir.resolve("part1"), "first|");
		Path merged = dir.resolve("merged");

		assertThrows(IOException.class,
				() -> Merge.merge(new ArrayList<>(Arrays.asList(part.toString(), dir.resolve("part2").toString())), merged.toString()));
		assertFalse(OpenFiles.isOpen(merged));
	}

	@Test
	void policyFiltersListChangePrintsEveryFileUnderTheTemplateFolder() throws Exception {
		Path template = dir.resolve("C:\\Users\\sample.user\\Desktop\\JBOSS\\IC202_policy_template\\");
		Files.createDirectories(template.resolve("sub"));
		Files.writeString(template.resolve("a.xml"), "a");
		Files.writeString(template.resolve("sub/b.xml"), "b");

		Child run = Child.run(dir, "unnamed.PolicyFiltersListChange");

		assertTrue(run.output.contains("IC202_policy_template\\/a.xml"), run.output);
		assertTrue(run.output.contains("IC202_policy_template\\/sub/b.xml"), run.output);
	}
}
