/*
 * Static Calendar helpers that read one field of a date in the default or UTC zone, and build
 * dates from a one-based month.
 */
package com.prirara.java.elemnts;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{

	public static int getCalendarField(int field,Date date, boolean UseUTC)
	{
		Calendar cal = Calendar.getInstance();

		if (UseUTC)
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		cal.setTime(date);
		return cal.get(field);		
	}
	
	public static Date today()
	{
		Calendar cal = Calendar.getInstance();
		// Adds 1 to Calendar's zero-based MONTH because createDate subtracts 1; hours, minutes and
		// seconds are zero, so the result is midnight.
		return createDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE),0,0,0);		
	}
		
	public static Date  createDate(int year, int month, int day, int hours, int minutes, int seconds)
	{
		Calendar cal = Calendar.getInstance();
		
		cal.clear();
		
		cal.set(year, month-1, day, hours, minutes,seconds);
		
		return cal.getTime();
	}	
}
