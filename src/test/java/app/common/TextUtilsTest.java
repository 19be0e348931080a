/*
 * Tests TextUtils string helpers: the escape modes of escapeSpecial, the match order of
 * replaceEach, replaceNth, splitBy, toHex and truncate.
 */
package app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void listItemsTravelEscapedAsHtmlCodesAndComeBackPlain() {
        String item = "a\\b-c,d";
        // Mode '\001' turns backslash, hyphen and comma into HTML numeric codes; '\003' turns the
        // codes back, '\004' turns them into backslash escapes, and '\005' removes those escapes.
        String coded = TextUtils.escapeSpecial(item, '\001');
        assertEquals("a&#092;b&#045;c&#044;d", coded);
        assertEquals(item, TextUtils.escapeSpecial(coded, '\003'));
        assertEquals("a\\\\b\\-c\\,d", TextUtils.escapeSpecial(coded, '\004'));
        assertEquals(item, TextUtils.escapeSpecial("a\\\\b\\-c\\,d", '\005'));
    }

    @Test
    public void replaceEachTakesTheEarliestMatchAndTheFirstListedOnATie() {
        // In abcab both ab and a match at 0; ab, listed first, wins, so the text reads X, c, X.
        assertEquals("XcX", TextUtils.replaceEach("abcab", new String[] { "ab", "a" }, new String[] { "X", "Y" }));
        // a at 0 comes before b at 2, so it is replaced first though it is listed second.
        assertEquals("1-2", TextUtils.replaceEach("a-b", new String[] { "b", "a" }, new String[] { "2", "1" }));
    }

    @Test
    public void replaceNthCountsMatchesFromOneAndLeavesTextWithoutIt() {
        assertEquals("a.b-c.d", TextUtils.replaceNth("a.b.c.d", ".", 2, "-"));
        assertEquals("a.b", TextUtils.replaceNth("a.b", ".", 2, "-"));
    }

    @Test
    public void splitByKeepsEmptyFieldsAndSplitsOnEachCharOfALongerSeparator() {
        assertArrayEquals(new String[] { "a", "", "b", "" }, TextUtils.splitBy("a,,b,", ","));
        assertArrayEquals(new String[] { "a", "b", "c" }, TextUtils.splitBy("a;b|c", ";|"));
    }

    @Test
    public void toHexEncodesTheLowByteInTwoOrFourDigits() {
        // U+05E9 keeps only its low byte E9; width 4 pads each byte to four digits, as 00E9.
        assertEquals("41E9", TextUtils.toHex("A\u05E9", 2));
        assertEquals("004100E9", TextUtils.toHex("A\u05E9", 4));
    }

    @Test
    public void truncateDropsTheSpacesBeforeTheCut() {
        // The cut at 4 leaves "123 ", and the trailing space is dropped.
        assertEquals("123", TextUtils.truncate("123 5", 4));
    }
}
