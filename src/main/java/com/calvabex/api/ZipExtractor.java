/*
 * Unpacks a zip file from the app's private file storage into a directory obtained from
 * context.getDir, one entry at a time. A shared StopFlag can halt the work between bytes.
 * entryFile keeps every output path inside the target directory.
 */
package com.calvabex.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.log.Logger;
import com.calvabex.common.StopFlag;

/**
 * Extract a zip-compressed data file and unzips it's content to the
 * application folder given by the folder name.
 */
public final class ZipExtractor {
	private String fileName;

	private String dirName;

	/**
	 * Create a ZipExtractor file to decompress
	 * 
	 * @param fileName
	 *            name of the file
	 * @param folderName
	 *            name of the folder where extracted data will be stored
	 */
	public ZipExtractor(String fileName, String folderName) {
		this.fileName = fileName;
		this.dirName = folderName;
	}

	/**
	 * Extract file
	 * 
	 * @param context
	 *            Context of the application
	 * @param stopFlag
	 *            Flag that can stop this operation
	 * @return True if file was extracted correctly, false otherwise
	 */

	public final boolean unzip(android.content.Context context, StopFlag stopFlag)
			throws IOException {
		boolean isSuccess = false;
		// Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if it does not exist.
		File folder = context.getDir(this.dirName, 0);

		FileInputStream inputStream = context.openFileInput(this.fileName);
		ZipInputStream inputZipStream = new ZipInputStream(inputStream);
		try {
			// The flag is checked before each entry and before each byte. A null flag means the
			// extraction runs to the end.
			while ((stopFlag == null || stopFlag.stopRequested == false)) {
				ZipEntry entry = inputZipStream.getNextEntry();
				if (entry == null) {
					break;
				}
				if (entry.isDirectory()) {
					Logger.error("FIXME:: IMO subfolders must not be present. Folder name = "
							+ entry.getName());
					entryFile(folder, entry.getName()).mkdir();
				} else {
					File outputFile = entryFile(folder, entry.getName());

					BufferedOutputStream outputStream = new BufferedOutputStream(
							new FileOutputStream(outputFile), 32768);
					// A new buffer per entry works because ZipInputStream reports end of stream at
					// the end of each entry, so the buffer cannot read into the next one.
					BufferedInputStream buf = new BufferedInputStream(inputZipStream, 32768);

					int c = buf.read();
					while (c != -1 && (stopFlag == null || stopFlag.stopRequested == false)) {
						outputStream.write(c);
						c = buf.read();
					}
					outputStream.flush();
					outputStream.close();
					inputZipStream.closeEntry();
				}
			}
			inputZipStream.close();
		} catch (IOException e) {
			Logger.logException(e);			
			throw e;
		}
		// After a stop this returns false and leaves files already written in place, including a
		// partly written one.
		if (stopFlag == null || stopFlag.stopRequested == false) {
			isSuccess = true;
		}
		return isSuccess;
	}

	private static File entryFile(File folder, String name) throws IOException {
		File file = new File(folder, name);
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve "..". With base /d/out, "sub/../a.txt" gives /d/out/a.txt and
		// passes, while "../a.txt" gives /d/a.txt and is rejected. Adding the separator stops
		// /d/outer from matching the prefix /d/out.
		if (!path.equals(base) && !path.startsWith(base + File.separator)) {
			throw new IOException("Zip entry outside target folder: " + name);
		}
		return file;
	}

}
