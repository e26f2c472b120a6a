/*
 * Saves and restores the list of HavaEntry devices in devicelist.xml, as a devices root with one
 * device element per entry and one child element per property. Loading goes through openStream,
 * which creates an empty list file on first use, and any parse failure rewrites that empty
 * default. Saving always replaces the whole file. Child element names differ from the HavaEntry
 * properties they carry, for example password holds the ip value and oemID the description, so
 * both methods must keep the same pairing.
 */
package com.evnetia.android.havaplayer.storage;

import android.content.Context;
import android.util.Xml;

import app.log.Logger;
import com.evnetia.android.havaplayer.device.HavaEntry;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class DeviceListStore extends FileBackedStore<List<HavaEntry>> {

	public DeviceListStore() {
		super("devicelist.xml");
	}

	@Override
	public void writeDefault(Context context) {
		// The default is an empty devices element, written by saving a null list.
		saveDevices(context, null);
	}

	/**
	 * Returns null if reading fails before the first parser event, and otherwise a list of the
	 * complete device elements. Tag names match in any case.
	 */
	public List<HavaEntry> loadDevices(Context context) {

		List<HavaEntry> list = null;
		HavaEntry entry = null;
		XmlPullParser pullParser = Xml.newPullParser();
		InputStream is = null;
		boolean devicesTagFound = false;

		try {

			is = openStream(context);
			pullParser.setInput(is, null);
			int eventType = pullParser.getEventType();

			// Parsing stops at the closing devices tag, so anything after it is ignored.
			while (eventType != XmlPullParser.END_DOCUMENT && !devicesTagFound) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					list = new ArrayList<>();
				} else if (eventType == XmlPullParser.START_TAG) {
					String tag = pullParser.getName();
					if (tag.equalsIgnoreCase("device")) {

						entry = new HavaEntry();

					} else if (entry != null) {

						if (tag.equalsIgnoreCase("name")) {

							entry.setName(pullParser.nextText());

						} else if (tag.equalsIgnoreCase("password")) {

							entry.setIp(pullParser.nextText());

						} else if (tag.equalsIgnoreCase("isDefault")) {

							// A boolean child is true only for the text true in any case; any
							// other text, including empty text, reads as false.
							entry.setSelected(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("isEpgDisabled")) {

							entry.setAutoSideload(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("isDvrDisabled")) {

							entry.setAslLocal(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("isLocalRecordingDisabled")) {

							entry.setRemote(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("oemID")) {

							entry.setDescription(pullParser.nextText());

						} else if (tag.equalsIgnoreCase("isHava")) {

							entry.setEnabled(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("isLocalViewingSupported")) {

							entry.setVisible(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("isHD")) {

							entry.setHidden(pullParser.nextText().equalsIgnoreCase("true"));

						} else if (tag.equalsIgnoreCase("profileSelected")) {

							// A non-numeric profileSelected throws NumberFormatException, which
							// lands in the catch and resets the file to an empty list.
							entry.setType(Integer.parseInt(pullParser.nextText()));

						}

					}
				} else if (eventType == XmlPullParser.END_TAG) {

					String tag = pullParser.getName();
					if (tag.equalsIgnoreCase("device") && entry != null) {

						// Entries join the list only at their closing device tag, so a device cut
						// off by an error is dropped.
						list.add(entry);
					} else if (tag.equalsIgnoreCase("devices")) {

						devicesTagFound = true;

					}

				}

				eventType = pullParser.next();

			}

			is.close();

		} catch (Exception e) {

			Logger.logException(e);

			Logger.error("Malformed XML: " + fileName);
			// Overwrites the unreadable file with an empty list, while this call still returns
			// what was read before the error.
			writeDefault(context);


		}

		return list;
	}


	/**
	 * Mode 0 (MODE_PRIVATE) overwrites the file. If the file cannot be opened, the error is logged
	 * and the write is skipped. Later serializer errors are rethrown unchecked, and these pass out
	 * through writeDefault and out of loadDevices's catch.
	 */
	public void saveDevices(Context c, List<HavaEntry> l) {

		XmlSerializer s = Xml.newSerializer();
		OutputStream os;
		OutputStreamWriter w;

		try {
			os = c.openFileOutput(fileName, 0);
			w = new OutputStreamWriter(os);
		} catch (FileNotFoundException e) {
			Logger.error("File not found: aborting write");
			Logger.logException(e);
			return;
		}

		try {
			s.setOutput(w);
			s.startDocument("UTF-8", true);
			s.startTag("", "devices");
			// A null list writes only the empty root, which is the default form.
			if (l != null) {
				for (HavaEntry i : l) {

					s.startTag("", "device");

					s.startTag("", "name");
					s.text(i.getName());
					s.endTag("", "name");

					s.startTag("", "password");
					s.text(i.getIp());
					s.endTag("", "password");

					s.startTag("", "isDefault");
					s.text(i.isSelected() ? "true" : "false");
					s.endTag("", "isDefault");

					s.startTag("", "isEpgDisabled");
					s.text(i.isAutoSideload() ? "true" : "false");
					s.endTag("", "isEpgDisabled");

					s.startTag("", "isDvrDisabled");
					s.text(i.isAslLocal() ? "true" : "false");
					s.endTag("", "isDvrDisabled");

					s.startTag("", "oemID");
					s.text(i.getDescription());
					s.endTag("", "oemID");

					s.startTag("", "isLocalRecordingDisabled");
					s.text(i.isRemote() ? "true" : "false");
					s.endTag("", "isLocalRecordingDisabled");

					s.startTag("", "isHava");
					s.text(i.isEnabled() ? "true" : "false");
					s.endTag("", "isHava");

					s.startTag("", "isLocalViewingSupported");
					s.text(i.isVisible() ? "true" : "false");
					s.endTag("", "isLocalViewingSupported");

					s.startTag("", "isHD");
					s.text(i.isHidden() ? "true" : "false");
					s.endTag("", "isHD");

					s.startTag("", "profileSelected");
					s.text(i.getType() + "");
					s.endTag("", "profileSelected");

					s.endTag("", "device");
				}
			}

			s.endTag("", "devices");
			s.endDocument();
			s.flush();

			w.close();
			os.close();

		} catch (Exception e) {

			throw new RuntimeException(e);

		}

	}

}
