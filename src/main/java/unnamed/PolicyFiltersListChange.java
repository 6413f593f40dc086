package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PolicyFiltersListChange {

	public static void main(String[] args) throws Exception {

		try {
			String path = "C:\\Users\\sample.user\\Desktop\\JBOSS\\IC202_policy_template\\";

			Files.walk(Paths.get(path)).forEach((filenames) -> {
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
