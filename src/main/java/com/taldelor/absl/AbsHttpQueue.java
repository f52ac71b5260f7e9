/*
 * Declares an HTTP request queue that holds a domain string and a key byte array. It submits
 * HttpRequest objects through postInqueue and post overloads, each returning a
 * TaldelorRequestFuture.
 */
package com.taldelor.absl;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.http.HttpRequest;

public interface AbsHttpQueue {
	public void setDomain(String domain);
	public String getDomain();
	public void setKeys(byte[] keys);
	public byte[] getKeys();
	
	/**
	 * Shorter overloads omit the URL, the retrycount and timeerr pair, or both; their defaults
	 * come from the implementation.
	 */
	public TaldelorRequestFuture postInqueue(HttpRequest request, String url, int retrycount, int timeerr);
	public TaldelorRequestFuture postInqueue(HttpRequest request, String url);
	public TaldelorRequestFuture postInqueue(HttpRequest request, int retrycount, int timeerr);
	public TaldelorRequestFuture postInqueue(HttpRequest request);


	public TaldelorRequestFuture post(HttpRequest request, String url, int retrycount, int timeerr);
	public TaldelorRequestFuture post(HttpRequest request, String url);
	public TaldelorRequestFuture post(HttpRequest request);
}
