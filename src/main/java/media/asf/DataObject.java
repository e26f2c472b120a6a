/*
 * Parses the data object that process expects after the header. After the common prefix it reads a
 * GUID, a long total packet count, and a packet count read through readCharOrThrow, and it extends
 * remainingSize to cover these bytes.
 */
package media.asf;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * ASF Data Object. GUID and object size are read by ASFObject,
 * this class reads the fields that follow them.
 */

public final class DataObject extends ASFObject {
	protected Guid header = null;
	protected long totalPackets = 0;
	protected int packetCount = 0;
	
	protected DataObject(final DataInputStream input) throws IOException {
		super(input);
		remainingSize += input.available();
		
		// parseObject builds this class only for type 1, so the else branch is not reached from
		// there.
		if (objectType == 1) {
			header = Guid.read(input);
			totalPackets = BinaryStreams.readLongOrThrow(input);
			packetCount = BinaryStreams.readCharOrThrow(input);
			remainingSize -= input.available();
		} else {
			header = null;
			packetCount = 0;
			objectSize = 0;
			totalPackets = 0;
			throw new RuntimeException("Critical Error ::: Data object do not follow Header object");
		}
	}
}
