package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateSavedTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void largeMeansNoFileBaseIsWrittenAndReadBack() throws Exception {
		String sd = tmp.getRoot().getAbsolutePath();
		// The config folder under the prefix given to newInstance below.
		File config = new File(sd + "/xuanqu/lwts/config");
		assertTrue(config.mkdirs());
		File state = new File(config, "AppState.txt");

		// No file: the package counts as LARGE, and LARGE is kept by having no file.
		AppStateSaved.newInstance(sd, "/xuanqu/lwts/");
		assertEquals(AppStateSaved.RES_TYPE_LARGE, AppStateSaved.getResType());
		assertFalse(state.exists());
		assertFalse(AppStateSaved.isWithBaseRes());

		// BASE is written to the file and read back after a reset.
		AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
		AppStateSaved.put(AppStateSaved.KEY_BASE_RES_VER, 3);
		AppStateSaved.refresh();
		assertTrue(state.exists());
		// reset reads again from the file, so the values below come from disk.
		AppStateSaved.reset();
		assertTrue(AppStateSaved.isWithBaseRes());
		assertEquals(3, AppStateSaved.getInt(AppStateSaved.KEY_BASE_RES_VER));

		// Comments, lines holding '#', and lines without '=' are skipped; "a=b=c" keeps b.
		FileOutputStream out = new FileOutputStream(state);
		// CRLF lines: a comment, BASE, a value holding '#', a line without '=', "A=b=c" and a
		// blank line.
		out.write(("# note\r\nRES_PACKAGE_TYPE=BASE\r\nX=1#2\r\nnovalue\r\nA=b=c\r\n\r\n").getBytes("UTF-8"));
		out.close();
		AppStateSaved.reset();
		assertTrue(AppStateSaved.isWithBaseRes());
		assertNull(AppStateSaved.getString("X"));
		assertNull(AppStateSaved.getString("novalue"));
		assertEquals("b", AppStateSaved.getString("A"));
		// The version 3 written earlier is not in the new file, so it reads as 0.
		assertEquals(0, AppStateSaved.getInt(AppStateSaved.KEY_BASE_RES_VER));

		// Any LARGE value deletes the file again.
		AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_LARGE);
		AppStateSaved.refresh();
		assertFalse(state.exists());
		assertFalse(AppStateSaved.isWithBaseRes());

		// BASE that cannot be written (its folder is gone) is reported to the caller.
		assertTrue(config.delete());
		AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
		assertThrows(IOException.class, AppStateSaved::refresh);
	}
}
