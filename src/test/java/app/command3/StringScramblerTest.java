/*
 * Checks that unscramble gives back the text that scramble produced, for every length from 1 to
 * 300 and when whitespace comes before the scrambled answer.
 */
package app.command3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringScramblerTest {

    @Test
    public void unscrambleGivesBackWhatScrambleHid() {
        StringBuilder text = new StringBuilder();
        for (int len = 1; len <= 300; len++) {
            // Each pass appends one letter, cycling through the alphabet, so the text grows by one
            // character per pass up to 300.
            text.append((char) ('a' + len % 26));
            String scrambled = StringScrambler.scramble(text.toString());
            // The range passed runs from index 0 to the last index, covering the whole scrambled
            // text.
            assertEquals(text.toString(), StringScrambler.unscramble(scrambled, 0, scrambled.length() - 1));
        }
    }

    @Test
    public void unscrambleSkipsTheWhitespaceBeforeTheMarker() {
        String xml = "<Richclientresponse><ContextID>42</ContextID></Richclientresponse>";
        // A line break and two spaces come before the scrambled text, and the test expects
        // unscramble to skip them.
        String answer = "\r\n  " + StringScrambler.scramble(xml);
        assertEquals(xml, StringScrambler.unscramble(answer, 0, answer.length() - 1));
    }
}
