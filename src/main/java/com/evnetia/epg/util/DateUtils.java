/*
 * Converts and compares the Calendar values that EPG requests and responses carry: it parses
 * "yyyy-MM-dd HH:mm:ss" text, formats for output, shifts by minutes, tests a time against a window
 * and finds a request in a cache by its start time. utcCopy gives compareToWindow working copies,
 * so building the window bounds never moves the caller's Calendar. The formatter and the
 * comparator are static and shared by every caller.
 */
package com.evnetia.epg.util;

import com.evnetia.epg.EpgRequest;
import com.evnetia.epg.EpgResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

public final class DateUtils {

	/**
	 * Output pattern has a comma and no seconds, so formatDateTime's text cannot be read back by
	 * parseDateTime.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
	/**
	 * Orders EpgResponse objects by the start Calendar held in their request argument.
	 */
	public static Comparator<EpgResponse> entryComparator = new TimeComparator();
	
	public static void addMinutes (Calendar calendar, int minutes) {
		calendar.add(Calendar.MINUTE, minutes);
	}
	
	/**
	 * The copy holds the same instant as the argument, so adding minutes to it leaves the argument
	 * untouched.
	 */
	public final static Calendar utcCopy (Calendar calendar) {
		
		Calendar retval = Calendar.getInstance();
		retval.set(Calendar.ZONE_OFFSET, 0);
		retval.setTime(calendar.getTime());
		
		return retval;
	}
	
	public final static String formatDateTime (Calendar calendar) {
		return dateFormat.format(calendar.getTime());                         
	}
	
	/**
	 * Expects "yyyy-MM-dd HH:mm:ss", with anything after a '+' dropped, e.g. "2020-03-05
	 * 14:30:00+01" gives 5 March 14:30:00; milliseconds are set to zero. Missing parts
	 * throw NoSuchElementException, non-digits throw NumberFormatException.
	 */
	public final static Calendar parseDateTime (String theDate) {

		Calendar calendar = Calendar.getInstance();
		// Setting ZONE_OFFSET explicitly makes the parsed fields count as offset-zero time rather
		// than default-zone time.
		calendar.set(Calendar.ZONE_OFFSET, 0);
		
		StringTokenizer tokenizer = new StringTokenizer(theDate, "+");
		theDate = tokenizer.nextToken();
		
		tokenizer = new StringTokenizer(theDate, " ");
		// The first space-separated token is the date, and the same tokenizer gives the time part
		// at the next step.
		theDate = tokenizer.nextToken();
		
		StringTokenizer dateTokenizer = new StringTokenizer(theDate, "-");
		calendar.set(Calendar.YEAR, Integer.parseInt(dateTokenizer.nextToken()));
		// Calendar months start at zero, so "03" becomes 2.
		calendar.set(Calendar.MONTH, Integer.parseInt(dateTokenizer.nextToken()) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTokenizer.nextToken()));
		
		theDate = tokenizer.nextToken();
		tokenizer = new StringTokenizer(theDate, ":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokenizer.nextToken()));
		calendar.set(Calendar.MINUTE, Integer.parseInt(tokenizer.nextToken()));
		calendar.set(Calendar.SECOND, Integer.parseInt(tokenizer.nextToken()));
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**
	 * Returns 0 when value equals mainWindow, 1 when it lies within offset*30 minutes either side,
	 * and -1 otherwise; for example, offset 2 at 10:00 accepts 09:00 through 11:00, with both ends
	 * included.
	 */
	public final static int compareToWindow(final Calendar mainWindow, final Calendar value, final int offset) {

		int retval = 1;
		
		Calendar max = utcCopy(mainWindow);
		max.add(Calendar.MINUTE, offset * 30);
		
		Calendar min = utcCopy(mainWindow);
		min.add(Calendar.MINUTE, offset * -30);
		
		if(value.before(min) || value.after(max)) {
			retval = -1;
		}
		else if(mainWindow.equals(value)) {
			retval = 0;
		}
		return retval;
	}
	
	/**
	 * Scans the cache in order and returns the index of the first type-4 request whose Calendar
	 * argument equals startTime, or -1; the short-circuit means argument is cast only for type-4
	 * entries.
	 */
	public final static int indexOfEntry (final Object startTime, final Object cache) {

		int index = -1;
		EpgRequest entry = null;
		Calendar search = (Calendar)startTime;
		Vector<EpgRequest> entryCache = (Vector<EpgRequest>) cache;
		for(int i = 0; i < entryCache.size(); i++) {			
			entry = (EpgRequest)entryCache.elementAt(i);
			if(entry.type == 4 && ((Calendar)entry.argument).equals(search)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Shifts the time by its time zone offset and converts it to seconds.
	 * 
	 * @param calendar the time to convert
	 * @return seconds since the epoch, shifted by the time zone offset
	 */
	public final static long toUtcSeconds (final Calendar calendar) {
		// getTimezoneOffset gives minutes for the JVM's default zone, not the calendar's; at UTC+1
		// it is -60, so 3600 seconds are added.
		return (calendar.getTime().getTime()/1000L) - (calendar.getTime().getTimezoneOffset() * 60);
	}
	
	public static final class TimeComparator implements Comparator {

		@Override
		public final int compare (Object e1, Object e2) {
	
			Calendar start1 = (Calendar)((EpgResponse)e1).request.argument;
			Calendar start2 = (Calendar)((EpgResponse)e2).request.argument;
			
			// Two starts at the same instant but with different zone settings give 1, not 0.
			return start1.equals(start2) ? 0 : start1.before(start2) ? -1 : 1; 
		}
	}
}
