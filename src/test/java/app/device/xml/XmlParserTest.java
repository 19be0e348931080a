/*
 * Tests XmlParser: a cursor that reads tag names, whole elements and element content in order and
 * can save and restore its position, and static helpers that split attributes, escape text and
 * find or remove elements.
 */
package app.device.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class XmlParserTest {

    @Test
    public void readsTagsAndElementsInDocumentOrder() {
        XmlParser p = new XmlParser("  <task id=\"5\"><form name=\"f\"/><dataview>7</dataview></task>  ");
        assertEquals("task", p.readTagName());
        // Skipping past the start tag's end lets readElement return the next whole element, form.
        p.skipTagEnd();
        assertEquals("<form name=\"f\"/>", p.readElement());
        // pushState saves the position before dataview, so after reading on past /task, popState
        // returns there.
        p.pushState();
        assertEquals("7", p.readElementContent());
        assertEquals("/task", p.readTagName());
        p.popState();
        assertEquals("dataview", p.readTagName());
    }

    /**
     * An empty value becomes a single space, so names and values keep alternating in the list.
     */
    @Test
    public void attributeTokensAlternateNameAndValueAndEmptyValuesBecomeASpace() {
        assertEquals(Arrays.asList("id", "5", "name", " ", "ok", "1"),
                XmlParser.splitTokensDefault(" id=\"5\" name=\"\" ok=\"1\" ", "\""));
    }

    @Test
    public void unescapeReversesEscape() {
        String text = "a\\b\"c'd<e>f=g";
        // Each special character becomes a backslash and a letter, and the backslash itself is
        // doubled.
        assertEquals("a\\\\b\\qc\\od\\le\\gf\\eg", XmlParser.escape(text));
        assertEquals(text, XmlParser.unescape(XmlParser.escape(text)));
    }

    @Test
    public void elementsAreFoundAndRemovedInTextThatStartsWithANewline() {
        String response = "\n<xmlserverclient><dataview id=\"1\"/><userRights>42</userRights></xmlserverclient>";
        assertEquals("<userRights>42</userRights>",
                XmlParser.readElementTexts(response, new String[] {"userRights"}).get("userRights"));
        // Removing the dataview element leaves the leading newline and the rest of the text as
        // they were.
        assertEquals("\n<xmlserverclient><userRights>42</userRights></xmlserverclient>",
                XmlParser.removeTags(response, "dataview"));
    }
}
