/*
 * Holds the fonts loaded from an XML blob and hands them out by 1-based number, with a built-in
 * default font for any number outside the list. load empties the list and runs FontTableParser,
 * which adds one Font2 for each font element in document order. setFont rewrites an existing entry
 * in place, so Font2 objects already returned by getFont see the change. getFont, load and the
 * parser lock the FontTable instance.
 */
package com.torrazo.unipaas.env;

import app.bridge.CallbackHub;
import app.command3.XmlParser;
import app.common.Listener;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.ArrayList;
import java.util.Iterator;

public class FontTable {

    /**
     * A font's number comes from its position in this list, not from its id attribute: the first
     * font element parsed is number 1.
     */
    private ArrayList<Font2> fonts;
    private Font2 defaultFont;

    public FontTable() {
        fonts = new ArrayList<Font2>();
        // getFont returns this for zero, negative and out-of-range numbers; it is never added to
        // fonts.
        defaultFont = new Font2(0, "MS Sans Serif", 8, 0);
    }

    public Font2 getFont(int fontNum) {
        synchronized (this) {
            // fontNum 1 maps to fonts.get(0); with three fonts loaded, 0 or 4 gives the default.
            if ((fontNum >= 1) && (fontNum <= fonts.size())) {
                return fonts.get(fontNum - 1);
            }
            else {
                // no specified font - use default one
                return defaultFont;
            }
        }
    }

    /**
     * Loads up the font table from an XML blob
     *
     * @param blob
     */
    public void load(byte[] blob) {
        synchronized (this) {
            if (fonts.size() > 0) {
                fonts.clear();
            }

            try {
                if (blob != null) {
                    new FontTableParser(this, blob);
                }
            }
            catch (Exception e) {
                // Any Exception, for example a NumberFormatException from a non-numeric id or
                // height, ends the parse and is only logged; fonts added before it stay in the
                // list.
                CallbackHub.logInfo(e.getMessage() + ":" + e.toString());
            }
        }
    }

    /**
     * Sets font at specified index with given data
     */
    public boolean setFont(int index, String faceName, int height, int charSet, int orientation, boolean isBold, boolean isItalic, boolean isStrikethrough, boolean isUnderline) {
        // Uses the same 1-based range as getFont, but an out-of-range number is refused instead of
        // changing the default font.
        if (index == 0 || index > fonts.size()) {
            return false;
        }

        // The style bits are rebuilt from the flags, so bold and italic give 1 | 2 = 3; the
        // previous attributes are replaced, not merged.
        int fontAttributes = 0;
        if (isBold) {
            fontAttributes |= Font2.FontAttribute.FontAttributeBold.getValue();
        }
        if (isItalic) {
            fontAttributes |= Font2.FontAttribute.FontAttributeItalic.getValue();
        }
        if (isStrikethrough) {
            fontAttributes |= Font2.FontAttribute.FontAttributeStrikethrough.getValue();
        }
        if (isUnderline) {
            fontAttributes |= Font2.FontAttribute.FontAttributeUnderline.getValue();
        }
        // index - 1 converts the number to a list position; a blank faceName leaves the old face
        // in place, as Font2.update does.
        fonts.get(index - 1).update(faceName, height, fontAttributes, orientation);
        return true;
    }

    /**
     * Parses an XML font table stream
     */
    public class FontTableParser implements Listener {
        private FontTable table;

        public FontTableParser(FontTable fontTable, byte[] blob) {
            table = fontTable;
            // This object is passed in as the Listener, so element data arrives through onResult.
            XmlParser xmlParser = new XmlParser(this);
            xmlParser.parseDocument(blob);
        }

        @Override
        public void onResult(String name, String type, NamedValuesList attrs) {
            // Missing attributes keep these defaults, so a font element with no typeFace gets a
            // null face name and height 0.
            int id = 0;
            int height = 0;
            int attributes = 0;
            String faceName = null;

            if (name.equals("font")) {
                Iterator<NamedValues> iter = attrs.iterator();

                while (iter.hasNext()) {
                    NamedValues element = iter.next();
                    String attrName = element.getName();
                    if (attrName.equals("id")) {
                        id = Integer.parseInt(attrs.getJoinedValues(attrName));
                    }
                    else if (attrName.equals("height")) {
                        height = Integer.parseInt(attrs.getJoinedValues(attrName));
                    }
                    else if (attrName.equals("typeFace")) {
                        faceName = attrs.getJoinedValues(attrName);
                    }
                    else if (attrName.equals("charSet")) {
                        // skip this element
                    }
                    else if (attrName.equals("style")) {
                        String temp = attrs.getJoinedValues(attrName);

                        // Each style letter adds its bit independently and in any order, so "BU"
                        // gives 1 | 8 = 9; other letters are ignored.
                        if (temp.indexOf('B') > -1) {
                            attributes |= Font2.FontAttribute.FontAttributeBold.getValue();
                        }

                        if (temp.indexOf('I') > -1) {
                            attributes |= Font2.FontAttribute.FontAttributeItalic.getValue();
                        }
                        if (temp.indexOf('U') > -1) {
                            attributes |= Font2.FontAttribute.FontAttributeUnderline.getValue();
                        }
                        if (temp.indexOf('S') > -1) {
                            attributes |= Font2.FontAttribute.FontAttributeStrikethrough.getValue();
                        }
                    }
                    else if (attrName.equals("orientation")) {
                        // skip this element
                    }
                    else {
                        CallbackHub.logInfo("There is no such tag in MgFont class. Insert case to FontTable.endElement() for: " + attrName);
                    }
                }

                // The id read above goes to a constructor that does not keep it, so the font's
                // number is its position in the list.
                Font2 font = new Font2(id, faceName, height, attributes);

                // This locks the same FontTable that load already holds, which Java allows because
                // monitors are reentrant.
                synchronized (table) {
                    table.fonts.add(font);
                }
            }
            else if (name.equals("fonttable")) {
                // no code
            }
            else {
                CallbackHub.logInfo("There is no such tag in FontTable.endElement(): " + name);
            }
        }

    }
}
