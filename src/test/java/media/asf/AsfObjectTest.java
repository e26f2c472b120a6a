package media.asf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsfObjectTest {

	private static final byte[] HEADER_GUID = { 0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11,
			(byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };
	private static final byte[] DATA_GUID = { 0x36, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11,
			(byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };

	private static void le(ByteArrayOutputStream out, long value, int width) {
		for (int i = 0; i < width; i++) {
			out.write((int) (value >> (8 * i)));
		}
	}

	private static DataInputStream stream(ByteArrayOutputStream out) {
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void headerAndDataObjectsAreRead() throws Exception {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(HEADER_GUID);
		le(header, 30, 8);
		le(header, 5, 4);
		header.write(1);
		header.write(2);
		HeaderObject h = new HeaderObject(stream(header));
		assertEquals(0, h.objectType);
		assertEquals(30, h.objectSize);
		assertEquals(5, h.fileSize);
		assertEquals(30, h.remainingSize);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DATA_GUID);
		le(data, 50 + 1000, 8);
		data.write(new byte[16]);
		le(data, 7, 8);
		le(data, 0x0101, 2);
		data.write(new byte[1000]);
		DataObject d = new DataObject(stream(data));
		assertEquals(1, d.objectType);
		assertEquals(1050, d.objectSize);
		assertEquals(7, d.totalPackets);
		assertEquals(0x0101, d.packetCount);
		assertEquals(-1, d.header.getObjectType());
		assertEquals(50, d.remainingSize);
	}

	@Test
	public void dataObjectMustFollowHeader() throws Exception {
		ByteArrayOutputStream wrong = new ByteArrayOutputStream();
		wrong.write(HEADER_GUID);
		le(wrong, 50, 8);
		wrong.write(new byte[26]);
		try {
			new DataObject(stream(wrong));
			fail();
		} catch (RuntimeException expected) {
		}
		ByteArrayOutputStream unknown = new ByteArrayOutputStream();
		unknown.write(new byte[24]);
		assertEquals(-1, new ASFObject(stream(unknown)).objectType);
	}
}
