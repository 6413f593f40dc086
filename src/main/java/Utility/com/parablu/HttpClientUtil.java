package Utility.com.parablu;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	/**
	 * An HTTPS-capable client that trusts what the JVM trusts: the javax.net.ssl.* system
	 * properties (trustStore and its password) or, without them, the JDK's own cacerts.
	 */
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

	/**
	 * Builds Spring's request factory over a new system-configured client on every call, so
	 * callers share trust settings but not connections.
	 */
	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
