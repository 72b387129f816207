/*
 * Converts between timestamps, Date, Calendar, Joda DateTime and formatted strings using pattern
 * constants. Each SimpleDateFormat is built per call with the device's default locale and time
 * zone. Parse helpers return a fallback rather than throwing on bad text: an empty string, null,
 * -1 or the formatter's calendar. Zone helpers shift instants by the default zone's raw offset,
 * and age helpers subtract calendar years.
 */
package evtevik.tool;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

/**
 * 
 * This is utility class has utility method(s) for Date and Time
 * 
 * 
 */
public class DateTimeUtil {

	
	public static final String DATE_FORMAT_ddMMyyyy_ = "dd MMM yyyy";
	public static final String DATE_TIME_FORMAT_ddMMyyyyhhmm = "dd/MM/yyyy HH:mm";

	public static final String DATE_TIME_FORMAT_SQL = "yyyy-MM-dd HH:mm:ss";

	public static String DATE_FORMAT_ddMMyyyyHHmmss = "dd/MMM/yyyy HH:mm:ss";
	public static String DATE_FORMAT_yyyyMMddHHmmssSS = "yyyyMMddHHmmssSS";
	public static String DATE_FORMAT_yyyyMMdd = "yyyy-MM-dd";
	public static String DATE_FORMAT_dd_mm_yyyy = "dd-MM-yyyy";
	public static String DATE_FORMAT_ddMMyyyy = "dd/MM/yyyy";
	public static String DATE_FORMAT_mmmmYYY = "MMM yyyy";
	public final static String DATE_TIME_FORMAT_yyyyMMddhhmmss = "yyyy-MM-dd HH:mm:ss";
	
	public static String getDuration(long milliseconds) {
		// Example: 3,725,000 ms gives 5 s, 2 min and 1 h, so "1:02:05"; under an hour only "mm:ss"
		// is shown, and hours wrap at 24, so 25 h shows as 1.
		int seconds = (int) (milliseconds / 1000) % 60;
		int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
		String res = String.format("%02d:%02d", minutes, seconds);
		if (hours > 0)
			res = String.format("%d:", hours) + res;
		return res;
	}

	public static String getDateTimeNowForSQL() {
		// Local wall-clock time in the SQL-style pattern with a 24-hour clock.
		return getDateFormated(System.currentTimeMillis(), DATE_TIME_FORMAT_SQL);
	}

	public static String getDateFormated(long timeStampl,String outFormat){
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeStampl);
		Date d = c.getTime();
		
		return  getStringFromDate(d, outFormat);
	}
	public static Date getDateFromZoneZero(Date date) {
		Date date1 = null;
		if (date != null) {
			GregorianCalendar dateSent = new GregorianCalendar();
			dateSent.setTime(date);
			// Adds the default zone's raw offset, ignoring daylight saving: at UTC+7 an instant of
			// 00:00 UTC becomes 07:00 UTC; null gives null.
			date1 = new DateTime(dateSent.getTimeInMillis()
					+ new GregorianCalendar().getTimeZone().getRawOffset())
					.toDate();
		}
		return date1;
	}

	public static Date convertDateToZoneZero(Date date) {

		Date date1 = null;
		if (date != null) {
			GregorianCalendar dateSent = new GregorianCalendar();
			dateSent.setTime(date);
			// Subtracts the raw offset, undoing getDateFromZoneZero for the same zone: at UTC+7,
			// 07:00 UTC becomes 00:00 UTC.
			date1 = new DateTime(dateSent.getTimeInMillis()
					- new GregorianCalendar().getTimeZone().getRawOffset())
					.toDate();

		}
		return date1;
	}

	public static DateTime getDateFromZoneZero(DateTime date) {
		DateTime time = null;
		if (date != null) {
			GregorianCalendar dateSent = new GregorianCalendar();
			dateSent.setTime(date.toDate());
			// Same shift as the Date overload, for a Joda DateTime; null gives null.
			time = new DateTime(dateSent.getTimeInMillis()
					+ new GregorianCalendar().getTimeZone().getRawOffset());
		}
		return time;
	}

	public static Integer getAge(Date date) {
		Integer age = 0;
		if (date != null) {
			DateTime dateTimeNow = new DateTime();
			DateTime dateTimeBefore = new DateTime(date);
			// Counts only calendar years, so someone born on 31 December of last year is 1 on 1
			// January.
			age = dateTimeNow.getYear() - dateTimeBefore
					.getYear();
		}
		return age;
	}

	// get the time now by convert to string
	public static String getTimeNow() {
		// SS is milliseconds with at least two digits, so 7 ms gives 07 and 123 ms gives 123, and
		// the result is 16 or 17 characters.
		final SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				DATE_FORMAT_yyyyMMddHHmmssSS);
		final Date myDate = new Date();
		return timeStampFormat.format(myDate);
	}

	@SuppressLint("SimpleDateFormat")
	public static String FormatDate(String formatIn, String formatOut, String date) {
		// An empty string comes back both for a null date and for text that does not match
		// formatIn.
		String d= "";
		if (date != null) {
			final SimpleDateFormat inputFormat = new SimpleDateFormat(formatIn);
			final SimpleDateFormat formater = new SimpleDateFormat(formatOut);

			Date dateFormated;

			try {
				dateFormated = inputFormat.parse(date);
				d = formater.format(dateFormated);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	public static String getStringFromDate(Date date,String formatOut)
	{
		String d="";
		if(date!=null){
			final SimpleDateFormat formater = new SimpleDateFormat(formatOut);
			
			d=formater.format(date);
		}
			return d;
	}
	public static Date getDateFromString(String formatIn,String date){
		// Null input and unparsable text both give null, and the parse error is dropped without
		// logging.
		Date d = null;
		if(date!=null){
			final SimpleDateFormat inputFormat = new SimpleDateFormat(
					formatIn);
			try {
				d=	inputFormat.parse(date);
			} catch (ParseException e) {
			}
			
		}
		return d;
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public static long getTimeStam(String dateStr, String formatData) {
		// -1 marks null or unparsable input.
		long timeStam = -1;
		if (dateStr!= null) {
			final SimpleDateFormat inputFormat = new SimpleDateFormat(
					formatData);

			Date date;
			try {
				date = inputFormat.parse(dateStr);
				timeStam = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return timeStam;
	}

	public static Calendar dateStringToCalendar(String dateString, String formatIn) {
		Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(formatIn);
		// parsing fills the format's calendar with the given date
		try {
			// A failed parse is ignored and the calendar is returned as parsing left it, so the
			// caller gets no signal of failure.
			format.parse(dateString);
		} catch (ParseException e) {
		}
		// Returns the formatter's own calendar object; the formatter is local, so nothing else
		// holds it.
		return format.getCalendar();

	}

	public static Date getDateByCalendar(Calendar calender) {
		if (calender != null) {
			return calender.getTime();
		}
		return null;
	}

	public static int getAgeByCalender(Context context, Calendar calendar1) {
		if (calendar1 != null) {
			Calendar calendar2 = Calendar.getInstance();
			// Year difference only, as in getAge; the context is not read.
			return calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);
		}
		return 0;
	}

	public static Calendar getCalendarByDate(Date date) {
		// With a null date the current time is kept, so this never returns null.
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		return cal;
	}

}
