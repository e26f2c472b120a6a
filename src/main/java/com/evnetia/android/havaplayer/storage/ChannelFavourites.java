/*
 * Keeps lists of favourite channels as small XML files under basePath, with one file for each
 * oemId and fileId pair. Every public call reads the whole file through loadFavourites, so no list
 * is kept in memory between calls. Add and remove then rewrite the whole file through
 * saveFavourites. The first read of a new pair creates an empty Favourites document and returns an
 * empty list.
 */
package com.evnetia.android.havaplayer.storage;

import android.util.Xml;

import app.log.Logger;
import com.calvabex.scheduler.DownloadListManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class ChannelFavourites {


	/**
	 * One favourite as stored in an Item element, with each field mapped to one attribute; every
	 * field except regionCode reads back as null when its attribute is missing.
	 */
	public final class FavouriteItem {
		public String channelNumbers = null;
		public String programServiceId = null;
		public String sourceId = null;
		public String sourceName = null;
		public String imageId = null;
		public String callLetter = null;
		/**
		 * Defaults to an empty string, which loading keeps when the attribute is missing.
		 */
		public String regionCode = "";
	}


	private String basePath = null;


	public ChannelFavourites(String basePath) {
		this.basePath = basePath;
	}


	/**
	 * Reads the list, appends the item and writes the list back. It does not check for an existing
	 * programServiceId, so adding one twice stores two items. Returns false only when the rewrite
	 * fails.
	 */
	public boolean addFavourite(String oemId, int fileId, FavouriteItem item) {

		Vector<FavouriteItem> list = loadFavourites(oemId, fileId);
		list.addElement(item);

		return saveFavourites(oemId, fileId, list);
	}


	/**
	 * Only the first item whose programServiceId matches is removed. The file is rewritten even
	 * when nothing matched, so the result reflects the write rather than whether an item was
	 * found.
	 */
	public boolean removeFavourite(String oemId, int fileId, String programServiceId) {

		Vector<FavouriteItem> list = loadFavourites(oemId, fileId);

		int length = list.size();

		for (int i = 0; i < length; i++) {

			if (programServiceId.equals(list.elementAt(i).programServiceId)) {

				// Breaking right after the removal keeps the loop from reading past the list,
				// which is now length - 1 long.
				list.removeElementAt(i);
				break;
			}
		}


		return saveFavourites(oemId, fileId, list);
	}


	/**
	 * Scans a fresh load of the file, so a read error yields an empty or partial list and can
	 * report false for a stored favourite.
	 */
	public boolean hasFavourite(String oemId, int fileId, String programServiceId) {
		Vector<FavouriteItem> list = loadFavourites(oemId, fileId);

		int length = list.size();

		boolean result = false;

		for (int i = 0; i < length; i++) {

			if (programServiceId.equals(list.elementAt(i).programServiceId)) {

				result = true;
				break;

			}
		}

		return result;
	}


	/**
	 * Builds a new list on each call from the Item elements in document order. Any parse or I/O
	 * error is logged, and the items read before it are still returned, so callers cannot tell an
	 * unreadable file from an empty one.
	 */
	public Vector<FavouriteItem> loadFavourites(String oemId, int fileId) {

		Vector<FavouriteItem> vector = new Vector<FavouriteItem>();
		XmlPullParser pullParser = Xml.newPullParser();

		File xmlFile = new File(favouriteFilePath(oemId, fileId));

		/* See if we have a file to work with and touch if not */
		ensureFileExists(xmlFile);

		InputStream inputStream = null;

		try {

			inputStream = new FileInputStream(xmlFile);

			pullParser.setInput(inputStream, null);

			int eventType = pullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

					case XmlPullParser.START_TAG:
						String tag = pullParser.getName();

						// The root Favourites element and any other tag are passed over; only Item
						// start tags produce entries.
						if (tag.equals("Item")) {

							FavouriteItem item = new FavouriteItem();

							item.channelNumbers = pullParser.getAttributeValue(null, "ChannelNumbers");
							item.programServiceId = pullParser.getAttributeValue(null, "ProgramServiceID");
							item.sourceId = pullParser.getAttributeValue(null, "SourceID");
							item.sourceName = pullParser.getAttributeValue(null, "SourceName");
							item.imageId = pullParser.getAttributeValue(null, "ImageID");
							item.callLetter = pullParser.getAttributeValue(null, "CallLetter");
							String regionCode = pullParser.getAttributeValue(null, "RegionCode");
							if (regionCode != null) {
								item.regionCode = regionCode;
							}

							vector.addElement(item);
						}

						break;

					default:
						break;

				}

				eventType = pullParser.next();

			}

		} catch (Exception e) {

			Logger.logException(e);


		} finally {

			try {
				// inputStream stays null if opening the file throws, in which case there is
				// nothing to close.
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioe) {
				Logger.logException(ioe);
			}

		}


		return vector;

	}


	/**
	 * Replaces the file with the full list; opening the FileOutputStream truncates it first.
	 * Returns false on any exception from opening or writing.
	 */
	private boolean saveFavourites(String oemId, int fileId, Vector<FavouriteItem> list) {

		File xmlFile = new File(favouriteFilePath(oemId, fileId));

		XmlSerializer xmlSerializer = Xml.newSerializer();

		FileOutputStream outputStream = null;

		try {

			outputStream = new FileOutputStream(xmlFile);

			xmlSerializer.setOutput(outputStream, null);
			xmlSerializer.startDocument("UTF-8", true);

			xmlSerializer.startTag(null, "Favourites");

			FavouriteItem item = null;
			int length = list.size();

			for (int i = 0; i < length; i++) {

				item = list.elementAt(i);

				xmlSerializer.startTag(null, "Item");
				xmlSerializer.attribute(null, "ChannelNumbers", item.channelNumbers);
				xmlSerializer.attribute(null, "ProgramServiceID", item.programServiceId);
				xmlSerializer.attribute(null, "SourceID", item.sourceId);
				xmlSerializer.attribute(null, "SourceName", item.sourceName);
				xmlSerializer.attribute(null, "ImageID", item.imageId);
				xmlSerializer.attribute(null, "CallLetter", item.callLetter);
				xmlSerializer.attribute(null, "RegionCode", item.regionCode);

				xmlSerializer.endTag(null, "Item");

			}

			xmlSerializer.endTag(null, "Favourites");
			xmlSerializer.endDocument();
			xmlSerializer.flush();


		} catch (Exception e) {

			Logger.logException(e);
			return false;

		} finally {

			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				Logger.logException(ioe);
			}

		}

		return true;
	}

	private String favouriteFilePath(String oemId, int fileId) {
		// For example, a basePath of /sdcard/fav and a fileId of 3 give /sdcard/fav, a separator,
		// the encoded oemId and then _3.xml.
		return basePath + File.separator + DownloadListManager.encodeName(oemId) + "_" + fileId + ".xml";
	}


	private static boolean ensureFileExists(File file) {

		boolean result = true;

		// Writes an empty Favourites root so the parser sees a complete document instead of an
		// empty file; an existing file is left untouched.
		if (!file.exists()) {

			XmlSerializer xmlSerializer = Xml.newSerializer();
			FileOutputStream outputStream = null;

			try {

				outputStream = new FileOutputStream(file);

				xmlSerializer.setOutput(outputStream, null);
				xmlSerializer.startDocument("UTF-8", true);
				xmlSerializer.startTag(null, "Favourites");
				xmlSerializer.endTag(null, "Favourites");
				xmlSerializer.endDocument();
				xmlSerializer.flush();

			} catch (Exception e) {

				result = false;
				Logger.logException(e);

			} finally {

				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException ioe) {
					Logger.logException(ioe);
				}

			}

		}

		return result;

	}


}
