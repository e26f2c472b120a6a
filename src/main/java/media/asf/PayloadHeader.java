/*
 * Reads the packet header that follows the error correction data: the length type and property
 * flag bytes, packet length, sequence, padding length, send time and duration. For
 * multiple-payload packets it also reads the payload count and the width of each payload's length.
 * The property flags set the widths that SinglePayload and MultiplePayload use for their fields,
 * and readVariableLength turns each 2-bit width type into a read.
 */
package media.asf;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

public class PayloadHeader extends ErrorCorrectionData {
	protected final class LengthTypeFlags {
		protected boolean isMultiplePayload = false;
		protected byte sequenceType = 0;
		protected byte paddingLengthType = 0;
		protected byte packetLengthType = 0;
		protected boolean reservedBitsSet = false;

		private LengthTypeFlags(final DataInputStream input) throws IOException {
			/* decode the individual flag fields */
			rawLengthFlags = BinaryStreams.readByteOrThrow(input);
			
			// Bit 0 marks multiple payloads; bits 1-2, 3-4 and 5-6 give the sequence, padding and
			// packet length types; bit 7 is kept as reserved.
			isMultiplePayload = (rawLengthFlags & 0x01) != 0;
			sequenceType = (byte) ((rawLengthFlags & 0x06) >> 1);
			paddingLengthType = (byte) ((rawLengthFlags & 0x18) >> 3);	
			packetLengthType = (byte) ((rawLengthFlags & 0x60) >> 5);
			reservedBitsSet = (rawLengthFlags & ~0x7f) != 0;
		}
	}
	
	protected final class PropertyFlags {
		protected byte replicatedLengthType = 0;
		protected byte offsetLengthType = 0;
		protected byte mediaObjectNumberType = 0;
		protected byte streamIdType = 0;
		
		private PropertyFlags(final DataInputStream input) throws IOException {
			/* decode the individual flag fields */
			rawPropertyFlags = BinaryStreams.readByteOrThrow(input);
			
			// Two bits each, from the low end, give the replicated data length, offset, object
			// number and stream ID types; for example, 0x15 gives type 1 for the first three.
			replicatedLengthType = (byte) ((rawPropertyFlags & 0x03) >> 0);
			offsetLengthType = (byte) ((rawPropertyFlags & 0x0c) >> 2);
			mediaObjectNumberType = (byte) ((rawPropertyFlags & 0x30) >> 4);
			streamIdType = (byte) ((rawPropertyFlags & ~0x3f) >> 6);
		}
	}
	
	protected short rawLengthFlags;
	protected short rawPropertyFlags;
	
	protected LengthTypeFlags lengthTypeFlags = null;
	protected PropertyFlags propertyFlags = null;
	
	protected long payloadLength = 0;
	protected long originalPayloadLength = 0;
	protected long sequence = 0;
	protected long paddingLength = 0;
	protected long sendTime = 0;
	protected int sendDuration = 0;
	protected byte payloadsCount = 1;
	protected byte payloadType = 0;
	protected short multiplePayloadFlags;
	
	protected PayloadHeader(final DataInputStream input) throws IOException {
		super(input);
			
		/* go with various flags */
		lengthTypeFlags = new LengthTypeFlags(input);
		propertyFlags =  new PropertyFlags(input);
		
		/* based on length type - decode packet length, sequence number, 
		 * and padding length
		 */
		if (lengthTypeFlags.isMultiplePayload) {
			payloadLength = readVariableLength(input,
					lengthTypeFlags.packetLengthType);		
		} else {
			payloadLength = readVariableLength(input,
					lengthTypeFlags.packetLengthType);
			/* fall back to the maximum packet size */
			if (payloadLength <= 0) {
				Logger.error("WARNING:: Incorrect Packet length in single payload case "+payloadLength);
				// A zero or negative length, which length type 0 yields, falls back to 16 KB so
				// the single payload can still be consumed across chunks.
				payloadLength = 16 * 1024;
			}
		}
		// Keeps the packet length before padding is taken off.
		originalPayloadLength = payloadLength;
		
		sequence = readVariableLength(input, lengthTypeFlags.sequenceType);
		paddingLength = readVariableLength(input, lengthTypeFlags.paddingLengthType);
		
		/* reduce the padding length for single payload case */
		if (!lengthTypeFlags.isMultiplePayload) {
			// For a single payload the padding is not media data, so the remaining length excludes
			// it.
			payloadLength -= paddingLength;
		}
		/* send time and send duration */
		sendTime = BinaryStreams.readIntOrThrow(input);
		sendDuration = BinaryStreams.readCharOrThrow(input);
		
		/* for multiple payload case the number of payloads and the payload
		 * length type are read from the payload flags
		 */
		if (lengthTypeFlags.isMultiplePayload) {
				multiplePayloadFlags = BinaryStreams.readByteOrThrow(input);
				
				// The low 6 bits are the payload count and the top 2 bits the width type of each
				// payload's length; for example, 0x83 gives 3 payloads with width type 2.
				payloadsCount = (byte) (multiplePayloadFlags & 0x3f);
				payloadType = (byte) ((multiplePayloadFlags & ~0x3f) >> 6);
				
				if (payloadsCount < 2) {
					Logger.error("WARNING:: Unexpected Number of Payloads for Multiple Payload case "+payloadsCount);
				}
		}
	}
	
	/* reads a value whose size is given by a 2-bit length type:
	 * 0 nothing, 1 byte, 2 word, 3 double word
	 */
	protected static long readVariableLength(final DataInputStream input,
			final int variableType) throws IOException {
		long length = 0;
		
		// Any type outside 1 to 3 reads nothing and returns 0, so absent fields take no bytes.
		switch(variableType) {
			case 1: {
				length = BinaryStreams.readByteOrThrow(input);
				break;
			}
			
			case 2: {
				length = BinaryStreams.readCharOrThrow(input);
				break;
			}
			
			case 3: {
				length = BinaryStreams.readIntOrThrow(input);
				break;
			}
		}
		return length;
	}
}
