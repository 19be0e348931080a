/*
 * Tests DateUtils: a date formatted with a day-first pattern and parsed back, a parse whose
 * delimiters differ from the pattern's, and the one-digit fraction of a second in log times.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilsTest {

    private static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        // GregorianCalendar counts months from zero, so month - 1 lets callers pass 3 for March;
        // milliseconds are set apart because this constructor takes none.
        Calendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }

    @Test
    public void fileDatesGoOutAndComeBackInTheSameForm() {
        Date date = at(2024, 3, 5, 10, 20, 30, 0);
        String text = DateUtils.formatDate(date, "dd/MM/yyyy HH:mm:ss");
        assertEquals("05/03/2024 10:20:30", text);
        // Parsing gives back the same instant only because the millisecond is zero, and the
        // pattern has no field for it.
        assertEquals(date, DateUtils.parseDate(text));
    }

    @Test
    public void otherDelimitersFallBackToTheFieldsInDayMonthYearOrder() {
        assertEquals(at(2024, 3, 5, 10, 20, 30, 0), DateUtils.parseDate("05-03-2024 10:20:30"));
    }

    @Test
    public void logTimesShowTenthsOfASecondRoundedOnTheHundredths() {
        assertEquals("12:03:05.5", DateUtils.formatDate(at(2024, 1, 1, 12, 3, 5, 456), "HH:mm:ss.f"));
        // 456 ms shows as .5 but 450 ms as .4, so exactly 450 ms stays down.
        assertEquals("12:03:05.4", DateUtils.formatDate(at(2024, 1, 1, 12, 3, 5, 450), "HH:mm:ss.f"));
    }
}
