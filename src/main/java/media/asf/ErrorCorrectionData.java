/*
 * Reads the error correction flags byte that opens each packet and, when its top bit is set, the
 * correction bytes it announces. correctionLength starts as the bytes available, so a subclass can
 * subtract what is left to learn the header size.
 */
package media.asf;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Error correction flags and error correction data
 */

public class ErrorCorrectionData {
	protected final class ErrorCorrectionFlags {
		protected byte dataLength = 0x00;
		protected boolean opaqueDataPresent = false;
		protected byte errorCorrectionType = 0x00;
		protected boolean errorCorrectionPresent = false;
		
		/* raw flags as read from the stream */
		protected short rawFlags = 0x0000;
		
		private ErrorCorrectionFlags(final DataInputStream input)
			throws IOException {
			rawFlags = BinaryStreams.readByteOrThrow(input);
			
			// Low 4 bits give the data length, bit 4 the opaque flag, bits 5 and 6 the type, and
			// bit 7 or above marks correction present. For example, 0x82 means present with 2 data
			// bytes.
			dataLength = (byte) (rawFlags & 0x0f);
			opaqueDataPresent = (rawFlags & 0x10) != 0;
			errorCorrectionType = (byte) ((rawFlags & 0x60) >> 5);
			errorCorrectionPresent = (rawFlags & ~0x7f) != 0x00;
		}	
	}
	
	protected ErrorCorrectionFlags flags = null;
	byte correctionData[] = null;
	int correctionLength = 0;
	
	protected ErrorCorrectionData(final DataInputStream input)
		throws IOException {
		correctionLength = input.available();
		flags = new ErrorCorrectionFlags(input);
		
		/* extract correction data only if error correction is present */
		if (flags.errorCorrectionPresent) {
			if (flags.dataLength > input.available()) {
				throw new IOException();
			}
			correctionData = new byte[flags.dataLength];
			input.read(correctionData, 0, flags.dataLength);
		}
	}
}
