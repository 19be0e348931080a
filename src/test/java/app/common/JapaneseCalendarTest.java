/*
 * Tests the JapaneseCalendar lookups: era year and era name from a year and a day of that year,
 * the era start year from a leading letter in the input, and the blank entries given outside the
 * tables.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JapaneseCalendarTest {

    @Test
    public void anEraBeginsOnItsStartDayNotOnNewYear() {
        // Reiwa starts on day 121 of 2019, Heisei on day 8 of 1989.
        assertEquals(31, JapaneseCalendar.eraYear(2019, 120));
        assertEquals("H", JapaneseCalendar.eraName(2019, 120, false));
        // Day 121 opens Reiwa year 1 while day 120 is still year 31 of the era before; false gave
        // a one-letter name, true gives the name in kanji.
        assertEquals(1, JapaneseCalendar.eraYear(2019, 121));
        assertEquals("令和", JapaneseCalendar.eraName(2019, 121, true));
        // Day 7 of 1989 is still in the era before Heisei, and Heisei's year 2 begins on day 1 of
        // 1990.
        assertEquals(64, JapaneseCalendar.eraYear(1989, 7));
        assertEquals("S", JapaneseCalendar.eraName(1989, 7, false));
        assertEquals(2, JapaneseCalendar.eraYear(1990, 1));
    }

    @Test
    public void anEraLetterInTheInputGivesTheEraStartYear() {
        // The letter is matched regardless of case (h gives 1989), and a letter with no era gives
        // 0.
        assertEquals(2019, JapaneseCalendar.parseEraYear("R02/05/01", "\u0017YY/MM/DD"));
        assertEquals(1989, JapaneseCalendar.parseEraYear("h02/05/01", "\u0017YY/MM/DD"));
        assertEquals(0, JapaneseCalendar.parseEraYear("X02/05/01", "\u0017YY/MM/DD"));
    }

    @Test
    public void valuesOutsideTheTablesGiveTheBlankEntries() {
        assertEquals(0, JapaneseCalendar.eraYear(0, 10));
        assertEquals("?", JapaneseCalendar.eraName(2000, 0, false));
        assertEquals("   ", JapaneseCalendar.weekdayName(8));
        assertEquals("", JapaneseCalendar.monthName(13));
        // Weekday 7 still names a day while 8 gives the blank entry.
        assertEquals("土曜日", JapaneseCalendar.weekdayName(7));
    }
}
