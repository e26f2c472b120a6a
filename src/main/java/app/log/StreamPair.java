/*
 * Holds one file input stream and one output stream, both null until assigned.
 */
package app.log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class StreamPair
{
	public FileInputStream input = null;
	public FileOutputStream output = null;

	public StreamPair() {

	}
}
