package support;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.HttpsStandIn;

/** The HTTPS stand-in on 127.0.0.1:443, started once for all tests, and the folder it serves. */
public final class Https {

	private static Path served;

	public static synchronized Path served() throws Exception {
		if (served == null) {
			served = Files.createDirectories(Child.ROOT.resolve("target/stubs/served-by-tests"));
			HttpsStandIn.start(443, served);
		}
		return served;
	}
}
