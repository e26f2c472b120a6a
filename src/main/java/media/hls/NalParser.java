/*
 * Groups static helpers for building and checking stream data: big-endian reads and writes, a
 * section header and a fixed six-byte box header written through writeBigEndian, ADTS header
 * construction, a table-driven CRC-32, and NAL-type checks on MediaFrame flags. The header writers
 * return the number of bytes written so callers can advance an offset. The CRC lookup table is
 * filled once when the class loads.
 */
package media.hls;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class NalParser {

	// Sped up computation of CRC
	private static int[] crcTable;
	private boolean initialized = false;
	private boolean finished = false;
	
	public static interface NalSink {
		  public int addFrame(MediaFrame mediaSample);
		  public boolean writeNal(byte[] packet, int length, long pts, int frameType, byte firstByte, boolean discontinuity) throws IOException;
	  
	}

	
	/**
	 * Reads width bytes, most significant first, e.g. 0x01 then 0x02 with width 2 gives 258; width
	 * must be at most 8 for the result to fit a long.
	 */
	protected static long readBigEndian(InputStream is, int width)
			throws IOException {
		long tmp = 0;
		for (int i = 0; i < width; i++) {
			tmp = (tmp << 8) | is.read();
		}
		return (tmp);
	}

	/**
	 * Writes the low width bytes of value, most significant first, starting at offset, e.g. 0x1234
	 * with width 2 gives 0x12 then 0x34, and returns width.
	 */
	protected static int writeBigEndian(byte[] buffer, int offset,
			long value, int width) throws IOException {
		int len = width;
		while (width > 0) {
			buffer[offset + len - width] = (byte) ((value >> (width - 1) * 8) & 0xff);
			width--;
		}
		return len;
	}

	/**
	 * Always writes eight bytes from index 0 and returns 8. The two bytes after tableId hold
	 * 0xB000 with sectionLength - 3 in the low bits, so 20 gives 0xB011. versionNumber fills bits
	 * 1 to 5 of the sixth byte with bit 0 set, so version 1 gives 0xC3.
	 */
	protected static int writeFrameHeader(byte[] buffer, long tableId,
			long sectionLength, long tableIdExtension, long versionNumber,
			long sectionNumber, long lastSectionNumber) throws IOException {

		int offset = 0;
		buffer[offset++] = (byte) tableId;
		offset += writeBigEndian(buffer, offset, (0xb000 | (sectionLength - 3)), 2);
		offset += writeBigEndian(buffer, offset, tableIdExtension, 2);
		buffer[offset++] = (byte) (0xC0 | ((versionNumber & 0x1F) << 1) | (0x01));
		buffer[offset++] = (byte) sectionNumber;
		buffer[offset++] = (byte) lastSectionNumber;
		return offset + 0;
	}

	/**
	 * Only boxType 0xd1 writes anything: the bytes 5, 4, 'd', 'r', 'a', 'c'. Any other type writes
	 * nothing and returns 0.
	 */
	protected static int writeBoxHeader(byte[] buffer, int offset,
			int boxType) throws IOException {
		int old = offset;
		switch (boxType) {
		case 0xd1:
			offset += writeBigEndian(buffer, offset, (long) 5, 1);
			offset += writeBigEndian(buffer, offset, (long) 4, 1);
			offset += writeBigEndian(buffer, offset, (long) 'd', 1);
			offset += writeBigEndian(buffer, offset, (long) 'r', 1);
			offset += writeBigEndian(buffer, offset, (long) 'a', 1);
			offset += writeBigEndian(buffer, offset, (long) 'c', 1);
			break;

		default:
			break;
		}

		return offset - old;
	}
	
	// Builds or updates a 7-byte ADTS header; a passed-in header only gets its length fields updated
	public static byte[] buildAdtsHeader(byte[] buffer, int sampleRate, int payloadLength) {
		// packetLen includes the seven header bytes and must fit the 13 bits spread over bytes 3
		// to 5, so it can be at most 8191.
		int packetLen = payloadLength + 7;
		boolean created = buffer == null;
		if (created) {
			buffer = new byte[7];
		}
		if (created) {
			buffer[0] = (byte) 0xFF;
			buffer[1] = (byte) 0xF1;
			// A sample rate not listed here leaves byte 2 at zero.
			switch (sampleRate) {
			case 48000:
				buffer[2] = (byte) 0x4C; 
				break;
			case 44100:
				buffer[2] = (byte) 0x50; 
				break;
			case 32000:
				buffer[2] = (byte) 0x54; 
				break;
			case 22050:
				buffer[2] = (byte) 0x5C; 
				break;
			case 16000:
				buffer[2] = (byte) 0x60; 
				break;
			}
			buffer[6] = (byte) 0xFC;
		}
		// For payloadLength 300, packetLen 307 gives 0x80, 0x26 and 0x7F in bytes 3, 4 and 5.
		buffer[3] = (byte) (0x80 | (packetLen >> 11));
		buffer[4] = (byte) ((packetLen >> 3) & 0xFF);
		buffer[5] = (byte) (((packetLen & 0x7) << 5) | 0x1F);
		return buffer;
	}


	protected final boolean isInitialized() {
		return initialized;
	}


	protected final boolean isFinished() {
		return finished;
	}


	/**
	 * The low five bits of a NAL header byte are its type; only 5, 7 and 8 count as key types.
	 */
	public static boolean isKeyNalType(byte head) {
		byte type = (byte) (head & 0x1F);
		boolean b = (type == 5 || type == 7 || type == 8);
		return b;
	}
	
	// Pre-computed CRC-32 (polynomial 0x04C11DB7) table
	static {
		crcTable = new int[] {
			0, 79764919, 159529838, 222504665, 319059676, 398814059, 445009330, 507990021,
			638119352, 583659535, 797628118, 726387553, 890018660, 835552979, 1015980042, 944750013,
			1276238704, 1221641927, 1167319070, 1095957929, 1595256236, 1540665371, 1452775106, 1381403509,
			1780037320, 1859660671, 1671105958, 1733955601, 2031960084, 2111593891, 1889500026, 1952343757,
			-1742489888, -1662866601, -1851683442, -1788833735, -1960329156, -1880695413, -2103051438, -2040207643,
			-1104454824, -1159051537, -1213636554, -1284997759, -1389417084, -1444007885, -1532160278, -1603531939,
			-734892656, -789352409, -575645954, -646886583, -952755380, -1007220997, -827056094, -898286187,
			-231047128, -151282273, -71779514, -8804623, -515967244, -436212925, -390279782, -327299027,
			881225847, 809987520, 1023691545, 969234094, 662832811, 591600412, 771767749, 717299826,
			311336399, 374308984, 453813921, 533576470, 25881363, 88864420, 134795389, 214552010,
			2023205639, 2086057648, 1897238633, 1976864222, 1804852699, 1867694188, 1645340341, 1724971778,
			1587496639, 1516133128, 1461550545, 1406951526, 1302016099, 1230646740, 1142491917, 1087903418,
			-1398421865, -1469785312, -1524105735, -1578704818, -1079922613, -1151291908, -1239184603, -1293773166,
			-1968362705, -1905510760, -2094067647, -2014441994, -1716953613, -1654112188, -1876203875, -1796572374,
			-525066777, -462094256, -382327159, -302564546, -206542021, -143559028, -97365931, -17609246,
			-960696225, -1031934488, -817968335, -872425850, -709327229, -780559564, -600130067, -654598054,
			1762451694, 1842216281, 1619975040, 1682949687, 2047383090, 2127137669, 1938468188, 2001449195,
			1325665622, 1271206113, 1183200824, 1111960463, 1543535498, 1489069629, 1434599652, 1363369299,
			622672798, 568075817, 748617968, 677256519, 907627842, 853037301, 1067152940, 995781531,
			51762726, 131386257, 177728840, 240578815, 269590778, 349224269, 429104020, 491947555,
			-248556018, -168932423, -122852000, -60002089, -500490030, -420856475, -341238852, -278395381,
			-685261898, -739858943, -559578920, -630940305, -1004286614, -1058877219, -845023740, -916395085,
			-1119974018, -1174433591, -1262701040, -1333941337, -1371866206, -1426332139, -1481064244, -1552294533,
			-1690935098, -1611170447, -1833673816, -1770699233, -2009983462, -1930228819, -2119160460, -2056179517,
			1569362073, 1498123566, 1409854455, 1355396672, 1317987909, 1246755826, 1192025387, 1137557660,
			2072149281, 2135122070, 1912620623, 1992383480, 1753615357, 1816598090, 1627664531, 1707420964,
			295390185, 358241886, 404320391, 483945776, 43990325, 106832002, 186451547, 266083308,
			932423249, 861060070, 1041341759, 986742920, 613929101, 542559546, 756411363, 701822548,
			-978770311, -1050133554, -869589737, -924188512, -693284699, -764654318, -550540341, -605129092,
			-475935807, -413084042, -366743377, -287118056, -257573603, -194731862, -114850189, -35218492,
			-1984365303, -1921392450, -2143631769, -2063868976, -1698919467, -1635936670, -1824608069, -1744851700,
			-1347415887, -1418654458, -1506661409, -1561119128, -1129027987, -1200260134, -1254728445, -1309196108
		};
	}
	
	protected static int computeCrc32(byte[] buffer, int len) {
		int crc = 0xFFFFFFFF;
		for (int j = 0; j < len; j++) {
			// The register is shifted left by one byte for each input byte, and the table is
			// indexed by its top byte XORed with the data byte. The & 0xFF discards the sign
			// extension from both the arithmetic shift and the signed byte. The register starts at
			// all ones and gets no final inversion, so len 0 returns -1.
			crc = (crc << 8) ^ crcTable[((crc >> 24) ^ buffer[j]) & 0xFF];
		}
		return crc;
	}

	/**
	 * Returns true at the first frame flagged keyFrame whose NAL type passes isSupportedNal, so
	 * frames of type 7 or 8 never count; an empty vector returns false.
	 */
	public static boolean containsKeyFrame(Vector<MediaFrame> frames) {

		// Loop through all the frames
		for (int i = 0; i < frames.size(); i++) {

			// Get the frame
			MediaFrame frame = frames.elementAt(i);

			// Check if it's a key frame
			if (frame.keyFrame && isSupportedNal(frame)) {
				return true;
			}

		}

		return false;
	}
	
	public static boolean isSupportedNal(MediaFrame mediaSample) {
		byte head = mediaSample.frameFlags;
		byte type = (byte) (head & 0x1F);
		// Types 7, 8 and 9 are refused without a log line, and 6 and 10 to 13 with one; every
		// other type, including 0 and 14 upward, is accepted.
		switch (type) {
		case 7:
		case 8:
		case 9:
			return false;
			
		case 6:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
			Logger.error("Untested NAL type received. Nal type = " + type);
			return false;
		}
		

		return true;
	}

}
