package support;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a utility's main in a child JVM the way README does: the hosts file and truststore of
 * stubs/, and the classpath the build writes to target/classpath.txt.
 */
public final class Child {

	public static final Path ROOT = Paths.get("").toAbsolutePath();

	public final int exitCode;
	public final String output;

	private Child(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static Child run(String mainClass, String... args) throws Exception {
		return run(ROOT, mainClass, args);
	}

	/** Runs the main to its end, or ends it after 120 seconds; its output goes through a file. */
	public static Child run(Path workDir, String mainClass, String... args) throws Exception {
		File output = File.createTempFile("child", ".out");
		output.deleteOnExit();
		Process process = command(workDir, mainClass, args).redirectOutput(output).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
		return new Child(process.exitValue(), Files.readString(output.toPath(), StandardCharsets.UTF_8));
	}

	private static ProcessBuilder command(Path workDir, String mainClass, String... args) throws IOException {
		String classpath = ROOT.resolve("target/classes") + File.pathSeparator
				+ Files.readString(ROOT.resolve("target/classpath.txt")).trim();
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + ROOT.resolve("stubs/hosts"),
				"-Djavax.net.ssl.trustStore=" + ROOT.resolve("target/stubs/truststore.jks"),
				"-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", classpath, mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
	}

	/** A properties file in dir with the given key=value lines. */
	public static String properties(Path dir, String... lines) throws IOException {
		Path file = Files.createTempFile(dir, "utility", ".properties");
		Files.write(file, Arrays.asList(lines));
		return file.toString();
	}
}
