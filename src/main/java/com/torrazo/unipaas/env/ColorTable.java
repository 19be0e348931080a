/*
 * Keeps a table of color definition strings loaded from an XML blob and turns its entries into
 * MgColor objects on demand. load empties the table and both caches, then ColorTableParser fills
 * colorSpecs by the id of each color element. getBackgroundColor reads characters 0 to 8 of an
 * entry and getForegroundColor reads characters 9 to 17. When an entry is missing, both fall back
 * to the entry of the source's default color and cache only colors read from their own entry.
 * setColors writes colors straight into the caches, where they take precedence over the definition
 * strings until the next load. The color getters, load and the parser lock the ColorTable
 * instance, and these locks nest because Java monitors are reentrant.
 */
package com.torrazo.unipaas.env;

import android.graphics.Color;

import app.PaddedList;
import app.bridge.CallbackHub;
import app.ui.text.GlyphInfo;
import app.command3.XmlParser;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.Iterator;

public class ColorTable {

    /**
     * Color definition strings, by color index
     */
    private PaddedList colorSpecs;

    /**
     * Foreground colors by index, filled lazily by getForegroundColor and directly by setColors;
     * load empties it.
     */
    private PaddedList colorCache; // MgColor
    /**
     * Background colors by index, the counterpart of colorCache for getBackgroundColor.
     */
    private PaddedList paletteCache; // MgColor

    /**
     * Set from the colortableId attribute of the colortable element while parsing.
     */
    private int colortableId;
    /**
     * Supplies the default color index that a missing entry falls back to.
     */
    private GlyphInfo source;

    public ColorTable(GlyphInfo source) {
        this.source = source;

        colorSpecs = new PaddedList();
        colorCache = new PaddedList();
        paletteCache = new PaddedList();
    }

    public final int getColortableId() {
        return colortableId;
    }

    public final void setColortableId(int value) {
        colortableId = value;
    }

    public int getColorCount() {
        return colorSpecs.size();
    }

    /**
     * Returns the cached background for colorIndex or builds one from the first nine characters of
     * its entry. A color reached through the default-color fallback is built anew on each call
     * rather than cached.
     */
    public final MgColor getBackgroundColor(int colorIndex) {
        MgColor backgroundColor = null;
        synchronized (this) {
            // Indexes past the cache size skip the lookup and go straight to building the color.
            if (colorIndex < paletteCache.size()) {
                backgroundColor = (MgColor) paletteCache.get(colorIndex);
            }
            if (null == backgroundColor) {
                // Starts as null; resolveBackgroundSpec sets it on every path, so the unboxing
                // below never meets null.
                Holder<Boolean> isBackgroundResolved = new Holder<Boolean>(null);
                String colorSpec = resolveBackgroundSpec(colorIndex, isBackgroundResolved);
                backgroundColor = new MgColor(colorSpec);
                if (!isBackgroundResolved.value) {
                    // The list grows so that set can store at colorIndex; for example, index 5 in
                    // a list of size 2 grows it to size 6.
                    if (colorIndex >= paletteCache.size()) {
                        paletteCache.setSize(colorIndex + 1);
                    }
                    paletteCache.set(colorIndex, backgroundColor);
                }
            }
        }
        return backgroundColor;
    }

    /**
     * Reads the foreground color definition, falling back to the default entry.
     */
    private String resolveForegroundSpec(int colorIndex, Holder<Boolean> resolved) {
        // In each entry the foreground definition follows the nine background characters, so it is
        // read starting at character 9.
        int offsetFontColor = 9;
        String ret = readColorSpec(colorIndex, offsetFontColor);
        if (null == ret) {
            int defaultColor = source.getDefaultColor();
            // The entry of the env's default colour is used instead; if it is missing too, black is
            // used. The recursion stops because the call for defaultColor then reaches this branch.
            if (colorIndex == defaultColor) {
                // Its first eight characters build opaque black: alpha 00 inverted gives 255, and
                // blue, green and red are 0.
                ret = "000000000N";
            }
            else {
                ret = resolveForegroundSpec(defaultColor, resolved);

            }
            // This overrides whatever the recursive call set for the default entry, so the caller
            // never caches a fallback color under this index.
            resolved.value = new Boolean(true);
        }
        else {
            resolved.value = new Boolean(false);
        }

        return ret;
    }

    /**
     * Get a MgColor instance for given index.
     */
    public final MgColor getForegroundColor(int colorIndex) {
        MgColor fontColor = null;

        synchronized (this) {
            if (colorIndex < colorCache.size()) {
                fontColor = (MgColor) colorCache.get(colorIndex);
            }
            if (null == fontColor) {

                Holder<Boolean> resolved = new Holder<Boolean>(null);
                String ret = resolveForegroundSpec(colorIndex, resolved);
                fontColor = new MgColor(ret);

                // Only a color taken from this index's own entry is cached.
                if (!resolved.value) {
                    // get the reference and check that the vector is long
                    // enough.
                    // If not increase the vectors size.
                    if (colorIndex >= colorCache.size()) {
                        // there is a need in increase the vectors size
                        colorCache.setSize(colorIndex + 1);
                    }
                    colorCache.set(colorIndex, fontColor);
                }
            }

            return fontColor;
        }
    }

