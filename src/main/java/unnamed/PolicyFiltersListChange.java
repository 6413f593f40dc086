/*
 * Walks the whole directory tree under a fixed folder and prints the path of every regular file in
 * it.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class PolicyFiltersListChange {

	public static void main(String[] args) throws Exception {

		String path = "C:\\Users\\sample.user\\Desktop\\JBOSS\\IC202_policy_template\\";
		// The walk stream holds open directory handles, so it is closed by try-with-resources.
		try (Stream<Path> walk = Files.walk(Paths.get(path))) {

			walk.forEach((filenames) -> {
				File currentFile = new File(filenames.toString());
				if (currentFile.isFile()) {
					System.out.println(currentFile.getPath());
				}
			});
		} catch (Exception e) {
			throw e;
		}

	}

}
