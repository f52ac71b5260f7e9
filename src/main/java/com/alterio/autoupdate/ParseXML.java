package com.alterio.autoupdate;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Reads the version document: Java's properties XML form
 * (&lt;properties&gt;&lt;entry key="resver"&gt;2&lt;/entry&gt;...&lt;/properties&gt;), fetched from a URL.
 */
public class ParseXML {
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private Properties props = new Properties();

	public void parse(String url) throws Exception {
		URLConnection conn = new URL(url).openConnection();
		// Each parse reads the server's current document, not a cached copy.
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		InputStream in = conn.getInputStream();
		try {
			// Parsed into a fresh object and swapped in only on success, so a failed read keeps
			// the previous values.
			Properties p = new Properties();
			p.loadFromXML(in);
			props = p;
		} finally {
			in.close();
		}
	}

	public Properties getProps() {
		return props;
	}
}
