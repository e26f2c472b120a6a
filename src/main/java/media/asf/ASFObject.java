/*
 * Reads the common object prefix (a GUID, then a 64-bit size), derives the object type from the
 * GUID, and records the bytes consumed in remainingSize.
 */
package media.asf;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Basic Object type parser which will detect GUID
 * and size of the object...
 */

public class ASFObject {
	protected Guid guid = null;
	protected long objectSize = 0x00;
	protected int objectType = -1;
	
	protected int remainingSize = 0;
	
	protected ASFObject(final DataInputStream input) throws IOException {
		remainingSize = input.available();
		guid = Guid.read(input);
		objectSize = BinaryStreams.readLongOrThrow(input);
		
		objectType = guid.getObjectType();
		
		remainingSize -= input.available();
	}
}
