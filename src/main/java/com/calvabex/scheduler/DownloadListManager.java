/*
 * Keeps an in-memory list of downloaded items, each tagged with the folder it belongs to, and
 * persists each folder's share as a download_list.xml file under a base directory. loadItems
 * rebuilds the list, from one folder or from every subdirectory, using a SAX handler that
 * percent-decodes each element and keeps only items whose media file still exists. addItem and
 * removeItem change only memory; saveItems then writes one folder's items back, percent-encoded,
 * or deletes the folder's file and directory when it has none left. Folder names are stored in
 * their encodeName form.
 */
package com.calvabex.scheduler;

import app.log.Logger;

import app.netaddr.StringUtils;

import com.calvabex.upnpserver.ServerConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the downloaded items of each folder, stored in a download_list.xml file per folder.
 */
public final class DownloadListManager {

    // ---------------------- Static Methods ---------------------- //

    public static String encodeName(String s) {
        // Stays null and is returned as null only if UTF-8 is reported as unsupported.
        String encString = null;

        try {
            encString = URLEncoder.encode(s, "UTF-8");
            // URLEncoder turns spaces into '+' and leaves '*' unencoded, so both are rewritten.
            // For example, "My Show*" becomes "My%20Show%2A", which is the form used for folder
            // directory names and folderId values.
            encString = StringUtils.replace(encString, "+", "%20");
            encString = StringUtils.replace(encString, "*", "%2A");
        } catch (UnsupportedEncodingException uee) {
            Logger.logException(uee);
        }

        return encString;
    }

    // ----------------- Inner Class DownloadItem ----------------- //

    public static final class DownloadItem {

        /**
         * Only the string fields and the two header flags reach the XML written by saveItems.
         * flagged, sequence, dataVersion and state are never stored, so they return to their
         * defaults after a reload, and loadItems sets folderId from the folder name.
         */
        public String fileId = null;
        public String fileTitle = null;
        public String fileSize = null;
        public String duration = null;
        public String searchTime = null;
        public String filePath = null;
        public String folderId = null;
        public boolean flagged = false;
        public String episodeTitle = null;
        public String shortDescription = null;
        public String channelId = null;
        public int sequence = 0;

        public String showCardId = null;
        public String genre = null;
        public String rating = null;
        public String prgSvcId = null;
        public String recordingSummary = null;
        public String imageId = "";
        public String callLetter = "";
        public String regionCode = "";
        public boolean encryptedHeader = false;
        public int dataVersion = 0;
        public boolean vulkanoEncryptedHeader = false;
        public int state = 0;

        // ----------------- inner class methods ----------------- //

        @Override
        public final Object clone() throws CloneNotSupportedException {
            // Returns copy() without calling super.clone, so the class does not need to implement
            // Cloneable.
            return copy();
        }

        public final DownloadItem copy() {
            // Field-by-field copy. The String references are shared, which is harmless because
            // strings are immutable.
            DownloadItem di = new DownloadItem();
            di.fileId = fileId;
            di.fileTitle = fileTitle;
            di.fileSize = fileSize;
            di.duration = duration;
            di.searchTime = searchTime;
            di.filePath = filePath;
            di.folderId = folderId;
            di.flagged = flagged;
            di.episodeTitle = episodeTitle;
            di.shortDescription = shortDescription;
            di.channelId = channelId;
            di.sequence = sequence;

            di.showCardId = showCardId;
            di.genre = genre;
            di.rating = rating;
            di.prgSvcId = prgSvcId;
            di.recordingSummary = recordingSummary;

            di.imageId = imageId;
            di.callLetter = callLetter;
            di.regionCode = regionCode;
            di.encryptedHeader = encryptedHeader;
            di.dataVersion = dataVersion;

            di.vulkanoEncryptedHeader = vulkanoEncryptedHeader;

            di.state = state;
            return di;
        }

