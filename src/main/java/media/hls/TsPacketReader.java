/*
 * Reads one packet's 12-byte fixed header, which includes a timestamp, then walks its extension
 * tags to the tag with id 1 and collects sample entries into a reused SampleTable. Entry 0 always
 * covers the data from the payload start up to the first listed sample, or the whole payload if no
 * sample is listed. The stream must be marked at the packet start, because parse rewinds with
 * in.reset() and then skips headerLength bytes, leaving the caller at the payload.
 */
package media.hls;

import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet header reader.
 * Parses the fixed packet header, its extension tags and the sample
 * entries that follow them.
 * The parsed structures are scratch records reused packet-to-packet, so a caller must finish with them (or copy what it needs) before the next packet is parsed.
 */
public final class TsPacketReader {

	/**
	 * Holds one sample entry.
	 */
	public final class SampleEntry {
		/** Second short of the entry record: the sample length. */
		public short length = 0;
		/** First short of the entry record: where the sample starts in the payload. */
		public short offset = 0;
		/** 32-bit entry timestamp. */
		public int entryTimestamp = 0;
	}

	/**
	 * Holds the list of sample entries parsed from one packet.
	 */
	public final class SampleTable {
		/**
		 * Number of valid entries, including entry 0, which parse always adds.
		 */
		int count;
		long baseTimestamp;
		SampleEntry entries[] = new SampleEntry[10];	

		public SampleTable() {
			for (int i = 0; i < 10; i++) {
				entries[i] = new SampleEntry();
			}
			reset();
		}
		public final void reset() {
			count = 0;
			baseTimestamp = 0;
		}
	}

	/**
	 * Holds the current extension tag header.
	 */
	public final class ChunkHeader {
		public byte tagId;
		public byte tagLength;
		public byte entryCount;
		public byte extFlags;

		public ChunkHeader() {
			reset();
		}

		public final void reset() {
			extFlags = 0;
			entryCount = 0;
			tagLength = 0;
			tagId = 0;
		}
	}

	ChunkHeader extHeader = null;
	SampleTable sampleTable = null;
	public byte flags;
	public byte payloadType;
	public byte flagsByte;
	public byte headerLength;
	public long timestamp;

	public TsPacketReader() {
		extHeader = new ChunkHeader();
		sampleTable = new SampleTable();
		reset();
	}

	public final void reset() {
		extHeader.reset();
		sampleTable.reset();
		flags = 0;
		payloadType = 0;
		flagsByte = 0;
		headerLength = 0;
		timestamp = 0;
	}

	/**
	 * Parses one packet header, returning a sample table of parsed
	 * entries.
	 *
	 * @param in stream positioned at the packet header
	 * @return SampleTable with base timestamp, count and parsed entries
	 * @throws IOException if the packet cannot be parsed
	 */
	public final SampleTable parse(DataInputStream in) throws IOException {
		int tlen = 0;
		int lastLen = in.available();
		headerLength = in.readByte();
		flagsByte = in.readByte();
		payloadType = in.readByte();
		flags = in.readByte();
		timestamp = BinaryStreams.readInt(in);
		timestamp |= BinaryStreams.readInt(in) << 32;

		sampleTable.baseTimestamp = timestamp;
		// Reserves entry 0 before any listed entries, so listed entries start at index 1.
		sampleTable.count++;
		tlen += 12;
		if ((flags & 0x1) != 0) { //ext flag is on lets read 2 bytes
			int len = headerLength - tlen;
			// Skips whole tags until it reaches the tag with id 1. len counts header bytes left
			// after the 12 fixed ones.
			while (len >= 2) {
				extHeader.tagId = in.readByte();
				extHeader.tagLength = in.readByte();
				tlen += 2;
				if (extHeader.tagId == 0x1)  {
					break;
				}				
				tlen += (extHeader.tagLength - 2);
				len -= extHeader.tagLength;
				in.skip(extHeader.tagLength - 2); //Skip the entire TAG until we see our section record
			}
			if (len >= 2 && (extHeader.tagId & 0x1) != 0 && extHeader.tagLength <= len) {
				extHeader.entryCount = in.readByte();
				extHeader.extFlags = in.readByte();
				tlen += 2;
				// Stops once all ten slots are used, so at most nine entries are listed after
				// entry 0 and any further entries are not read.
				for (int i = 0; i < extHeader.entryCount && sampleTable.count < sampleTable.entries.length; i++) {
					SampleEntry tmpEntry = sampleTable.entries[sampleTable.count];
					tmpEntry.offset = in.readShort();
					tmpEntry.length = in.readShort();
					tmpEntry.entryTimestamp = in.readInt();
					tlen += 8;
					// An entry is kept only if its length and offset are positive and it ends
					// within the payload. A rejected entry's slot is overwritten by the next one.
					if (tmpEntry.length > 0 && tmpEntry.offset > 0 && (tmpEntry.length + tmpEntry.offset) <= (in.available() - (headerLength - tlen))) {
						sampleTable.count++;
					}
				}
			}
		}

		/* Tag data has reached its limit lets continue reading rest of the payload */
		in.reset();
		// After rewinding, this leaves the stream at the payload start for the caller.
		in.skip(headerLength);
		if (sampleTable.count > 1) {
			// Example: a first listed entry at offset 200 makes entry 0 cover payload bytes 0 to
			// 199. With no listed entry, entry 0 spans everything after the header, measured from
			// the byte count available before parsing.
			sampleTable.entries[0].length = sampleTable.entries[1].offset;
			sampleTable.entries[0].offset = 0;
			sampleTable.entries[0].entryTimestamp = 0;

		} else {
			sampleTable.entries[0].length = (short)(lastLen - headerLength);
			sampleTable.entries[0].offset = 0;
			sampleTable.entries[0].entryTimestamp = 0;
		}
		return sampleTable;
	}
}
