/*
 * Runs a worker that sleeps until replaceTask wakes it, then pulls tasks from the StreamManager
 * one by one. It streams each task's URL into a byte buffer, feeds the unparsed bytes to a
 * FrameSplitter, and reports every task, failed or not, through taskFinished. It stops when the
 * manager stops, when the wait is interrupted, or when no task remains and the manager reports end
 * of stream.
 */
package media.hls;

import com.calvabex.api.HttpUtils;
import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadThread extends Thread {

	  private StreamManager manager;

	  private StreamManager.DownloadTask currentTask;
	  
	  private FrameSplitter parser;
	  
	  private byte[] buffer;
	  private int bufferSize;
	  private boolean bufferAdjusted;
	  private HttpUtils connection;
	  private void closeStream() throws IOException {
		  if (connection != null) {
			  connection.disconnect();		  }
	  }
	  
	  /**
	   * When the incoming task has a higher sequence number than the one in progress, the current
	   * task is marked failed as stale and its connection is disconnected; in every case the
	   * waiting run loop is woken.
	   */
	  public final void replaceTask(StreamManager.DownloadTask task) {
		  synchronized(this) {
			  if (currentTask != null && task != null && task.getSequenceNumber() > currentTask.getSequenceNumber()) {
				  currentTask.markFailed("Stale");
				  try {
					closeStream();
				} catch (IOException e) {
					Logger.logException(e);
				}
			  }
			  this.notify();
		  }
	  }
	  
	  @Override
	  public final void run() {
	    boolean exit = false;
	    while (manager.isRunning()) {
	      try {
	        synchronized (this) {
	          wait();
	        }
	      } catch (InterruptedException ex) {
	        Logger.error("Thread is interrupted while waiting for an event");
	        Logger.logException(ex);
	        exit = true;
	      }
	      if (exit) {
	        break;
	      }
	      exit = downloadLoop();
	      if (exit) {
	        break;
	      }
	    }
	    Logger.error("Downloader thread has completed or interupted so exiting. manager.endOfStream() = " + manager.endOfStream());
	  }
	  
	  private boolean downloadLoop() {
		    boolean exit = false;
		    while (manager.isRunning()) {
		      // Passing the previous task lets the manager pick what follows it; a null reply ends
		      // this inner loop, and the outer loop exits only if the stream has ended.
		      StreamManager.DownloadTask task = manager.nextTask(currentTask);
		      if (task == null) {
		        exit = manager.endOfStream();
		        break;
		      }

		      synchronized (this) {
		        currentTask = task;
		      }
		      try {
		    	  String url = currentTask.getUrl();
		    	  connection = new HttpUtils();
		    	  connection.connect(url, "");
		          InputStream stream = connection.getInputStream();
		          int n = 0;
			 	  // parsedOffset is how far the parser has consumed the buffer and readOffset is
			 	  // how far it has been filled; bytes between them are offered again on the next
			 	  // parse.
			 	  int parsedOffset = 0;
			 	  int readOffset = 0;
			 	  while (manager.isRunning() && n >= 0) {
				 		 n = stream
				 				.read(buffer, readOffset, bufferSize - readOffset);
				 		 if (n > 0) {
				 			readOffset += n;
				 			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, parsedOffset, readOffset - parsedOffset));
				 			parsedOffset = (int) (parsedOffset + parser.parse(dis));
				 			Logger.checkCondition(parsedOffset <= readOffset, "Parsing offset cannot be more than read offset");

				 	          // Shrink the buffer to a whole number of packets once the packet size is known
				 	          if (!bufferAdjusted && FrameSplitter.getPacketSize() > 0) {
				 	        	 // Rounds the usable size down to whole packets, once only, e.g.
				 	        	 // 65536 / 188 * 188 = 65424; if more than that was already read,
				 	        	 // the unparsed tail moves to the front.
				 	        	 bufferSize = buffer.length / FrameSplitter.getPacketSize() * FrameSplitter.getPacketSize();
				 	        	 Logger.error("Length of buffer = " + bufferSize + " Bytes read = " + n);
				 	        	 bufferAdjusted = true;
				 	        	 if (bufferSize < readOffset) {
				 	        		 Logger.error("Length of buffer is less that actual read amount lets shift rest of data");
				 	        		 readOffset -= parsedOffset;
				 	        		 System.arraycopy(buffer, parsedOffset, buffer, 0, readOffset);
				 	        		 parsedOffset = 0;
				 	        	 }
				 	          }
				 	          // Once every byte up to bufferSize is parsed, both offsets return to
				 	          // zero so the next read refills the buffer from its start.
				 	          if (parsedOffset == bufferSize) {
				 	        	  parsedOffset = readOffset = 0;
				 	          }
				 		 }
			 	  }		 	  
				 stream.close();
				 closeStream();
			 } catch (IOException ex) {
				 currentTask.markFailed("Failed downloading");
				 Logger.logException(ex);
			 }
		      manager.taskFinished(currentTask);
		    }
		    return exit;
		  }
	  
	  /**
	   * True when no task is running or the given task's sequence number is at least the current
	   * one's, so an equal number counts as newer.
	   */
	  public final boolean isNewer(StreamManager.DownloadTask task) {
		  return currentTask == null || task.getSequenceNumber() >= currentTask.getSequenceNumber();
	  }
}
