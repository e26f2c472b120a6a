/*
 * Performs HTTP GET requests and file downloads over HttpURLConnection, and can install
 * process-wide HTTPS defaults that delegate certificate and host name checks to the platform. Text
 * requests go through connect, which opens the connection, checks for a 200 status and retries
 * once, and then through readResponse, which collects the body. The download methods share one
 * pattern: read into a 100 KiB buffer, write to a file, and poll the StopFlag under a lock between
 * reads. The playlist and resumable downloads resume partial files with a Range header and report
 * progress and status through listener callbacks. Storage helpers check that external storage is
 * mounted and measure its free space.
 */
package com.calvabex.api;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import app.log.Logger;

import com.calvabex.api.Listeners.ChannelProgressListener;
import com.calvabex.api.Listeners.ChannelStatusListener;
import com.calvabex.api.Listeners.RangeListener;
import com.calvabex.api.Listeners.TimeListener;
import com.calvabex.common.StopFlag;
import com.evnetia.android.havaplayer.util.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionClosedException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Instances hold one connection in the connection field, set by connect and used by getInputStream
 * and disconnect. All download and storage helpers are static and keep no state between calls.
 */
final public class HttpUtils {
	/**
	 * Built lazily by trustAllHosts and then reused on every later call.
	 */
	protected static TrustManager[] trustManagers = null;
	protected static HostnameVerifier hostnameVerifier = null;
	/**
	 * Captured when the class is initialised, so it holds the platform verifier from before
	 * trustAllHosts replaces the default. This keeps the delegating verifier below from calling
	 * itself.
	 */
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();
	HttpURLConnection connection = null;

	protected static final class AllowAllHostnameVerifier implements
			HostnameVerifier {
		// Checks host names with the platform's default verifier.
		@Override
		public final boolean verify(String hostname, SSLSession session) {
			// Returns false when the platform gives no default verifier, so such a host is
			// rejected.
			return DEFAULT_HOSTNAME_VERIFIER != null
					&& DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	}

	/**
	 * Connects before returning, so callers can read the response code at once. Connecting is
	 * allowed 20 seconds and each read 30 seconds.
	 */
	private static HttpURLConnection openGetConnection(String server,
			String params) throws IOException {

		// server and params are joined with no separator, so params must carry its own leading "?"
		// or "/".
		URL url = new URL(server + params);// Create a url object
		// opening URL connection via GET method
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setUseCaches(false); // Should not use cache
		connection.setDoInput(true);// Inform what we want
		connection.setDoOutput(false);// We need only GET
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		Logger.info("HTTP GET REQUEST : " + server + params);
		connection.connect();// Open the connection!!

		return connection;
	}

	/**
	 * Allows to get InputStream.
	 * 
	 * @return
	 * @throws IOException
	 */
	public final InputStream getInputStream() throws IOException {
		// Returns null until connect has stored a connection.
		InputStream res = null;
		if (connection != null) {
			res = connection.getInputStream();
		}
		return res;
	}

	/**
	 * Terminate created object.
	 * 
	 */
	public final void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Connect to given named server and apply parameters
	 * 
	 * @param server
	 * @param params
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */

	public final HttpURLConnection connect(String server, String params)
			throws IOException {

		// Cleared first so that, if the first open throws, the field does not keep a connection
		// from an earlier call.
		connection = null;
		// TODO : Need to revisit here, we may not be good in dealing with this
		// particular exceptions
		try {

			connection = openGetConnection(server, params);

			// A non-200 status is turned into a plain IOException, which the last catch below
			// handles as the retry case.
			if (connection.getResponseCode() != 200) {
				Logger.error("The URL connection is failed lets retry");
				throw new IOException();
			}
		} catch (SocketException serviceCallFailedException) {
			throw serviceCallFailedException;
		} catch (SocketTimeoutException socketTimeoutException) {
			throw socketTimeoutException;
		} catch (ConnectionClosedException connectionClosedException) {
			throw connectionClosedException;
		} catch (UnknownHostException unknownHostException) {
			throw unknownHostException;
		} catch (ConnectTimeoutException connectTimeoutException) {
			throw connectTimeoutException;
		} catch (IOException exception) {
			Logger.logException(exception);
			Logger.error("Lets workaround by requesting agian");
			// The second attempt is returned without checking its response code, and any exception
			// it throws reaches the caller.
			connection = openGetConnection(server, params);
		}
		return connection;
	}

	/**
	 * To read the response from the connection.
	 * 
	 * @param server
	 * @param params
	 * @param flag
	 * @return
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */

	public final String readResponse(String server, String params,
			StopFlag flag) throws IOException {
		// Uses the connection returned by connect, which is also stored in the field, and
		// disconnects it after the body is read.
		HttpURLConnection connection = connect(server, params);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));

