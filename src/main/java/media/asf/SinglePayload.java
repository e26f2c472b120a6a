/*
 * Parses the payload header of a packet that carries one payload. It reads the stream number and
 * key-frame bit, then the object number, offset and replicated data sized by the packet's property
 * flags. The payload length is not read here, because Payload derives it from the packet length.
 */
package media.asf;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SinglePayload {
	protected short rawFlags = 0x0000;
	protected short streamId = 0x0000;
	protected boolean keyFrame = false;
	
	protected long objectNumber = -1;
	protected long offset = -1L;
	protected long replicatedLength = -1;
	protected byte replicatedData[] = null;
	protected long replicatedTime = 0;
	protected long replicatedDuration = 0;
	
	protected final void parse(final DataInputStream input,
			final Payload header) throws IOException {
		/* extract the encoded flags */
		
		rawFlags = BinaryStreams.readByteOrThrow(input);
		
		/* first detach the streamID */
		streamId = (short) (rawFlags & 0x7f);
		
		/* check if it is a key frame */
		keyFrame = (rawFlags & ~0x7f) != 0;
		
		/* extract media object number */
		 
		objectNumber = PayloadHeader.readVariableLength(input,
				header.propertyFlags.mediaObjectNumberType);
		
		// Widths come from the packet's property flags; a type of 0 reads nothing and leaves the
		// field 0.
		offset = PayloadHeader.readVariableLength(input,
				header.propertyFlags.offsetLengthType);
		
		/* length of replicated data */
		replicatedLength = PayloadHeader.readVariableLength(input,
				header.propertyFlags.replicatedLengthType);
		
		// Reading more than is buffered would fail, so the IOException makes process wait for the
		// next chunk.
		if (replicatedLength > input.available()) {
			/* something seems to be heavily wrong */
			throw new IOException();
		}
		/* keep the replicated data also for further use */
		replicatedData = new byte[(int) replicatedLength];
		input.read(replicatedData, 0, (int) replicatedLength);
		
		if (replicatedLength >= 8) {
			/* the first 8 bytes of replicated data hold two 32-bit values */
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(replicatedData));
			// These go into the opposite fields from MultiplePayload, so Payload's getters swap
			// them back and both kinds report the first value as the presentation time.
			replicatedDuration = BinaryStreams.readIntOrThrow(reader);
			replicatedTime = BinaryStreams.readIntOrThrow(reader);
		} else {
			/* what to do if replicated data size is 0 */
			Logger.error("WARNING:: Unexpected Replicated Data Length in Single Payload "+replicatedLength);
			Logger.info("**************** Single Payload Information *******************");
			Logger.info("Stream ID = "+streamId);
			Logger.info("isKeyFrame ???? "+keyFrame);
			Logger.info("Media Object number = "+objectNumber);
			Logger.info("Offset into Media Object OR Presentation time = "+offset);
			Logger.info("Replicated Data length = "+replicatedLength);
			Logger.info("********************************************************");
		}
	}
}
