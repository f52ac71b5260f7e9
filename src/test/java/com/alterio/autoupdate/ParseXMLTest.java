package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseXMLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f.toURI().toString();
	}

	@Test
	public void readsVersionDocumentAndRejectsBadOnes() throws Exception {
		String url = write("version.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"resver\">2</entry>"
				+ "<entry key=\"dirbase\">/xuanqu/lwts/</entry>"
				+ "<entry key=\"notice\">Bảo trì\\nxong</entry></properties>");
		ParseXML parser = new ParseXML();
		parser.parse(url);
		Properties p = parser.getProps();
		assertEquals("2", p.getProperty("resver"));
		assertEquals("/xuanqu/lwts/", p.getProperty("dirbase"));
		assertEquals("Bảo trì\\nxong", p.getProperty("notice"));
		assertNull(p.getProperty("apkver"));

		try {
			new ParseXML().parse(write("bad.xml", "resver=2"));
			fail("a document that is not properties XML must fail");
		} catch (Exception expected) {
		}
		try {
			new ParseXML().parse(new File(tmp.getRoot(), "missing.xml").toURI().toString());
			fail("a missing document must fail");
		} catch (IOException expected) {
		}
	}
}
