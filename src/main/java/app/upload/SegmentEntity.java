/*
 * Provides one byte range of a stored file as an Apache HttpClient request body. getContentLength
 * reports the segment's length. writeTo asks the stream session's engine to copy that range, from
 * the segment's offset to its end in segmentUri, straight into the HTTP output stream. The entity
 * is not repeatable and getContent returns null, so writeTo is the only path that produces the
 * body.
 */
package app.upload;

import app.log.Logger;
import app.log.StreamSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

final class SegmentEntity implements HttpEntity {

   private final AudioEngine.Segment segment;
   private final String segmentUri;
   final AudioEngine.Uploader uploader;

   SegmentEntity(final AudioEngine.Uploader uploader, final String segmentedUri, final AudioEngine.Segment segment) {
      this.uploader = uploader;
      this.segmentUri = segmentedUri;
      this.segment = segment;
   }

   @Override
   public final boolean isRepeatable() {
      return false;
   }

   @Override
   public final boolean isChunked() {
      return false;
   }

   @Override
   public final long getContentLength() {
      // Declared as the body length, so it has to agree with the bytes downloadFile writes for
      // offset through end.
      return this.segment.getLength();
   }

   @Override
   public final Header getContentType() {
      return this.uploader.contentType;
   }

   @Override
   public final Header getContentEncoding() {
      return null;
   }

   @Override
   public final InputStream getContent() throws IOException, IllegalStateException {
      return null;
   }

   @Override
   public final void writeTo(final OutputStream outputStream) throws IOException {
      try {
	 StreamSession session = uploader.engine.streamSession;
	 // A false result is only logged and raises nothing, so the HTTP client treats the write as
	 // finished.
	 boolean response = session.engine.downloadFile(outputStream, this.segmentUri, this.segment.getOffset(), this.segment.getEnd());
	 if (response)
	    Logger.info("Segment uploaded sucessfully URI = " + this.segmentUri);
	 else
	     Logger.error("Critical:: Failed to upload segment with URI = " + this.segmentUri);
	 // The stream is closed only on this path. An IOException skips the close and is logged, then
	 // rethrown to the HTTP client.
	 outputStream.close();
      } catch(IOException e) {
	 Logger.error("Critical:: Failed to upload segment with URI = " + this.segmentUri);   
	 Logger.logException(e);
	 throw e;
      }
   }

   @Override
   public final boolean isStreaming() {
      return false;
   }

   @Override
   public final void consumeContent() throws IOException {
      return;
   }

}
