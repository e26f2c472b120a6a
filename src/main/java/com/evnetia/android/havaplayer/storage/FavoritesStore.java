/*
 * Persists favourite key mappings as a favorites root with one map element per array slot, each
 * carrying indx, ch and li attributes. Loading writes the stored values into the caller's KeyState
 * array in place and returns that same array. Slots missing from the file keep their prior values.
 * A malformed file is dumped to the log and replaced by an empty favorites document.
 */
package com.evnetia.android.havaplayer.storage;

import android.content.Context;
import android.util.Xml;

import app.hava.KeyState;
import app.log.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class FavoritesStore extends FileBackedStore<KeyState[]> {

	public FavoritesStore(String name) {
		super(name);
	}

	@Override
	public void writeDefault(Context context) {
		saveChannelMap(context, null);
	}

	/**
	 * Child ch and li elements inside a map override its attributes, and parsing ends at the
	 * closing favorites tag. An indx outside the array or a non-numeric value throws and jumps to
	 * the catch, and slots already filled stay set.
	 */
	public KeyState[] loadChannelMap(Context context, KeyState[] favourites) {

		int index = -1;

		XmlPullParser pullParser = Xml.newPullParser();
		InputStream is = null;
		boolean mapTagFound = false;
		boolean finished = false;

		try {

			is = openStream(context);
			pullParser.setInput(is, null);
			int eventType = pullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !finished) {

				switch (eventType) {

					case XmlPullParser.START_TAG: {
						String tag = pullParser.getName();
						if (tag.equalsIgnoreCase("map")) {

							mapTagFound = true;
							index = Integer.parseInt(pullParser.getAttributeValue("", "indx"));
							favourites[index].code = Integer.parseInt(pullParser.getAttributeValue("", "ch"));
							favourites[index].pendingCode = Integer.parseInt(pullParser.getAttributeValue("", "li"));

						} else if (mapTagFound) {

							if (tag.equalsIgnoreCase("ch")) {
								favourites[index].code = Integer.parseInt(pullParser.nextText());
							} else if (tag.equalsIgnoreCase("li")) {
								favourites[index].pendingCode = Integer.parseInt(pullParser.nextText());
							}

						}

						break;
					}
					case XmlPullParser.END_TAG: {
						String tag = pullParser.getName();
						if (tag.equalsIgnoreCase("map") && mapTagFound) {

							index = -1;
							mapTagFound = false;

						} else if (tag.equalsIgnoreCase("favorites")) {
							finished = true;
						}
						break;
					}

					default:
						break;

				}

				eventType = pullParser.next();
			}

			is.close();

		} catch (Exception e) {

			Logger.logException(e);

			Logger.error("Malformed XML: " + fileName);

			try {

				is.close();

				is = context.openFileInput(fileName);

				byte[] buffer = new byte[4096];

				// Logs the raw file in chunks of up to 4096 bytes so the malformed content can be
				// seen before it is overwritten.
				while (is.available() > 0) {

					int len = is.read(buffer);

					Logger.error("" + new String(buffer, 0, len));

				}

				is.close();

			} catch (IOException ioe) {

				Logger.logException(ioe);

			}


			writeDefault(context);


		}

		return favourites;
	}


	/**
	 * At most 168 slots are written: an array of 200 writes indices 0 to 167, and an array of 50
	 * writes 0 to 49. A null array writes only the empty root.
	 */
	public void saveChannelMap(Context c, KeyState[] favourites) {

		FileOutputStream os;
		XmlSerializer s = Xml.newSerializer();
		OutputStreamWriter w;

		try {
			os = c.openFileOutput(fileName, 0);
			w = new OutputStreamWriter(os);
		} catch (FileNotFoundException e) {
			Logger.logException(e);
			Logger.error("File not found: aborting write");
			return;
		}

		try {
			s.setOutput(w);
			s.startDocument("UTF-8", true);
			s.startTag("", "favorites");
			if (favourites != null) {

				int len = 168;

				if (len >= favourites.length) {
					len = favourites.length;
				}

				for (int i = 0; i < len; i++) {
					s.startTag("", "map");
					s.attribute("", "indx", "" + i);
					s.attribute("", "ch", "" + favourites[i].code);
					s.attribute("", "li", "" + favourites[i].pendingCode);
					s.endTag("", "map");
				}
			}

			s.endTag("", "favorites");
			s.endDocument();
			s.flush();
			w.close();

		} catch (Exception e) {

			// Serializer failures are rethrown unchecked, while a file that cannot be opened is
			// only logged.
			throw new RuntimeException(e);

		}

	}

}
