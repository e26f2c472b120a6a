/*
 * Base for stores kept in one app-private file, whose name is the given name passed through
 * DownloadListManager.encodeName. openStream recreates a missing file with the subclass's
 * writeDefault and then retries once. A second failure is rethrown unchecked.
 */
package com.evnetia.android.havaplayer.storage;

import android.content.Context;

import com.calvabex.scheduler.DownloadListManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileBackedStore<T> {

	final String fileName;

	protected FileBackedStore(String name) {
		this.fileName = DownloadListManager.encodeName(name);
	}

	public abstract void writeDefault(Context context);

	protected final InputStream openStream(Context context) {
		FileInputStream r;
		try {
			try {
				r = context.openFileInput(fileName);
			} catch (FileNotFoundException fnfe) {
				writeDefault(context);
				r = context.openFileInput(fileName);
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		return r;
	}

}
