/*
 * Supplies a bearer token to Microsoft Graph requests through one shared instance that adds an
 * Authorization header to each request.
 */
package unnamed;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

public class Graph implements IAuthenticationProvider {

	private static volatile Graph singleInst = null;

	private String accessToken;

	private Graph(final String tokenValue) {
		accessToken = tokenValue;
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Only the first call's token is stored; later arguments are ignored, so a new token must go
	 * through setAccessToken.
	 */
	public static synchronized Graph getInstance(final String tokenValue) {

		if (singleInst != null) {
			return singleInst;
		}
		singleInst = new Graph(tokenValue);

		return singleInst;
	}

	@Override
	public void authenticateRequest(IHttpRequest request) {
		request.addHeader("Authorization", "Bearer " + accessToken);
	}
}
