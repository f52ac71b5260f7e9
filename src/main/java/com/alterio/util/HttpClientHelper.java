package com.alterio.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One HttpClient shared by the whole process; its pooled connection manager allows use from
 * several threads.
 */
public class HttpClientHelper {
	private static HttpClient httpClient;

	@SuppressWarnings("deprecation")
	public static synchronized HttpClient getHttpClient() {
		// Locking the method keeps two first callers from each creating a client.
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
}
