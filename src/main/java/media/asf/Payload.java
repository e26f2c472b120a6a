/*
 * Represents one packet while it is parsed: the packet header from PayloadHeader plus the current
 * payload header from SinglePayload or MultiplePayload. Its getters hide which kind is in use.
 * process uses consume, consumePadding and decrementRemaining as counters to find where payload
 * data, the next payload and the padding end, and isValidObjectNumbers decides whether the packet
 * continues the previous object numbers.
 */
package media.asf;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

/* 
 * A payload for a particular stream. A packet may contain more than one
 * payload, or a payload may hold a fragment of a media object...
 */

public final class Payload extends PayloadHeader {
	private SinglePayload singlePayload = null;
	private MultiplePayload multiplePayload = null;
	
	private long maxObjectNumber = 0;
	
	protected Payload(final DataInputStream input) throws IOException {
		super(input);
		int objectNumberSize = 0;
		
		switch (propertyFlags.mediaObjectNumberType) {
			case 1: {
				objectNumberSize = 8;	
				break;
			}
			case 2: {
				objectNumberSize = 16;
				break;
			}
			
			case 3: {
				objectNumberSize = 32;
				break;
			}
			
			default:  {
				/* no bits for the object number */
				objectNumberSize = 0;
				break;
			}
		}
		
		/* object numbers wrap around at 2^bits */
		long objectNumToCount = 1;
		
		for (int objectNumberCount = 0;
				objectNumberCount < objectNumberSize;
				objectNumberCount++) {
			objectNumToCount = objectNumToCount * 2;
		}
		
		// maxObjectNumber is 2 to the power of the width: type 1 gives 256, type 2 gives 65536,
		// type 3 gives 4294967296, and type 0 gives 0.
		maxObjectNumber = objectNumberSize == 0 ? 0 : objectNumToCount;
		
		/* correction length should also account to member items only. Not to 
		 * the actual data payload
		 */
		parseBody(input);
		// correctionLength now counts every byte from the packet start through the first payload
		// header.
		correctionLength -= input.available();
		
		/* reduce body length from the payload */
		if (!lengthTypeFlags.isMultiplePayload) {
			// For a single payload this leaves only the media bytes. For example, a 1000-byte
			// packet with 20 padding bytes and a 30-byte header expects 950.
			payloadLength -= correctionLength;
		}
	}
	
	
	/**
	 * Reads the next payload header from the start of input into a reused SinglePayload or
	 * MultiplePayload, chosen by the packet's flag.
	 */
	public final void parseBody(final DataInputStream input)
		throws IOException {
		if (!lengthTypeFlags.isMultiplePayload) {
			if (singlePayload == null) {
				singlePayload = new SinglePayload();
			}
			singlePayload.parse(input, this);
		} else {
			if (multiplePayload == null) {
				multiplePayload = new MultiplePayload();
			}
			multiplePayload.parse(input, this);
		}
	}
	
	public final long getMediaObjectNumber() {
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.objectNumber: singlePayload.objectNumber;
	}
	
	public final int getStreamId() {
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.streamId : singlePayload.streamId;	
	}
	
	/**
	 * In both kinds this is the first 32-bit value of the replicated data, because the two classes
	 * store it in different fields; getReplicatedTime returns the second.
	 */
	public final long getPresentationTime() {
		return lengthTypeFlags.isMultiplePayload ? multiplePayload.replicatedTime :
			singlePayload.replicatedDuration;
	}
	
	public final long getOffsetIntoObject() {
		return lengthTypeFlags.isMultiplePayload ? multiplePayload.offset
				: singlePayload.offset;
	}
	
