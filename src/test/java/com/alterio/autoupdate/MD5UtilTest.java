package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileMd5IsLowerCaseHexAndMissingFileThrows() throws Exception {
		File f = tmp.newFile("a.zip");
		FileOutputStream out = new FileOutputStream(f);
		out.write("abc".getBytes("US-ASCII"));
		out.close();
		// Known digest with leading-zero nibbles inside ("0150983c").
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getFileMD5String(f));

		try {
			MD5Util.getFileMD5String(new File(tmp.getRoot(), "none.zip"));
			org.junit.Assert.fail("missing file must throw");
		} catch (IOException expected) {
		}
	}
}
