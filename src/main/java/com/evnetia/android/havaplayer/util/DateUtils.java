package com.evnetia.android.havaplayer.util;

import android.content.Context;

import com.evnetia.androidplayer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * DateUtils contains helper functions for parsing and formatting dates and times.
 */
public final class DateUtils {

	/** The counter. */
	public static int counter = 0;

	/**
	 * These SimpleDateFormat instances are shared statics and are not synchronized, so concurrent
	 * calls can interfere.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMM d,yyyy");

	private static SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("h:mma");

	private static SimpleDateFormat dayTimeFormat = new SimpleDateFormat("EEE M/d h:mm a");

	private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

	private static SimpleDateFormat dateCommaFormat = new  SimpleDateFormat("yyyy-MM-dd,HH:mm");

	private static SimpleDateFormat isoDateFormat = new  SimpleDateFormat("yyyy-MM-dd");

	private static SimpleDateFormat weekdayFormat = new  SimpleDateFormat("EEE MMM d");

	static
	{
		// Only utcFormat parses as GMT; every other format uses the device default time zone.
		utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Parses the calendar.
	 *
	 * @param string the string
	 * @return the calendar
	 * @throws ParseException the parse exception
	 */
	public static Calendar parseCalendar(String string) throws ParseException
	{
	       // Parse the given date and time to build a Date object.
        Date date = dateCommaFormat.parse( string );
        // dateCommaFormat parses in the default zone, so the instant depends on the device zone.
        long time = date.getTime();

        // Now, build a calendar object and set the date
        Calendar calendar = Calendar.getInstance();
        // setTime afterwards recomputes the fields from the instant, overwriting this offset.
        calendar.set( Calendar.ZONE_OFFSET,  0  );
        calendar.setTime( new Date( time ) );
        return calendar;
	}

	/**
	 * Format weekday.
	 *
	 * @param calendar the calendar
	 * @return the string
	 */
	public static String formatWeekday(Calendar calendar)
	{
	    // Pattern "EEE MMM d", without a year.
	    return(weekdayFormat.format(calendar.getTime()));
	}

	/**
	 * Format iso date.
	 *
	 * @param calendar the calendar
	 * @return the string
	 */
	public static String formatIsoDate(Calendar calendar)
	{
        return(isoDateFormat.format(calendar.getTime()));
	}

	/**
	 * Format date comma.
	 *
	 * @param calendar the calendar
	 * @return the string
	 */
	public static String formatDateComma(Calendar calendar)
	{
        return(dateCommaFormat.format(calendar.getTime()));
	}
	
	/**
	 * Parses the utc offset.
	 *
	 * @param utcTime the utc time
	 * @param offset the offset
	 * @return the long
	 * @throws ParseException the parse exception
	 */
	public static long parseUtcOffset(String utcTime, int offset) throws ParseException
	{
	       // Parse the given date and time to build a Date object.
        Date date = utcFormat.parse( utcTime );
        long time = date.getTime();

        // Now, build a calendar object and set the date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( new Date( time ) );
        // offset is in minutes and is subtracted, so an offset of 60 moves the time one hour
        // earlier.
        calendar.add(Calendar.MINUTE, -offset);

        // Return the date in seconds
        return( calendar.getTimeInMillis() / 1000 );
	}

	/**
	 * Parses the calendar offset.
	 *
	 * @param utcTime the utc time
	 * @param offset the offset
	 * @return the calendar
	 * @throws ParseException the parse exception
	 */
	public static Calendar parseCalendarOffset(String utcTime, int offset) throws ParseException
    {
           // Parse the given date and time to build a Date object.
        Date date = utcFormat.parse( utcTime );
        long time = date.getTime();

        // Now, build a calendar object and set the date
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime( new Date( time ) );
        // Same shift as parseUtcOffset, but the Calendar is returned instead of seconds.
        calendar.add(Calendar.MINUTE, -offset);
        return calendar;
    }
	/**
	 * Format date time.
	 *
	 * @param timeStamp the time stamp
	 * @return the string
	 */
	public static String formatDateTime(long timeStamp)
	{
		// timeStamp is in seconds and is converted to milliseconds for Date.
		Date date = new Date( timeStamp * 1000 );
	    return(dateTimeFormat.format(date));
	}

	/**
	 * Format month day.
	 *
	 * @param timeStamp the time stamp
	 * @return the string
	 */
	public static String formatMonthDay(long timeStamp)
	{
		Date date = new Date( timeStamp * 1000 );
	    return(monthDayYearFormat.format(date));
	}

	/**
	 * Format time am pm.
	 *
	 * @param timeStamp the time stamp
	 * @return the string
	 */
	public static String formatTimeAmPm(long timeStamp)
	{
		Date date = new Date( timeStamp * 1000 );
	    // Pattern "h:mma" gives e.g. "3:05pm" after lowercasing; minutes are zero padded.
	    return(timeAmPmFormat.format(date).toLowerCase());
	}

	/**
	 * Format day time.
	 *
	 * @param calendar the calendar
	 * @return the string
	 */
	public static String formatDayTime(Calendar calendar)
	{
	    // Passes milliseconds, which SimpleDateFormat formats as a Number holding a time.
	    return(dayTimeFormat.format(calendar.getTimeInMillis()));
	}

	/**
	 * Format day time epoch.
	 *
	 * @param epoch the epoch
	 * @return the string
	 */
	public static String formatDayTimeEpoch(long epoch)
	{
		// epoch is in seconds, as with the other timestamp helpers.
		Date date = new Date( epoch * 1000 );
	    return(dayTimeFormat.format(date));
	}

	/**
	 * Format remaining.
	 *
	 * @param seconds the seconds
	 * @param context the context
	 * @return the string
	 */
	public static String formatRemaining(long seconds, Context context)
	{
		// Example: 3725 seconds splits into 1 hour, 2 minutes, 5 seconds.
		long hours = 0, minutes = 0;

		if (seconds >= 60 * 60)
		{
			hours = seconds / 60 / 60;
			seconds -= hours * 60 * 60;
		}
		if (seconds >= 60)
		{
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}

		// Only the two largest units are shown; seconds are dropped once minutes or hours are
		// present.
		if (hours == 0)
		{
			if (minutes == 0)
			{
				return (seconds + " " + context.getString(R.string.sec_time_remaining));
			}
			else
			{
				return (minutes + " " + context.getString(R.string.min_time_remaining));
			}
		}
		else
		{
			if (minutes == 0)
			{
				return (hours + " " + context.getString(R.string.hour_time_remaining));
			}
			else
			{
				return (hours + " " + context.getString(R.string.hour_time_remaining) + ", " + minutes + " " + context.getString(R.string.min_time_remaining));
			}
		}
	}

	/**
	 * Format duration.
	 *
	 * @param time the time
	 * @return the string
	 */
	public static String formatDuration(long time)
	{
		// Example: 3725 gives "01:02:05"; hours of 100 or more print without padding.
		long hours = 0, minutes = 0, seconds = time;
		StringBuilder duration = new StringBuilder();

		if (seconds >= 60 * 60)
		{
			hours = seconds / 60 / 60;
			seconds -= hours * 60 * 60;
		}
		if (seconds >= 60)
		{
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}

		if (hours < 10)
		{
			duration.append(0);
		}
		duration.append(hours);
		duration.append(":");

		if (minutes < 10)
		{
			duration.append(0);
		}
		duration.append(minutes);
		duration.append(":");

		if (seconds < 10)
		{
			duration.append(0);
		}
		duration.append(seconds);

		return duration.toString();

	}
}