	/**
	 * Accepts the payload when its length lies from 0 to 16 KB, with the packet length also 0 for
	 * multiple payloads. Its object number for stream 2 or 1 must also equal the last one, follow
	 * it modulo maxObjectNumber, or the last one must be -1; any other stream ID fails. For
	 * example, with 8-bit numbers a last value of 255 accepts 0.
	 */
	public final boolean isValidObjectNumbers(long videoMediaObjectNum,
			long audioMediaObjectNum) {
		final int stream = lengthTypeFlags.isMultiplePayload ?
				multiplePayload.streamId : singlePayload.streamId;
		final long objectNum = lengthTypeFlags.isMultiplePayload ?
				multiplePayload.objectNumber : singlePayload.objectNumber;
		
		boolean isCondition = lengthTypeFlags.isMultiplePayload ?
				(payloadLength == 0 && multiplePayload.payloadLength >= 0
						&& multiplePayload.payloadLength <= 16 * 1024) :
				(payloadLength >= 0 && payloadLength <= 16 * 1024);
		
		isCondition = isCondition && (((stream == 2) && ((videoMediaObjectNum == -1)
				|| (videoMediaObjectNum == objectNum) ||
				(((videoMediaObjectNum + 1) % maxObjectNumber) == objectNum))) ||
				((stream == 1) && ((audioMediaObjectNum == -1) || (audioMediaObjectNum == objectNum) || 
						(((audioMediaObjectNum + 1) % maxObjectNumber) == objectNum))));
		
		if (!isCondition) {
			final int CUR_STREAM_ID = lengthTypeFlags.isMultiplePayload ?
					multiplePayload.streamId : singlePayload.streamId;
			final long CUR_OBJECT_NUMBER = lengthTypeFlags.isMultiplePayload ?
					multiplePayload.objectNumber : singlePayload.objectNumber;
			Logger.error("lengthTypeFlags.isMultiplePayload = "+lengthTypeFlags.isMultiplePayload);
			Logger.error("packetLength = "+payloadLength);
			Logger.error("Stream ID = "+CUR_STREAM_ID);
			Logger.error("audioMediaObjectNum = "+audioMediaObjectNum+" videoMediaObjectNum = "+videoMediaObjectNum);
			Logger.error("objectNum = "+CUR_OBJECT_NUMBER);
			Logger.error("biggestObjectNumberPossible = "+maxObjectNumber);
		}
		return isCondition;
	}
	
	public final boolean isKeyFrame() {
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.keyFrame : singlePayload.keyFrame;
	}
	
	/**
	 * Payloads still to be read in this packet; this is 1 for a single payload.
	 */
	public final long getRemaining() {
		return payloadsCount;
	}
	
	public final long decrementRemaining() {
		return --payloadsCount;
	}
	
	public final long getPayloadLength() {
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.payloadLength : payloadLength;
	}
	
	public final long getReplicatedTime() {
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.replicatedDuration : singlePayload.replicatedTime;
	}
	
	/**
	 * Subtracts the bytes read from the current payload's length and returns what is left. A
	 * negative result is how process learns the buffer holds bytes past the payload.
	 */
	public final long consume(int length) {
		if (lengthTypeFlags.isMultiplePayload) {
			Logger.checkCondition(multiplePayload.payloadLength <= 16 * 1024,
					"Payload length in Multiple is very high payload length = "+multiplePayload.payloadLength);
			multiplePayload.payloadLength -= length;
		} else {
			Logger.checkCondition(payloadLength <= 16 * 1024,
					"Single payload length assumed is wiered packet length = "+payloadLength);
			payloadLength -= length;
		}
		
		return lengthTypeFlags.isMultiplePayload ?
				multiplePayload.payloadLength : payloadLength;
	}
	
	public final long getPaddingLength() {
		return paddingLength;
	}
	
	/**
	 * Same counting for the packet's trailing padding; a negative result counts the bytes beyond
	 * it.
	 */
	public final long consumePadding(int length) {
		paddingLength -= length;
		return paddingLength;
	}
	
	public final long getSendTime() {
		return sendTime;
	}
	
	public final boolean isVideoStream() {
		final int MY_STREAM_ID = lengthTypeFlags.isMultiplePayload ?
				multiplePayload.streamId : singlePayload.streamId;
		
		return MY_STREAM_ID == 2;
	}
}
