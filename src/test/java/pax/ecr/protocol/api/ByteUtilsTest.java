/*
 * Checks ByteUtils on one eight-byte array: hex text in upper case and null for null, a big-endian
 * int (00 00 04 00 at offset 2 is 1024), and a signed short (FF FF at 6 is -1, 02 AF at 0 is
 * 0x02AF).
 */
package pax.ecr.protocol.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
	@Test
	public void readsHexBigEndianIntAndSignedShort() {
		byte[] bytes = { 0x02, (byte) 0xAF, 0x00, 0x00, 0x04, 0x00, (byte) 0xFF, (byte) 0xFF };
		assertEquals("02AF00000400FFFF", ByteUtils.toHex(bytes));
		assertNull(ByteUtils.toHex(null));
		assertEquals(1024, ByteUtils.readInt(bytes, 2));
		assertEquals(-1, ByteUtils.readShort(bytes, 6));
		assertEquals(0x02AF, ByteUtils.readShort(bytes, 0));
	}
}
