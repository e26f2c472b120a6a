/*
 * Parses the header object that must open the stream. After the common prefix it reads the file
 * size with readIntOrThrow and the minimum and maximum packet sizes with readByteOrThrow, adding
 * the bytes read to remainingSize.
 */
package media.asf;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Header Object. Only basic information is extracted here:
 * the file size and the minimum and maximum packet size.
 */


public final class HeaderObject extends ASFObject {
	protected long fileSize = 0x00000000000000000;
	protected short minPacketSize = 0x0000;
	protected short maxPacketSize = 0x0000;
	
	protected HeaderObject(final DataInputStream input) throws IOException {
		super(input);
		// Adding the bytes still available now and subtracting what is left at the end extends the
		// count from ASFObject to these fields.
		remainingSize += input.available();
		
		if (objectType == 0) {
			fileSize = BinaryStreams.readIntOrThrow(input);
			minPacketSize = BinaryStreams.readByteOrThrow(input);
			maxPacketSize = BinaryStreams.readByteOrThrow(input);	
			
			remainingSize -= input.available();
		} else {
			maxPacketSize = 0;
			minPacketSize = 0;
			fileSize = 0;
			objectSize = 0;
			throw new RuntimeException("Critical Error ::: ASF data does not start with header object");
		}
	}
}
