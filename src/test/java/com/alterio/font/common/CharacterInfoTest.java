package com.alterio.font.common;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class CharacterInfoTest {

	@Test
	public void getBytesPacksFieldsLittleEndianInFixedOrder() {
		CharacterInfo info = new CharacterInfo();
		info.vert = new Vert(10f, 20f, 16f, 24f);
		info.uv = new UV();
		info.uv.xMin = 0.25f;
		info.uv.yMin = 0.5f;
		info.uv.xMax = 0.75f;
		info.uv.yMax = 1f;
		info.index = 'Ạ';
		info.symbol = 'Ạ';
		info.size = 18;
		info.width = 16f;
		info.height = 24f;

		byte[] b = info.getBytes();
		assertEquals(Convert.BUFFER_SIZE, b.length);
		assertEquals(52, b.length);
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(10f, bb.getFloat(0), 0f);
		assertEquals(20f, bb.getFloat(4), 0f);
		assertEquals(26f, bb.getFloat(8), 0f);
		assertEquals(44f, bb.getFloat(12), 0f);
		assertEquals(0.25f, bb.getFloat(16), 0f);
		assertEquals(0.5f, bb.getFloat(20), 0f);
		assertEquals(0.75f, bb.getFloat(24), 0f);
		assertEquals(1f, bb.getFloat(28), 0f);
		assertEquals(0x1EA0, bb.getInt(32));
		assertEquals(18, bb.getInt(36));
		assertEquals(16f, bb.getFloat(40), 0f);
		assertEquals(24f, bb.getFloat(44), 0f);
		assertEquals((char) 0x1EA0, bb.getChar(48));
		assertEquals(0, bb.getShort(50));
	}
}