        /**
         * fileTitle, fileSize, folderId and recordingSummary stay null here. saveItems encodes
         * fileTitle and fileSize without a null check, so callers must set them before saving.
         */
        public DownloadItem() {
            fileId = "";
            // The "0" defaults let SearchTimeComparator parse a fresh item without a
            // NumberFormatException.
            duration = "0";
            searchTime = "0";
            filePath = "";

            flagged = false;
            episodeTitle = "";
            shortDescription = "";
            channelId = "";

            showCardId = null;
            genre = null;
            rating = null;
            prgSvcId = null;

            imageId = "";
            callLetter = "";
            regionCode = "";

        }
    }

    // ==================== Inner Class Comparators =================== //

    public static final class TitleComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            // A null or blank title falls back to the file id. An item with title "  " and id
            // "abc" therefore sorts as "abc".
            String t1 = ((DownloadItem) o1).fileTitle;
            if (t1 == null || t1.trim().equals("")) {
                t1 = ((DownloadItem) o1).fileId;
            }

            String t2 = ((DownloadItem) o2).fileTitle;
            if (t2 == null || t2.trim().equals("")) {
                t2 = ((DownloadItem) o2).fileId;
            }

            // Case is ignored, so "apple" sorts before "Banana".
            return t1.compareToIgnoreCase(t2);
        }
    }

    /**
     * The raw comparators are cast to the typed form once. The reversed forms come from
     * Collections.reverseOrder and give descending order.
     */
    static Comparator<DownloadItem> titleComparator = (Comparator<DownloadItem>) new TitleComparator();

    static Comparator<DownloadItem> reversedTitleComparator = (Comparator<DownloadItem>) Collections.reverseOrder(titleComparator);

    public static final class SearchTimeComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            // searchTime must parse as a long, or compare throws NumberFormatException.
            long t1 = Long.parseLong(((DownloadItem) o1).searchTime);
            long t2 = Long.parseLong(((DownloadItem) o2).searchTime);
            // An explicit three-way comparison instead of subtraction, which could overflow for
            // timestamps far apart.
            return (t1 < t2 ? -1 : (t1 > t2 ? 1 : 0));
        }
    }


    static Comparator<DownloadItem> searchTimeComparator = (Comparator<DownloadItem>) new SearchTimeComparator();

    static Comparator<DownloadItem> reversedSearchTimeComparator = (Comparator<DownloadItem>) Collections.reverseOrder(searchTimeComparator);

    // ==================== Inner Class DownloadListHandler =================== //
    protected final class DownloadListHandler extends DefaultHandler {

        /**
         * textBuffer gathers one element's text. currentField holds the code of the open field
         * element, or -1. parsedItems receives kept items. folderPrefix is the folder directory
         * path ending in a separator.
         */
        private StringBuilder textBuffer = null;
        private int currentField = -1;
        private Vector<DownloadItem> parsedItems = null;
        private DownloadItem currentItem = null;
        private String folderPrefix = null;

        public DownloadListHandler(Vector<DownloadItem> _list, String _prefix) {
            parsedItems = _list;
            folderPrefix = _prefix;
        }

        @Override
        public final void startDocument() throws SAXException {
            super.startDocument();
            // A fresh buffer is made for each parsed document.
            textBuffer = new StringBuilder();
        }

        @Override
        public final void startElement(String namespaceUri, String localName, String qName, Attributes attributes) throws org.xml.sax.SAXException {
            super.startElement(namespaceUri, localName, qName, attributes);

            if (localName.equals("DOWNLOAD_LIST_ITEM")) {
                // Starts a new item. Field elements that follow write into it until the next
                // DOWNLOAD_LIST_ITEM replaces it.
                currentItem = new DownloadItem();
            } else if (localName.equals("FILE_ID")) {
                currentField = 0;
            } else if (localName.equals("FILE_TITLE")) {
                currentField = 1;
            } else if (localName.equals("FILE_SIZE")) {
                currentField = 2;
            } else if (localName.equals("DURATION")) {
                currentField = 3;
            } else if (localName.equals("SEARCH_TIME")) {
                currentField = 4;
            } else if (localName.equals("FILE_PATH")) {
                currentField = 5;
            } else if (localName.equals("EPISODE_TITLE")) {
                currentField = 6;
            } else if (localName.equals("SHORT_DESCRIPTION")) {
                currentField = 7;
            } else if (localName.equals("CHANNEL_ID")) {
                currentField = 8;
            } else if (localName.equals("SHOW_CARD_ID")) {
                currentField = 9;
            } else if (localName.equals("GENRE")) {
                currentField = 10;
            } else if (localName.equals("RATING")) {
                currentField = 11;
            } else if (localName.equals("PRGSVCID")) {
                currentField = 12;
            } else if (localName.equals("RECORDING_SUMMARY")) {
                currentField = 13;
            } else if (localName.equals("ENCRYPTED_HEADER")) {
                currentField = 14;
            } else if (localName.equals("VULKANO_ENCRYPTED_HEADER")) {
                currentField = 18;
            } else if (localName.equals("IMAGE_ID")) {
                currentField = 15;
            } else if (localName.equals("CALL_LETTER")) {
                currentField = 16;
            } else if (localName.equals("REGION_CODE")) {
                currentField = 17;
            } else {
                currentField = -1;
            }
            // Clears any whitespace gathered between tags so only this element's text is decoded
            // at its end.
            textBuffer.setLength(0);
        }

        @Override
        public final void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // A SAX parser may deliver one element's text in several chunks, so the chunks are
            // appended, not assigned.
            textBuffer.append(ch, start, length);
        }

        @Override
        public final void endElement(String namespaceUri, String localName, String qName) throws SAXException {
            super.endElement(namespaceUri, localName, qName);

            switch (currentField) {
                case 0:
                    // Decoding reverses the percent-encoding written by saveItems. For example,
                    // "My%20Show" becomes "My Show".
                    currentItem.fileId = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 1:
                    currentItem.fileTitle = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 2:
                    currentItem.fileSize = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 3:
                    currentItem.duration = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 4:
                    currentItem.searchTime = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 5: {
                    // The item is only kept when its file exists in the folder.
                    String path = java.net.URLDecoder.decode(textBuffer.toString());
                    // The stored path is rebuilt from this folder's prefix, the file id and the
                    // stored extension. With prefix "/base/News/", id "abc" and stored path
                    // "/old/x/abc.mp4", it becomes "/base/News/abc.mp4". FILE_ID must come before
                    // FILE_PATH, as saveItems writes them.
                    currentItem.filePath = (new StringBuilder(String.valueOf(folderPrefix))).append(currentItem.fileId).append(path.substring(path.lastIndexOf("."))).toString();
                    if ((new File(currentItem.filePath)).exists()) {
                        // The item joins the list at FILE_PATH, before its later fields are read.
                        // Because the same object is referenced, those fields still fill it. Items
                        // without a FILE_PATH element are never added.
                        parsedItems.addElement(currentItem);
                    }
                }
                break;
                case 6:
                    currentItem.episodeTitle = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 7:
                    currentItem.shortDescription = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 8:
                    currentItem.channelId = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 9:
                    currentItem.showCardId = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 10:
                    currentItem.genre = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 11:
                    currentItem.rating = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 12:
                    currentItem.prgSvcId = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 13:
                    currentItem.recordingSummary = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 14:
                    // Only the text "true", in any case, sets the flag. Anything else, including
                    // an empty element, leaves it false.
                    currentItem.encryptedHeader = textBuffer.toString().equalsIgnoreCase("true");
                    break;
                case 15:
                    currentItem.imageId = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 16:
                    currentItem.callLetter = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 17:
                    currentItem.regionCode = java.net.URLDecoder.decode(textBuffer.toString());
                    break;
                case 18:
                    currentItem.vulkanoEncryptedHeader = textBuffer.toString().equalsIgnoreCase("true");
                    break;
                default:
                    break;
            }
            textBuffer.setLength(0);
            // Resetting means the closing DOWNLOAD_LIST_ITEM and DOWNLOAD_LIST tags match no case.
            currentField = -1;
        }
    }

    // --------------------- member variables ---------------------- //
    public Vector<DownloadItem> items = null;
    /**
     * The encoded folder name doubles as the directory name and as the folderId of loaded items.
     * baseDirectory is joined to it without a separator, so it must end with one.
     */
    private String encodedFolderName = null;
    private String baseDirectory = null;

    // ---------------------- member functions ------------------------ //
    public DownloadListManager(String base, String folder, boolean ignoreEncodedFolderName) {
        Logger.info("hava name hava name hava name hava name = " + folder);
        // When ignoreEncodedFolderName is true, the caller is passing a name that is already
        // encoded, such as a listed directory name. A null folder is stored as null.
        if (!ignoreEncodedFolderName & folder != null) {
            folder = encodeName(folder);
        }

        items = null;
        baseDirectory = base;
        encodedFolderName = folder;

        // Makes sure the base directory exists before any list file is read or written under it.
        File f = new File(baseDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Rebuilds items from disk and returns how many were kept. When onlyFolder is true, only this
     * manager's folder is read; otherwise every entry under the base directory is treated as a
     * folder. Items whose media file is missing are dropped.
     */
    public final int loadItems(boolean onlyFolder) {
        Vector<DownloadItem> localVec = null;
        SAXParserFactory spf = null;
        SAXParser parser = null;
        DownloadListHandler handler = null;
        FileInputStream fis = null;
        int count = 0;

        spf = SAXParserFactory.newInstance();
        // The old list is replaced, so items added but not saved are lost.
        items = new Vector<DownloadItem>();

        if (onlyFolder) {
            // For example, base "/data/video/" and folder "News%20Hour" give
            // "/data/video/News%20Hour/download_list.xml".
            String fileName = (new StringBuilder(String.valueOf(baseDirectory))).append(encodedFolderName).append(File.separator).append("download_list.xml").toString();
            File file = new File(fileName);
            if (file.exists()) {
                try {
                    fis = new FileInputStream(fileName);
                } catch (FileNotFoundException fnfe) {
                    Logger.logException(fnfe);
                }

                if (fis != null) {
                    try {
                        parser = spf.newSAXParser();
                    } catch (ParserConfigurationException ex) {
                        Logger.logException(ex);
                    } catch (SAXException ex) {
                        Logger.logException(ex);
                    }

                    handler = new DownloadListHandler(items, (new StringBuilder(String.valueOf(baseDirectory))).append(encodedFolderName).append(File.separator).toString());
                    try {
                        parser.parse(fis, handler);
                    } catch (SAXException saxe) {
                        Logger.logException(saxe);
                        try {
                            fis.close();
                        } catch (IOException ioex) {
                            Logger.logException(ioex);
                        }
                    } catch (IOException ex) {
                        Logger.logException(ex);
                        try {
                            fis.close();
                        } catch (IOException ioex) {
                            Logger.logException(ioex);
                        }
                    }

                    try {
                        fis.close();
                    } catch (IOException ioex) {
                        Logger.logException(ioex);
                    }
                }
            }

            // A missing or unreadable list file yields 0 items here.
            count = items.size();

            for (int x = 0; x < count; x++) {
                // Each kept item is tagged with this manager's encoded folder name.
                items.elementAt(x).folderId = encodedFolderName;
            }

            return count;
        }

        // File.list returns null when the base path is not a readable directory. The method then
        // skips the loop and returns 0.
        String[] folders = (new File(baseDirectory)).list();
        int f = 0;
        int fl = 0;
        if (folders != null) {
            fl = folders.length;
            for (f = 0; f < fl; f++) {
                // A separate vector per folder lets only that folder's items be stamped with its
                // name before they join the shared list.
                localVec = new Vector<DownloadItem>();
                String fileName = (new StringBuilder(String.valueOf(baseDirectory))).append(folders[f]).append(File.separator).append("download_list.xml").toString();
                File file = new File(fileName);
                if (file.exists()) {
                    try {
                        fis = new FileInputStream(fileName);
                    } catch (FileNotFoundException fnfe) {
                        Logger.logException(fnfe);
                    }

                    if (fis != null) {
                        try {
                            parser = spf.newSAXParser();
                        } catch (ParserConfigurationException ex) {
                            Logger.logException(ex);
                        } catch (SAXException ex) {
                            Logger.logException(ex);
                        }

                        handler = new DownloadListHandler(localVec, (new StringBuilder(String.valueOf(baseDirectory))).append(folders[f]).append(File.separator).toString());

                        try {
                            parser.parse(fis, handler);
                        } catch (SAXException saxe) {
                            Logger.logException(saxe);

                            try {
                                fis.close();
                            } catch (IOException ioex) {
                                Logger.logException(ioex);
                            }
                        } catch (IOException ex) {
                            Logger.logException(ex);
                            try {
                                fis.close();
                            } catch (IOException ioex) {
                                Logger.logException(ioex);
                            }
                        }

                        try {
                            fis.close();
                        } catch (IOException ioex) {
                            Logger.logException(ioex);
                        }
                    }

                    int size = localVec.size();

                    for (int s = 0; s < size; s++) {
                        DownloadItem dItem = localVec.elementAt(s);
                        // The folderId is the directory name as it appears on disk, which is
                        // already in encoded form.
                        dItem.folderId = folders[f];
                        items.addElement(dItem);
                    }
                }
            }

            return items.size();
        }

        count = items.size();
        return count;
    }

    /**
     * Appends without checking for duplicates and always returns 1. items must already exist, so
     * loadItems has to run first. Nothing reaches disk until saveItems is called.
     */
    public final int addItem(DownloadItem dItem) {
        items.add(dItem);
        return 1;
    }

    /**
     * Removes the first item matching the folder and file id. When the folder has no items left, its list file and
     * directory are deleted.
     */
    public final void removeItem(String folder, String fileId) {
        // The folder is passed in plain form and encoded here to match the stored folderId.
        String encodedFolder = encodeName(folder);
        String fileName = null;
        File file = null;
        int count = items.size();

        for (int i = 0; i < count; i++) {
            DownloadItem dItem = items.elementAt(i);
            if (dItem.fileId.equals(fileId) && dItem.folderId.equals(encodedFolder)) {
                // Removing shifts later elements down, but the loop breaks right after, so only
                // the first match goes.
                dItem = items.remove(i);

                // When this was the folder's last item, its list file is deleted, then its
                // directory. Deleting the directory fails while other files, such as media files,
                // remain in it.
                if (countInFolder(dItem.folderId) <= 0) {
                    fileName = (new StringBuilder(String.valueOf(baseDirectory))).append(encodedFolder).append(File.separator).append("download_list.xml").toString();
                    file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }

                    String parentDir = file.getParent();
                    file = new File(parentDir);
                    if (!file.delete()) {
                        Logger.error("Directory " + parentDir + " could not be deleted. It may not be empty!");
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes every item of the given plain-named folder to that folder's list file and returns the
     * loop index reached. Returns 0 when the folder has no items, or when the file cannot be
     * opened or closed.
     */
    public final int saveItems(String folder, ServerConnector sc) {
        String fileName = null;
        String parentDir = null;
        File file = null;
        FileWriter writer = null;
        String encodedFolder = encodeName(folder);

        // An empty folder keeps no list. The file and the directory, if empty, are removed instead
        // of writing an empty list.
        if (countInFolder(encodedFolder) <= 0) {
            fileName = (new StringBuilder(String.valueOf(baseDirectory))).append(encodedFolder).append(File.separator).append("download_list.xml").toString();
            file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }

            parentDir = file.getParent();
            File parentFile = new File(parentDir);
            if (parentFile.exists()) {
                if (!parentFile.delete()) {
                    Logger.error("Directory " + parentDir + " could not be deleted. It may not be empty!");
                }
            }

            return 0;
        }

        try {
            fileName = (new StringBuilder(String.valueOf(baseDirectory))).append(encodedFolder).append(File.separator).append("download_list.xml").toString();
            File parentFile = new File(fileName);
            File folderDir = new File(parentFile.getParent());
            // Creates the folder directory first, so FileWriter can create the file inside it.
            folderDir.mkdirs();
            writer = new FileWriter(fileName);
        } catch (IOException ioex) {
            Logger.logException(ioex);
            return 0;
        }

        // Index reached in the item list; it is the returned value.
        int i = 0;

        try {
            // Every value below is percent-encoded and the flags are plain words, so the file is
            // ASCII and matches the UTF-8 declaration whatever charset FileWriter uses.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.write("<DOWNLOAD_LIST>");

            int count = items.size();
            // After a full pass, i equals items.size() across all folders. For example, 5 items
            // with 2 in this folder return 5.
            for (i = 0; i < count; i++) {
                DownloadItem dItem = items.elementAt(i);

                // Items of other folders stay in memory but are not written to this file.
                if (!dItem.folderId.equals(encodedFolder)) {
                    continue;
                }

                writer.write("<DOWNLOAD_LIST_ITEM>");
                // These fields are encoded without a null check, so each one must be non-null
                // here.
                writer.write("<FILE_ID>" + (java.net.URLEncoder.encode(dItem.fileId, "UTF-8")).replaceAll("\\+", "%20") + "</FILE_ID>");
                writer.write("<FILE_TITLE>" + (java.net.URLEncoder.encode(dItem.fileTitle, "UTF-8")).replaceAll("\\+", "%20") + "</FILE_TITLE>");
                writer.write("<FILE_SIZE>" + (java.net.URLEncoder.encode(dItem.fileSize, "UTF-8")).replaceAll("\\+", "%20") + "</FILE_SIZE>");
                writer.write("<DURATION>" + (java.net.URLEncoder.encode(dItem.duration, "UTF-8")).replaceAll("\\+", "%20") + "</DURATION>");
                writer.write("<SEARCH_TIME>" + (java.net.URLEncoder.encode(dItem.searchTime, "UTF-8")).replaceAll("\\+", "%20") + "</SEARCH_TIME>");
                writer.write("<EPISODE_TITLE>" + (java.net.URLEncoder.encode(dItem.episodeTitle, "UTF-8")).replaceAll("\\+", "%20") + "</EPISODE_TITLE>");
                writer.write("<SHORT_DESCRIPTION>" + (java.net.URLEncoder.encode(dItem.shortDescription, "UTF-8")).replaceAll("\\+", "%20") + "</SHORT_DESCRIPTION>");
                writer.write("<CHANNEL_ID>" + (java.net.URLEncoder.encode(dItem.channelId, "UTF-8")).replaceAll("\\+", "%20") + "</CHANNEL_ID>");
                // FILE_PATH comes after FILE_ID because the handler rebuilds the path from the id.
                writer.write("<FILE_PATH>" + (java.net.URLEncoder.encode(dItem.filePath, "UTF-8")).replaceAll("\\+", "%20") + "</FILE_PATH>");


                // Write showCardId element.
                String showCardIdValue = dItem.showCardId != null ? dItem.showCardId : "";
                // A null value is written as an empty element and reads back as "", not null.
                String encodedshowCardId = (java.net.URLEncoder.encode(showCardIdValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<SHOW_CARD_ID>").append(encodedshowCardId).append("</SHOW_CARD_ID>").toString());
                // Write genre element.
                String genreValue = dItem.genre != null ? dItem.genre : "";
                String encodedGenre = (java.net.URLEncoder.encode(genreValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<GENRE>").append(encodedGenre).append("</GENRE>").toString());
                // Write rating element.
                String ratingValue = dItem.rating != null ? dItem.rating : "";
                String encodedRating = (java.net.URLEncoder.encode(ratingValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<RATING>").append(encodedRating).append("</RATING>").toString());
                // Write prgSvcId element.
                String prgSvcIdValue = dItem.prgSvcId != null ? dItem.prgSvcId : "";
                String encodedPrgSvcId = (java.net.URLEncoder.encode(prgSvcIdValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<PRGSVCID>").append(encodedPrgSvcId).append("</PRGSVCID>").toString());
                // Write recordingSummary element.
                String summaryValue = dItem.recordingSummary != null ? dItem.recordingSummary : "";
                String encodedSummary = (java.net.URLEncoder.encode(summaryValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<RECORDING_SUMMARY>").append(encodedSummary).append("</RECORDING_SUMMARY>").toString());

                // imageId
                String imageIdValue = dItem.imageId != null ? dItem.imageId : "";
                String encodedImageId = (java.net.URLEncoder.encode(imageIdValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<IMAGE_ID>").append(encodedImageId).append("</IMAGE_ID>").toString());

                // callLetter
                String callLetterValue = dItem.callLetter != null ? dItem.callLetter : "";
                String encodedCallLetter = (java.net.URLEncoder.encode(callLetterValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<CALL_LETTER>").append(encodedCallLetter).append("</CALL_LETTER>").toString());

                // regionCode
                String regionCodeValue = dItem.regionCode != null ? dItem.regionCode : "";
                String encodedRegionCode = (java.net.URLEncoder.encode(regionCodeValue, "UTF-8")).replaceAll("\\+", "%20");
                writer.write(new StringBuilder("<REGION_CODE>").append(encodedRegionCode).append("</REGION_CODE>").toString());

                // encryptionHeader field.
                String encryptedHeader = dItem.encryptedHeader == true ? "true" : "false";
                // Written as "true" or "false", which the handler reads back with
                // equalsIgnoreCase.
                writer.write(new StringBuilder("<ENCRYPTED_HEADER>").append(encryptedHeader).append("</ENCRYPTED_HEADER>").toString());
                Logger.error("isVulkanoEncrypted isVulkanoEncryptedisVulkanoEncrypted isVulkanoEncrypted = " + dItem.vulkanoEncryptedHeader);
                String isVulkanoEncrypted = dItem.vulkanoEncryptedHeader == true ? "true" : "false";
                writer.write(new StringBuilder("<VULKANO_ENCRYPTED_HEADER>").append(isVulkanoEncrypted).append("</VULKANO_ENCRYPTED_HEADER>").toString());

                writer.write("</DOWNLOAD_LIST_ITEM>");
            }

            writer.write("</DOWNLOAD_LIST>");
        } catch (IOException ioex) {
            Logger.logException(ioex);
            return i;
        }

        try {
            writer.close();
        } catch (IOException ioex) {
            Logger.logException(ioex);
            // A close failure returns 0 even though the items were written.
            return 0;
        }

        if (sc != null) {
            // The connector is notified only after the file was written and closed.
            sc.send(17, null);
        }

        return i;
    }

    /**
     * Counts instead of returning a boolean, because addItem allows duplicates of the same folder
     * and file id.
     */
    public final int countMatchingItems(String folder, String fileId) {
        String encodedFolder = encodeName(folder);
        int count = 0;

        int size = items.size();
        for (int i = 0; i < size; i++) {
            DownloadItem dItem = items.elementAt(i);
            if (dItem.folderId.equals(encodedFolder) && dItem.fileId.equals(fileId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires an exact full-path match and returns the first one, or null when none matches.
     */
    public final DownloadItem findByPath(String path) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            DownloadItem dItem = items.elementAt(i);
            if (dItem.filePath.equals(path)) {
                return dItem;
            }
        }
        return null;
    }

    /**
     * Checks whether the given file name contains the path of any item without its extension.
     *
     * @param pFileName the file name to check
     * @return true when a matching item exists
     */
    public final boolean hasFileMatching(String pFileName) {
        DownloadItem di = null;
        boolean hasFileMatching = false;
        for (int i = 0; items != null && i < items.size(); i++) {
            di = items.elementAt(i);
            // The last four characters are cut off, for example ".mp4". A path
            // "/base/News/abc.mp4" becomes "/base/News/abc", which is contained in
            // "/base/News/abc_small.jpg".
            if (pFileName.contains(di.filePath.substring(0, di.filePath.length() - 4))) {
                hasFileMatching = true;
                break;
            }
        }
        return hasFileMatching;
    }

    /**
     * Compares the argument as given, so callers pass the encoded folder name, unlike removeItem
     * and countMatchingItems, which encode it themselves.
     */
    public final int countInFolder(String folder) {
        int count = 0;

        int size = items.size();
        for (int i = 0; i < size; i++) {
            DownloadItem dItem = items.elementAt(i);
            if (dItem.folderId.equals(folder)) {
                count++;
            }
        }

        return count;
    }
}
