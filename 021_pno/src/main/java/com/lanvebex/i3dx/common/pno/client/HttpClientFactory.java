/*
 * Supplies a new default Apache HTTP client on each call, for the caller to close.
 */
package com.lanvebex.i3dx.common.pno.client;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

	public CloseableHttpClient createCloseableHttpClient() {
		return HttpClients.createDefault();
	}
}
