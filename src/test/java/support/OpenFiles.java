package support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Whether this JVM still holds a file open, read from /proc/self/fd. */
public final class OpenFiles {

	public static boolean isOpen(Path file) throws IOException {
		Path target = file.toAbsolutePath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(target);
				} catch (IOException closedMeanwhile) {
					return false;
				}
			});
		}
	}
}
