/*
 * Static helpers that turn dates into display or server strings and parse server, JSON and RSS
 * date strings back into Date objects. The GUI, server and order-tracking patterns come from
 * string resources read through the application context. The parsers try their patterns in a fixed
 * order. When every pattern fails, they log the failure and return the current time instead of
 * throwing. relativeTimeSpan builds on parseRssDate, and each call creates its own
 * SimpleDateFormat.
 */
package uk.co.evbenia.hybrid.application.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.logging.Logger;

public class DateUtils {
/** Centralise date operations needing to be performed.
 * 
 * 
 * 
 * 
 * 
 */

	static private String tag = "DateUtils";
	
	/**
	 * Formats with the device's default locale and time zone.
	 */
	static public final String formatGuiDate(Date supplied) {
		SimpleDateFormat formatter = new SimpleDateFormat(ApplicationContextProvider.getAppContext().getString(R.string.str_gui_date_format));
		String dateString = formatter.format(supplied);
		return dateString;
	}
	
	/**
	 * The result starts as the current time, so an unparseable input returns now rather than null,
	 * and callers cannot tell a failure from a real timestamp.
	 */
	static public final Date parseServerDate(String input) {
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(ApplicationContextProvider.getAppContext().getString(R.string.str_server_date_format));
		try {
			now= formatter.parse(input);
		} catch (final ParseException e) {
			Logger.log(tag,"Date conversion failed: "+e.getMessage(), 21);
		}
		return now;
	}

	/**
	 * Tries the pattern with seconds first, then one without. A timestamp of hours and minutes
	 * followed by an offset fails the first pattern and is read by the second; if both fail, the
	 * current time is returned.
	 */
	static public Date parseJsonDate(final CustomObject source, String fieldName) {
		final String dateString = source.getString(fieldName);
		Date newDate = new Date();
		SimpleDateFormat standardJSONDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
		SimpleDateFormat alternateJSONDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ", Locale.ENGLISH);
		try {
			newDate = standardJSONDate.parse(dateString);
		} catch (final ParseException e1) {
			Logger.log(tag,"getDateFromJson: date conversion 1 failed - trying 2: "+e1.getMessage(), 21);
			try {
				newDate = alternateJSONDate.parse(dateString);
			} catch (final ParseException e2) {
				Logger.log(tag,"getDateFromJson: date conversion 1 failed - trying 2: "+e2.getMessage(), 21);				
			}
		}
		return newDate;
	}
	
	public static final String formatIsoDate(Date d) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(d);
	}

	/**
	 * The patterns are tried in this order: weekday, day, month name, year, time and zone; then
	 * day/month/year with time; then day, month name and year; then an ISO form ending in a
	 * literal Z read as UTC. The first that parses wins, and if none does, the current time is
	 * returned.
	 */
	public static final Date parseRssDate(final String rssDateString) {
		ApplicationContextProvider.getAppContext();
		Date publishedDate = new Date();

		SimpleDateFormat std1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		try {
			publishedDate = std1.parse(rssDateString);
		} catch (ParseException e1) {
			SimpleDateFormat std2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH); // Secondary date format.
			try {
				publishedDate = std2.parse(rssDateString);
			} catch (ParseException e2) {

				Logger.log(tag,"Acme Date conversion failed: "+e2.getMessage(), 16);

				// This form has no time part, so the result is midnight in the default time zone.
				SimpleDateFormat std3 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH); // Tertiary date format.
				try {
					publishedDate = std3.parse(rssDateString);
				} catch (ParseException e3) {
					Logger.log(tag,"Day only conversion failed: "+e3.getMessage(), 16);
					// The trailing Z is matched as a literal, so the time is read in UTC
					// explicitly.
					SimpleDateFormat std4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
					std4.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						publishedDate = std4.parse(rssDateString);
					} catch (ParseException e4) {
						Logger.log(tag,"getDateFromRSSDate: All date conversions failed: "+e4.getMessage(), 21);
					}

				}
			}
		}
		return publishedDate;
	}

	/**
	 * An unparseable string yields the current time, so the span comes out near zero rather than
	 * as an error. The smallest unit reported is one second.
	 */
	public static final String relativeTimeSpan(final String publishedDateString) {
		final Date date = parseRssDate(publishedDateString);

		final long publishedDateTime = date.getTime();
		final long nowDateTime = new Date().getTime();

		return android.text.format.DateUtils.getRelativeTimeSpanString(publishedDateTime, nowDateTime, android.text.format.DateUtils.SECOND_IN_MILLIS).toString();
	}

	public static final String formatOrderTrackingDate(Date supplied) {
		Context context = ApplicationContextProvider.getAppContext();
		
		String s = "";
		
		String language = Locale.getDefault().getLanguage();
		
		// This matches any Chinese-language default locale. The long date is then formatted for
		// Locale.CHINA, and the weekday name is appended directly with no separator.
		if (Locale.CHINESE.getLanguage().equals(language)) {
			s = DateFormat.getDateInstance(DateFormat.LONG, Locale.CHINA).format(supplied);
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
			s += formatter.format(supplied);
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.str_order_tracking_date_format));
		    s = formatter.format(supplied);
		}
		
		return s;
	}
	
	/**
	 * Uses the same resource pattern as parseServerDate, so sending and parsing agree on the
	 * format.
	 */
	public static final String formatServerDate(Date d) {
		Context context = ApplicationContextProvider.getAppContext();
		SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.str_server_date_format));
		return formatter.format(d);
	}
	
	/**
	 * The Calendar uses the default time zone, so the result is local midnight. The passed Date is
	 * left unchanged and a new one is returned.
	 */
	public static Date truncateToDay(Date date) {
		Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    return calendar.getTime();
	}
}