		StringBuffer buffer = new StringBuffer();
		String line = "";
		// readLine strips line terminators, so the returned text is the body's lines joined with
		// no newlines.
		while ((line = reader.readLine()) != null) {
			// TODO :: after the other end all it's data completely and reaches
			// the end the below is used to stop the loop.I think we need to
			// avoid the below stuff.
			if (flag != null) {
				// Checked before each line is appended. A stop returns only the text read so far,
				// as a normal result.
				synchronized (flag.stopRequested) {
					if (flag.stopRequested) {
						break;
					}
				}
			}
			buffer.append(line);
		}
		reader.close();

		connection.disconnect();

		String response = buffer.toString();

		Logger.info("HTTP GET response: " + response);

		return response;
	}

	/**
	 * Sets the default verifier and socket factory for every HttpsURLConnection opened later in
	 * the process. Both delegate to the platform's own checks.
	 */
	public static void trustAllHosts() {

		if (hostnameVerifier == null) {
			hostnameVerifier = new AllowAllHostnameVerifier();
		}

		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		try {
			if (trustManagers == null) {
				trustManagers = new TrustManager[] { new TrustAllManager() };
			}
			// If init fails, the error is only logged and the code still goes on to set the socket
			// factory from this context.
			SSLContext context = SSLContext.getInstance("TLS");
			try {
				context.init(null, trustManagers, new SecureRandom());
			} catch (KeyManagementException e) {
				Logger.logException(e);
			}

			HttpsURLConnection.setDefaultSSLSocketFactory(context
					.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			Logger.error("TLS not implemented: " + e.getMessage());
			Logger.logException(e);
		}
	}

	/**
	 * Rejects any chain when the platform offers no X509 trust manager; otherwise it passes every
	 * check to that manager.
	 */
	protected static final class TrustAllManager implements X509TrustManager {
		private static final X509Certificate[] EMPTY_ISSUERS = {};

		private final X509TrustManager platformManager = defaultTrustManager();

		/**
		 * A null KeyStore makes the factory load the platform's default trusted certificates. The
		 * first X509 manager found is used.
		 */
		private static X509TrustManager defaultTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				Logger.logException(e);
			}
			return null;
		}

		@Override
		public final void checkClientTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			// Without a platform manager every client chain is refused.
			if (platformManager == null) {
				throw new CertificateException("No default trust manager");
			}
			platformManager.checkClientTrusted(chain, authType);
		}

		@Override
		public final void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			// Without a platform manager every server chain is refused.
			if (platformManager == null) {
				throw new CertificateException("No default trust manager");
			}
			platformManager.checkServerTrusted(chain, authType);
		}

		@Override
		public final X509Certificate[] getAcceptedIssuers() {
			// Reports no accepted issuers when there is no platform manager.
			return platformManager != null ? platformManager
					.getAcceptedIssuers() : EMPTY_ISSUERS;
		}

	}

	/**
	 * Same as readResponse.
	 * 
	 * @param server
	 * @param params
	 * @param flag
	 * @return
	 * @throws IOException
	 * @throws SocketTimeoutException
	 */
	public final String fetchText(String server, String params, StopFlag flag)
			throws IOException {
		// Calls readResponse with the same arguments and returns its result unchanged.
		return readResponse(server, params, flag);
	}

	/**
	 * Deletes depth-first, children before their directory. For a plain file, listFiles returns
	 * null, so only the file itself is deleted.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		File[] allFiles = fileOrDirectory.listFiles();
		for (int itr = 0; allFiles != null && itr < allFiles.length; itr++) {
			if (allFiles[itr].isDirectory()) {
				deleteRecursively(allFiles[itr]);
			} else {
				allFiles[itr].delete();
			}
		}

		// If the directory cannot be removed, each entry still inside it is logged.
		if (fileOrDirectory.delete() == false) {
			Logger.error("Attention FIXME ::: Unable to delete logo/xml folder/subfolder with name = "
					+ fileOrDirectory.getName());
			allFiles = fileOrDirectory.listFiles();
			for (int itr = 0; allFiles != null && itr < allFiles.length; itr++) {
				Logger.warning("Failed to delete file with name = "
						+ allFiles[itr].getName());
			}
		}
	}

	/**
	 * Downloads the zip to app-private storage and unzips it only if the byte count matches the
	 * Content-Length. On success it deletes the logo directory named from key and its stored
	 * preference value. Returns the unzip result, or false on a short, stopped or unsized
	 * download.
	 */
	public static boolean downloadZipAndExtractLogos(String server,
			String params, StopFlag flag, String downloadedZipFile,
			Object androidObject, String key) throws IOException {

		Context context = (Context) androidObject;
		// Stays at -1 when the server sends no length. In that case the loop ends after the first
		// open (0 < -1 is false), and res stays false.
		long contentLength = -1;
		long dataDownloaded = 0;
		URL url;

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		byte[] buffer = new byte[100 * 1024];

		int numReadBytes = 0;
		int numRetrials = 0;

		HttpURLConnection httpConnection = null;

		Logger.error(server + params);
		url = new URL(server + params);

		// A read of -1 means either no stream yet or an early end of stream. Both restart the
		// request from the start.
		do {
			if (inputStream != null) {
				numReadBytes = inputStream.read(buffer);
			} else {
				numReadBytes = -1;
			}

			if (numReadBytes < 0) {
				dataDownloaded = 0;
				Logger.info("HTTP DOWNLOAD REQUEST: Either first trial or unexpected end of stream reached.");
				// The first open counts as a trial, so at most two requests are made. The third
				// pass breaks with the count still short.
				if (numRetrials >= 2) {
					break; // MAX 2 retrial
				}

				// clean up previous data inputStream if any opened
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}

				// request data
				httpConnection = (HttpURLConnection) url.openConnection();
				// openFileOutput in MODE_PRIVATE truncates the file, so resetting dataDownloaded
				// to 0 keeps the count matching the file after a restart.
				httpConnection.setDoInput(true);
				httpConnection.setConnectTimeout(20000);
				httpConnection.setReadTimeout(30000);

				httpConnection.connect();
				contentLength = httpConnection.getContentLength();
				inputStream = httpConnection.getInputStream();
				Logger.info("HTTP DOWNLOAD REQUEST: Content length: "
						+ contentLength + " bytes");

				// open file as stream file cleans existing file on open
				fileOutputStream = context.openFileOutput(downloadedZipFile + ".zip",
						Context.MODE_PRIVATE);

				numRetrials++;
			} else {
				// A stop leaves dataDownloaded below contentLength, so no extraction happens.
				if (flag != null) {
					synchronized (flag.stopRequested) {
						if (flag.stopRequested) {
							Logger.info("HTTP DOWNLOAD REQUEST: Stop request received.");
							break;
						}
					}
				}

				dataDownloaded += numReadBytes;
				fileOutputStream.write(buffer, 0, numReadBytes);
			}
		} while (dataDownloaded < contentLength);

		Logger.info("HTTP DOWNLOAD REQUEST: Downloaded " + dataDownloaded
				+ " bytes.");

		// Cleanup
		fileOutputStream.close();
		// Reached after a break or when the count reaches the length. The streams from the last
		// request are closed here.
		inputStream.close();
		httpConnection.disconnect();

		boolean res = false;
		// check whether or not downloaded data is same as expected
		if (dataDownloaded == contentLength) {
			// Example: with Content-Length 5000, exactly 5000 bytes must have been written.
			// Otherwise res stays false and the zip is still deleted below.
			ZipExtractor zipExtractor = new ZipExtractor(downloadedZipFile + ".zip",
					downloadedZipFile);
			res = zipExtractor.unzip(context, flag);// returns false if fails
			Logger.info("Logos extracted status ?? = " + res);
			if (res) {
				// Runs only after a successful unzip, and removes the directory whose name uses
				// key and the value stored for it.
				File logoDir = context.getDir("logo_" + key + "_"
						+ AppPreferences.getRoviValue(context, key), 0);
				deleteRecursively(logoDir);
			}
		}

		// The temporary zip is removed whether or not extraction ran or succeeded.
		context.deleteFile(downloadedZipFile + ".zip");

		return res;
	}

	/**
	 * Follows the same two-request download and extraction rules as downloadZipAndExtractLogos.
	 * Here server is the full URL, and a successful unzip deletes the directory named from the
	 * stored IR xml version.
	 */
	public static boolean downloadIrXmls(String server,
			 final StopFlag flag, String xmlfileName,
			Object androidObject) throws IOException {

		Context context = (Context) androidObject;
		long contentLength = -1;
		long dataDownloaded = 0;
		URL url;

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		byte[] buffer = new byte[100 * 1024];

		int numReadBytes = 0;
		int numRetrials = 0;

		HttpURLConnection httpConnection = null;

		Logger.error(server);
		url = new URL(server);

		do {
			if (inputStream != null) {
				numReadBytes = inputStream.read(buffer);
			} else {
				numReadBytes = -1;
			}

			if (numReadBytes < 0) {
				dataDownloaded = 0;
				Logger.info("HTTP DOWNLOAD REQUEST: Either first trial or unexpected end of stream reached.");
				if (numRetrials >= 2) {
					break; // MAX 2 retrial
				}

				// clean up previous data inputStream if any opened
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}

				// request data
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setDoInput(true);
				httpConnection.setConnectTimeout(20000);
				httpConnection.setReadTimeout(30000);

				httpConnection.connect();
				contentLength = httpConnection.getContentLength();
				inputStream = httpConnection.getInputStream();
				Logger.info("HTTP DOWNLOAD REQUEST: Content length: "
						+ contentLength + " bytes");

				// open file as stream file cleans existing file on open
				fileOutputStream = context.openFileOutput(xmlfileName + ".zip",
						Context.MODE_PRIVATE);

				numRetrials++;
			} else {
				if (flag != null) {
					synchronized (flag.stopRequested) {
						if (flag.stopRequested) {
							Logger.info("HTTP DOWNLOAD REQUEST: Stop request received.");
							break;
						}
					}
				}

				dataDownloaded += numReadBytes;
				fileOutputStream.write(buffer, 0, numReadBytes);
			}
		} while (dataDownloaded < contentLength);

		Logger.info("HTTP DOWNLOAD REQUEST: Downloaded " + dataDownloaded
				+ " bytes.");

		// Cleanup
		fileOutputStream.close();
		inputStream.close();
		httpConnection.disconnect();

		boolean res = false;
		// check whether or not downloaded data is same as expected
		if (dataDownloaded == contentLength) {
			ZipExtractor zipExtractor = new ZipExtractor(xmlfileName+ ".zip",
					xmlfileName);
			res = zipExtractor.unzip(context, flag);// returns false if fails
			Logger.info("IR xml extracted status ?? = " + res);
			if (res) {
				// The directory name uses the version read from preferences at this point, after
				// extraction has finished.
				File xmlDir = context.getDir("irxmls_" + AppPreferences.getIrXmlVersion(context), 0);
				deleteRecursively(xmlDir);
			}
		}

		context.deleteFile(xmlfileName + ".zip");

		return res;
	}

	/**
	 * To download a resumable file Uses Range property of request header.
	 * 
	 * @param server
	 * @param params
	 * @param destinationFilePath
	 * @param stopFlag
	 * @param listener
	 * @param deviceSettings
	 * @return
	 * @throws IOException
	 */
	public static boolean downloadResumable(final String server,
			final String params, final String destinationFilePath,
			final StopFlag stopFlag, final RangeListener listener,
			final DeviceSettings deviceSettings) throws IOException {

		// Resumes from the length of any existing file. deviceSettings.startTime is the full size
		// in bytes. Returns true when the file already has that length, or when the bytes still
		// missing have been received.
		long startPoint = 0;
		byte[] buffer = new byte[100 * 1024];

		URL urlObj = new URL(server + params);
		HttpURLConnection connection = (HttpURLConnection) urlObj
				.openConnection();

		Logger.info("HTTP DOWNLOAD REQUEST:\n\tSERVER: " + server + "\n\tPARAMS: "
				+ params);

		File destinationFile = new File(destinationFilePath);
		File parentFile = new File(destinationFile.getParent());
		// Creates the parent directories so that the append-mode writes below can open the file.
		parentFile.mkdirs();

		if (destinationFile.exists()) {
			startPoint = destinationFile.length();
		}

		// A file already at the full size needs no request. The method returns true without
		// connecting.
		if (startPoint != deviceSettings.startTime) {
			connection.setRequestProperty("Range", "bytes=" + startPoint + "-");
			connection.setDoInput(true);
			connection
					.setConnectTimeout(20000);
			connection.setReadTimeout(30000);

			connection.connect();

			// Example: with startTime 1000 and 400 bytes on disk, the request asks for bytes=400-
			// and expects 600 more.
			long contentLength = deviceSettings.startTime - startPoint;
			long dataDownloaded = 0;

			long availableData = getAvailableStorage();

			// A result of -1 means the external storage is not mounted. Both that and too little
			// space are reported as FileNotFoundException.
			if (availableData < 0 || availableData < contentLength) {
				throw new FileNotFoundException(
						"HHttpUtils :: Either SD card not present OR no space left on device");
			}

			InputStream inputStream = connection.getInputStream();

			Logger.info("HTTP DOWNLOAD REQUEST:\n\tContent length: "
					+ contentLength + " bytes" + "\n\tData downloaded: "
					+ startPoint + " bytes");

			while (dataDownloaded < contentLength) {
				int readBytes = inputStream.read(buffer);
				// An early end of stream reopens the connection from the current file offset.
				// There is no limit on how many times this can happen.
				if (readBytes < 0) {
					Logger.info("HTTP DOWNLOAD REQUEST: End of stream reached.");

					// Cleanup
					inputStream.close();
					connection.disconnect();

					connection = (HttpURLConnection) urlObj.openConnection();
					Logger.info("HTTP DOWNLOAD REQUEST:\n\tSERVER: " + server
							+ "\n\tPARAMS: " + params);
					// resume after the bytes already in the file
					connection.setRequestProperty("Range", "bytes="
							+ (startPoint + dataDownloaded) + "-");

					connection.setDoInput(true);
					connection
							.setConnectTimeout(20000);
					connection.setReadTimeout(30000);
					connection.connect();

					Logger.info("HTTP DOWNLOAD REQUEST:\n\tContent length: "
							+ contentLength + " bytes" + "\n\tData downloaded: "
							+ dataDownloaded + " bytes");

					inputStream = connection.getInputStream();
				} else {

					// A stop breaks out of the loop, and the method returns false if the file is
					// still short.
					if (stopFlag != null) {
						synchronized (stopFlag.stopRequested) {
							if (stopFlag.stopRequested) {
								Logger.info("HTTP DOWNLOAD REQUEST: Stop request received.");
								break;
							}
						}
					}

					// Progress is reported before this chunk is counted, so it lags by one chunk.
					if (listener != null) {
						listener.update(startPoint + dataDownloaded,
								contentLength + startPoint);
					}

					dataDownloaded += readBytes;
					// The file is opened in append mode and closed again for each chunk, so every
					// written chunk stays on disk if the download stops.
					FileOutputStream fileOutputStream = new FileOutputStream(
							destinationFilePath, true);

					fileOutputStream.write(buffer, 0, readBytes);
					fileOutputStream.close();
				}
			}

			Logger.info("HTTP DOWNLOAD REQUEST: Downloaded " + dataDownloaded
					+ " bytes.");

			// Cleanup
			inputStream.close();
			connection.disconnect();

			// When the file is longer than startTime, contentLength is negative, the loop is
			// skipped, and the method returns true.
			return dataDownloaded >= contentLength;
		} else {
			return true;
		}
	}

	/**
	 * Downloads every pending playlist item as a resumable file, using the
	 * Range property of request header.
	 * 
	 * @param server
	 * @param params
	 * @param itemList
	 * @param playlistPath
	 * @param playlistName
	 * @param stopFlag
	 * @param rangeListener
	 * @param progressListener
	 * @param statusListener
	 * @param timeListener
	 * @return
	 * @throws IOException
	 */
	public static boolean downloadPlaylistItems(final String server,
			final String params, final ItemList itemList,
			final String playlistPath, final String playlistName,
			final StopFlag stopFlag, final RangeListener rangeListener,
			final ChannelProgressListener progressListener,
			final ChannelStatusListener statusListener,
			final TimeListener timeListener) throws IOException {

		// parameters to be used for computing total data downloaded.
		long currentTotalDataDownloaded = 0;
		// Sum of the bytes still missing across all items with version 2. It is both the target
		// for the return value and the base for the time estimate.
		long currentTotalDataToBeDownloaded = 0;
		long currentTotalDataAlreadyDownloaded = 0;

		// total data size to be downloaded
		long totalSize = 0;
		// Items are cast to DeviceSettings, so every element must be one.
		Vector items = itemList.items;
		int itemListSize = items.size();

		for (int index = 0; index < itemListSize; ++index) {
			DeviceSettings deviceSettings = (DeviceSettings) items.elementAt(index);
			// The first pass only sums sizes. Example: items of 1000 and 3000 bytes with 400
			// already on disk give totalSize 4000 and 3600 still to download.
			if (deviceSettings.version == 2) {
				totalSize = totalSize + deviceSettings.startTime;
				currentTotalDataToBeDownloaded += deviceSettings.startTime;

				String destinationFilePath = playlistPath + playlistName
						+ File.separator + deviceSettings.name + ".mp4";

				File destinationFile = new File(destinationFilePath);
				if (destinationFile.exists()) {
					currentTotalDataToBeDownloaded = currentTotalDataToBeDownloaded
							- destinationFile.length();
				}
			}
		}
		// time calculation
		long beginTime = System.currentTimeMillis();
		// lastTime holds the last estimate sent, so the time listener hears only about changes.
		long timeLeft = -1;
		long lastTime = -1;
		for (int index = 0; index < itemListSize; ++index) {
			DeviceSettings deviceSettings = (DeviceSettings) items.elementAt(index);
			if (deviceSettings.version == 2) {
				// status code reported when the item fails, 0 picks a default
				int errorCode = 0;
				try {

					HttpURLConnection connection = null;
					long startPoint = 0;
					long contentLength = 0;
					InputStream inputStream = null;

					// Set before any transfer, so this item is not picked up by a later call even
					// if it fails here.
					deviceSettings.version = 3;

					if (HttpUtils.isExternalStorageMounted()) {

						byte[] buffer = new byte[100 * 1024];
						// The item's token sits between server and params in the URL.
						URL urlObj = new URL(server + deviceSettings.token
								+ params);
						connection = (HttpURLConnection) urlObj
								.openConnection();

						Logger.info("HTTP DOWNLOAD REQUEST:\n\tSERVER: "
								+ server + deviceSettings.token + "\n\tPARAMS: "
								+ params);

						String destinationFilePath = playlistPath
								+ playlistName + File.separator
								+ deviceSettings.name + ".mp4";

						File destinationFile = new File(destinationFilePath);
						File parentFile = new File(destinationFile.getParent());
						parentFile.mkdirs();

						// Once mkdirs has run, a still-mounted storage is enough to go on.
						if (parentFile.exists() || isExternalStorageMounted()) {

							if (destinationFile.exists()) {
								startPoint = destinationFile.length();
							}

							if (startPoint != deviceSettings.startTime) {

								connection.setRequestProperty("Range", "bytes="
										+ startPoint + "-");

								connection.setDoInput(true);
								connection.setConnectTimeout(20000);
								connection.setReadTimeout(30000);
								connection.connect();

								// Bytes still missing for this item. Example: 3000 total with 400
								// on disk gives 2600.
								contentLength = deviceSettings.startTime
										- startPoint;
								long dataDownloaded = 0;

								Logger.info("HTTP DOWNLOAD REQUEST:\n\tContent length: "
										+ contentLength
										+ " bytes"
										+ "\n\tData downloaded: "
										+ startPoint + " bytes");

								// return protocol error
								// in case content length is 0 or negative.
								if (contentLength <= 0) {
									// An item whose file is as long as or longer than startTime
									// gets status code -9 when startTime exceeds the int range,
									// and -4 otherwise.
									if (statusListener != null) {
										if (deviceSettings.startTime > Integer.MAX_VALUE) {
											statusListener
													.update(index,
															1,
															-9);
										} else {
											statusListener
													.update(index,
															1,
															-4);
										}
									}
									// Skips to the next item. Nothing is added to the downloaded
									// total.
									continue;
								}

								long availableData = getAvailableStorage();

								Logger.info("HTTP DOWNLOAD REQUEST:\n\tContent length: "
										+ contentLength
										+ " bytes"
										+ "\n\tData downloaded: "
										+ startPoint
										+ " bytes"
										+ "\n\tAvailable Storage: "
										+ availableData
										+ " bytes");

								// A value of 0 or -1 means the free space cannot be read.
								// errorCode is set before the throw so the catch reports -5.
								if (availableData <= 0) {
									errorCode = -5;
									throw new FileNotFoundException(
											"Unable to determine available space on external storage looks like SD-card is not mounted.");
								}

								// Reported as -10 when the missing bytes do not fit in the free
								// space.
								if (availableData < contentLength) {
									errorCode = -10;
									throw new FileNotFoundException(
											"Insufficient space in SD-card to download this file.");
								}

								inputStream = connection.getInputStream();

								// The stop check follows the read, so a chunk read just before a
								// stop is dropped and not written.
								while (dataDownloaded < contentLength) {

									int readBytes = inputStream.read(buffer);

									if (stopFlag != null) {
										synchronized (stopFlag.stopRequested) {
											if (stopFlag.stopRequested) {
												Logger.info("HTTP DOWNLOAD REQUEST: Stop request received.");
												break;
											}
										}
									}
									// An early end of stream resumes with a Range from the current
									// file offset, with no limit on how many times.
									if (readBytes < 0) {
										Logger.info("HTTP DOWNLOAD REQUEST: End of stream reached.");

										// Cleanup
										inputStream.close();
										connection.disconnect();

										connection = (HttpURLConnection) urlObj
												.openConnection();
										Logger.info("HTTP DOWNLOAD REQUEST:\n\tSERVER: "
												+ server
												+ deviceSettings.token
												+ "\n\tPARAMS: " + params);
										// resume after the bytes already in the file
										connection
												.setRequestProperty("Range",
														"bytes="
																+ (startPoint + dataDownloaded)
																+ "-");

										connection.setDoInput(true);
										connection
												.setConnectTimeout(20000);
										connection
												.setReadTimeout(30000);
										connection.connect();

										Logger.info("HTTP DOWNLOAD REQUEST:\n\tContent length: "
												+ contentLength
												+ " bytes"
												+ "\n\tData downloaded: "
												+ dataDownloaded + " bytes");

										inputStream = connection
												.getInputStream();
									} else {
										// Counted before the write. A failed write then reports -5
										// if the file cannot be opened and -6 for other write
										// errors.
										dataDownloaded += readBytes;
										try {
											FileOutputStream fileOutputStream = new FileOutputStream(
													destinationFilePath, true);

											fileOutputStream.write(buffer, 0,
													readBytes);
											fileOutputStream.close();
										} catch (FileNotFoundException exeption) {
											// Stays set so the outer catch reports -5 for this
											// item.
											errorCode = -5;
											throw exeption;
										} catch (IOException exeption) {
											errorCode = -6;
											throw exeption;
										}

										if (rangeListener != null) {
											// Adds the bytes finished by earlier items, the bytes
											// already on disk for this item, and the bytes
											// received in this call, against totalSize.
											currentTotalDataDownloaded = currentTotalDataAlreadyDownloaded
													+ startPoint
													+ dataDownloaded;
											rangeListener.update(
													currentTotalDataDownloaded,
													totalSize);
										}

										if (progressListener != null) {

											// Per-item progress counts the bytes already on disk,
											// so it runs from startPoint up to startTime.
											long currentData = startPoint
													+ dataDownloaded;
											long toBeData = startPoint
													+ contentLength;
											progressListener.update(index,
													currentData, toBeData);
										}

										if(timeListener != null){
											// Counts only bytes received in this call, to match
											// currentTotalDataToBeDownloaded.
											long sessionDataDownloaded = currentTotalDataAlreadyDownloaded
													+ dataDownloaded;
											//time left is taken by extrapolation of the speed and the size left
											long elapsedSecondstime = (System.currentTimeMillis()-beginTime)/1000;
											if(elapsedSecondstime > 0){
												// Remaining total divided by speed, minus the time
												// elapsed. Example: 6000 bytes to get and 2000 done
												// in 10 s gives 200 B/s, so 30 s minus 10 s leaves
												// 20 s.
												timeLeft = (long) ((float) currentTotalDataToBeDownloaded / (sessionDataDownloaded / elapsedSecondstime))
														- elapsedSecondstime;
											}else{
												timeLeft = -1;
											}

											// Sends only changed estimates. An estimate of -1 is
											// sent in the first second.
											if(lastTime != timeLeft){
												lastTime = timeLeft;
												timeListener.update(timeLeft);
											}
										}
									}
								}

								Logger.info("HTTP DOWNLOAD REQUEST: Downloaded "
										+ dataDownloaded + " bytes.");

								// Cleanup
								inputStream.close();
								connection.disconnect();

								// Counts only bytes received in this call, the same measure as the
								// to-download total.
								currentTotalDataAlreadyDownloaded = currentTotalDataAlreadyDownloaded
										+ dataDownloaded;

								if (statusListener != null) {

									boolean isDownloadCompleted = false;
									// An incomplete item reports status code 0 if a stop was
									// requested, and -8 otherwise.
									isDownloadCompleted = dataDownloaded >= contentLength;

									int statusCode = 0;

									if (!isDownloadCompleted) {
										statusCode = stopFlag.stopRequested ? 0
												: -8;
									}

									statusListener
											.update(index,
													(isDownloadCompleted) ? 0
															: 1, statusCode);
								}

							} else {

								// An item that is already complete reports full progress and
								// status 0.
								if (progressListener != null) {
									progressListener
											.update(index, startPoint, startPoint);
								}

								if (statusListener != null) {
									statusListener
											.update(index,
													0,
													0);
								}

							}

						} else {
							// The parent directory is missing and storage is unmounted, so the
							// item is reported as -5.
							errorCode = -5;
							throw new FileNotFoundException("Unable to create parent directory looks like SD-card is not mounted.");
						}
					} else {
						// Storage is not mounted before any request, so the item is reported as
						// -5.
						errorCode = -5;
						throw new FileNotFoundException(
								"Looks like SD-card is not mounted.");
					}
				} catch (FileNotFoundException exeption) {
					// FileNotFoundException is an IOException, so this handler must come first. A
					// code of 0 means no specific cause was set, and it becomes -13.
					Logger.logException(exeption);

					if (statusListener != null) {

						errorCode = errorCode == 0 ? -13
								: errorCode;

						statusListener.update(index, 1, errorCode);
					}
				} catch (IOException exeption) {
					Logger.logException(exeption);

					if (statusListener != null) {

						// Other I/O failures with no code set are reported as -8.
						errorCode = errorCode == 0 ? -8
								: errorCode;

						statusListener.update(index, 1, errorCode);
					}
				} catch (Exception exeption) {
					Logger.logException(exeption);

					// Any other exception is reported as -7 and the loop moves on to the next
					// item.
					if (statusListener != null) {
						statusListener
								.update(index,
										1,
										-7);
					}
				}
			}
		}

		// True when the bytes received in this call cover everything that was missing. Example:
		// 3600 missing and 3600 received gives true, and items already complete add 0 to both
		// sides.
		return currentTotalDataAlreadyDownloaded >= currentTotalDataToBeDownloaded;
	}

	/**
	 * Returns -1 when external storage is not mounted, otherwise the free bytes available to the
	 * app.
	 */
	public static long getAvailableStorage() {
		long result = -1;
		if (isExternalStorageMounted()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Example: 1000 available blocks of 4096 bytes give 4096000 bytes.
			result = availableBlocks * blockSize;
		}
		return result;
	}

	/**
	 * Only the mounted state counts. A read-only mount returns false.
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Always returns false.
	 */
	public static boolean isFeatureDisabled() {
		return false;
	}

}
