package app.upload;

import app.log.Logger;
import app.log.StreamSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Local HTTP server of the live HLS stream on this machine: the segmenter's playlist at
 * /prog_index.m3u8 and its .ts segments, both with byte ranges.
 */
public final class AudioEngine {

   /** Port the server listens on; 0 until the first start picks one. */
   public static int port = 0;

   final StreamSession streamSession;
   private HttpServer server = null;

   /** Byte range of a body, from offset up to end (exclusive). */
   static final class Segment {
      private final long offset;
      private final long end;

      Segment(long offset, long end) {
         this.offset = offset;
         this.end = end;
      }

      long getLength() {
         return end - offset;
      }

      long getOffset() {
         return offset;
      }

      long getEnd() {
         return end;
      }
   }

   /** Serves the .ts segments from the segment store. */
   final class Uploader implements HttpRequestHandler {
      final Header contentType = new BasicHeader("Content-Type", "video/mp2t");
      final AudioEngine engine = AudioEngine.this;

      @Override
      public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
         String uri = request.getRequestLine().getUri();
         Segment segment = range(request, response, streamSession.getStreamOffset(uri));
         if (segment != null) {
            response.setEntity(new SegmentEntity(this, uri, segment));
         }
      }
   }

   /** Serves the playlist. */
   final class TextPart implements HttpRequestHandler {
      final Header contentType = new BasicHeader("Content-Type", "application/x-mpegURL");

      @Override
      public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
         String text = streamSession.engine.getStatusText();
         Segment segment = range(request, response, text.length());
         if (segment != null) {
            response.setEntity(new TextPartEntity(this, segment, text));
         }
      }
   }

   public AudioEngine(StreamSession session) {
      streamSession = session;
      start();
   }

   public final synchronized void start() {
      if (server == null) {
         server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(port)
               .registerHandler("/prog_index.m3u8", new TextPart()).registerHandler("*.ts", new Uploader()).create();
         try {
            server.start();
            port = server.getLocalPort();
         } catch (IOException e) {
            Logger.logException(e);
            server = null;
         }
      }
   }

   public final synchronized void stop() {
      if (server != null) {
         server.shutdown(1, TimeUnit.SECONDS);
         server = null;
      }
   }

   /** The requested byte range ("Range: bytes=a-b", "a-" or "-n") of a body of total bytes; null when it can't be served. */
   private static Segment range(HttpRequest request, HttpResponse response, long total) {
      long from = 0;
      long to = total - 1;
      Header header = request.getFirstHeader("Range");
      response.setHeader("Accept-Ranges", "bytes");
      if (header != null && header.getValue().startsWith("bytes=")) {
         String[] bounds = header.getValue().substring(6).split("-", 2);
         try {
            if (bounds[0].trim().isEmpty()) {
               from = Math.max(0, total - Long.parseLong(bounds[1].trim()));
            } else {
               from = Long.parseLong(bounds[0].trim());
               if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                  to = Math.min(to, Long.parseLong(bounds[1].trim()));
               }
            }
         } catch (NumberFormatException e) {
            from = total;
         }
         if (from > to) {
            response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            response.setHeader("Content-Range", "bytes */" + total);
            return null;
         }
         response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
         response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + total);
      }
      return new Segment(from, to + 1);
   }
}
