/*
 * Sends a slice of an in-memory string as a UTF-8 request body. The segment's offset and length
 * count characters of text. getContentLength encodes that same slice to count its bytes, and
 * writeTo writes it through a UTF-8 writer, so the declared length matches what is sent. The
 * entity is not repeatable and getContent returns null, so writeTo alone supplies the body.
 */
package app.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

final class TextPartEntity implements HttpEntity {

   private final AudioEngine.Segment segment;
   private final String text;
   final AudioEngine.TextPart textPart;

   TextPartEntity(final AudioEngine.TextPart textPart, final AudioEngine.Segment segment, final String text) {
      this.textPart = textPart;
      this.segment = segment;
      this.text = text;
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
      // A zero or negative length is returned unchanged; in HttpCore a negative length means
      // unknown. Otherwise the bytes are counted: for "héllo" with offset 0 and length 2 the slice
      // "hé" is 3 bytes, not 2.
      final long length = this.segment.getLength();
      if (length <= 0) {
         return length;
      }
      final int offset = (int) this.segment.getOffset();
      return this.text.substring(offset, offset + (int) length).getBytes(Charset.forName("UTF-8")).length;
   }

   @Override
   public final Header getContentType() {
      return this.textPart.contentType;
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
      final OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
      // Offset and length index characters here. Nothing is written for a length of zero or less,
      // yet flush and close still run, and closing the writer closes the underlying output stream
      // too.
      if (this.segment.getLength() > 0) {
         writer.write(this.text, (int) this.segment.getOffset(), (int) this.segment.getLength());
      }
      writer.flush();
      writer.close();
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