    private String resolveBackgroundSpec(int colorIndex, Holder<Boolean> resolved) {
        String ret = readColorSpec(colorIndex, 0);
        if (null == ret) {
            int defaultColor = source.getDefaultColor();
            if (colorIndex == defaultColor) {
                // Its first eight characters build opaque white: alpha 00 inverted gives 255, and
                // blue, green and red are all FF.
                ret = "00FFFFFF  N";
            }
            else {
                ret = resolveBackgroundSpec(defaultColor, resolved);
            }
            // As in the foreground path, this overrides the recursive call's flag so the fallback
            // result is not cached.
            resolved.value = new Boolean(true);
        }
        else {
            resolved.value = new Boolean(false);
        }
        return ret;

    }

    /**
     * Returns nine characters of the entry starting at offsetFrom, because the end index works out
     * to offsetFrom + 9; with offsetFrom 9 that is characters 9 to 17. An entry shorter than that
     * makes substring throw StringIndexOutOfBoundsException.
     */
    private String readColorSpec(int colorIndex, int offsetFrom) {
        String ret = null;

        int offsetTo = offsetFrom + 9;
        // in case a color has not been set (colorIndex == 0) return null
        synchronized (this) {
            // Zero, negative and out-of-range indexes all give null, which sends the caller into
            // the default-color fallback.
            if ((colorIndex > 0) && (colorIndex < colorSpecs.size())) {
                ret = ((String) colorSpecs.get(colorIndex)).substring(offsetFrom, offsetTo - offsetFrom + offsetFrom);
            }
        }
        return ret;
    }

    /**
     * Loads the color table from an XML blob
     *
     * @param blob
     */
    public final void load(byte[] blob) {
        synchronized (this) {
            // The three lists are emptied even when blob is null, so neither colors cached from
            // the old table nor colors written by setColors survive a reload.
            colorSpecs.clear();
            colorCache.clear();
            paletteCache.clear();

            try {
                if (blob != null) {
                    // Parsing starts from the parser's constructor, so creating it is enough and
                    // no reference is kept.
                    new ColorTableParser(this, blob);
                }
            }
            catch (RuntimeException e) {
                // A RuntimeException, such as a NumberFormatException from a non-numeric id, stops
                // the parse and is only logged; entries stored before it stay in the table.
                CallbackHub.logInfo(e.getMessage() + ":" + e.toString());
            }
        }
    }

    /**
     * Index 0 and indexes past the loaded table are refused. The foreground argument is stored in
     * colorCache, which getForegroundColor reads, and the background argument in paletteCache,
     * which getBackgroundColor reads.
     */
    public boolean setColors(int index, int foregroundColor, int backgroundColor) {
        if ((0 == index) || (index > getColorCount())) {
            return false;
        }

        // Android's Color accessors split the packed ARGB int into 0–255 channels; for example,
        // 0xFF102030 gives alpha 255, red 16, green 32 and blue 48.
        int alpha = Color.alpha(foregroundColor);
        int red = Color.red(foregroundColor);
        int green = Color.green(foregroundColor);
        int blue = Color.blue(foregroundColor);
        if (index >= colorCache.size()) {
            colorCache.setSize(index + 1);
        }
        // The color is stored as unresolved with no system color, and getForegroundColor returns
        // it before consulting the definition string.
        colorCache.set(index, new MgColor(alpha, red, green, blue, MgColor.SystemColorIndex.UNDEFINED, false));

        alpha = Color.alpha(backgroundColor);
        red = Color.red(backgroundColor);
        green = Color.green(backgroundColor);
        blue = Color.blue(backgroundColor);

        if (index >= paletteCache.size()) {
            paletteCache.setSize(index + 1);
        }
        paletteCache.set(index, new MgColor(alpha, red, green, blue, MgColor.SystemColorIndex.UNDEFINED, false));
        return true;
    }

    /**
     * Parses an XML color table stream
     */
    public class ColorTableParser extends XmlParser {
        // attributes
        private ColorTable table;

        /**
         * Parsing starts here, so creating the parser is what loads the table.
         */
        public ColorTableParser(ColorTable colorTable, byte[] blob) {
            table = colorTable;
            parseDocument(blob);
        }

        @Override
        public void pushElement(String name, NamedValuesList attrs) {
            if (name.equals("color")) {
                // An element with no id attribute is stored at index 0, which readColorSpec never
                // reads; a missing val stores an empty definition, and substring then throws when
                // that index is read.
                int id = 0;
                String color = "";
                Iterator<NamedValues> iter = attrs.iterator();

                while (iter.hasNext()) {
                    NamedValues element = iter.next();
                    if (element.getName().equals("val")) {
                        color = attrs.getJoinedValues(element.getName());
                    }
                    else if (element.getName().equals("id")) {
                        // On a non-numeric id, Integer.parseInt throws NumberFormatException,
                        // which load catches and logs.
                        id = Integer.parseInt(attrs.getJoinedValues(element.getName()));
                    }
                    else {
                        CallbackHub.logInfo("in ColorTable.endElement(): unknown  attribute: " + element);
                    }
                }

                synchronized (table) {
                    // Ids may arrive in any order because the list grows to fit; a repeated id
                    // overwrites the earlier definition.
                    if (id >= table.colorSpecs.size()) {
                        table.colorSpecs.setSize(id + 1);
                    }
                    table.colorSpecs.set(id, color);
                }
            }
            else if (name.equals("colortable")) {

                Iterator<NamedValues> iter = attrs.iterator();

                while (iter.hasNext()) {
                    NamedValues element = iter.next();
                    if (element.getName().equals("colortableId")) {
                        // Only colortableId is read from the root element; other attributes are
                        // ignored without logging.
                        table.setColortableId(Integer.parseInt(attrs.getJoinedValues(element.getName())));
                    }
                }

            }
            else {
                CallbackHub.logInfo("There is no such tag in ColorTable.endElement(): " + name);
            }
        }
    }

}
