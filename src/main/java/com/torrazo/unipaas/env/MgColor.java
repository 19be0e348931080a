/*
 * Represents one color as alpha, red, green and blue, plus an optional system color index and a
 * resolved flag. Colors come from definition strings, from explicit channel values, or as copies.
 * A definition starting with "FF" names a system color by its negated hex value; any other
 * definition gives an inverted alpha followed by blue, green and red. SystemColorIndex maps the
 * numbers 1 to 26 to constants, and 0 also means UNDEFINED. Each constructor except the copy
 * constructor sets systemColorSet from whether a system color other than UNDEFINED was assigned.
 */
package com.torrazo.unipaas.env;

import android.util.SparseArray;

import app.common.CommonUtils;

import com.prirara.java.elemnts.TextUtils;

public class MgColor {
    private final static int ALPHA_FULL = 255;

    // @formatter:off
    public enum SystemColorIndex {
        /* @formatter:off */
        COLOR_SCROLLBAR           (1),
        COLOR_BACKGROUND          (2),
        COLOR_ACTIVECAPTION       (3),
        COLOR_INACTIVECAPTION     (4),
        COLOR_MENU                (5),
        COLOR_WINDOW              (6),
        COLOR_WINDOWFRAME         (7),
        COLOR_MENUTEXT            (8),
        COLOR_WINDOWTEXT          (9),
        COLOR_CAPTIONTEXT        (10),
        COLOR_ACTIVEBORDER       (11),
        COLOR_INACTIVEBORDER     (12),
        COLOR_APPWORKSPACE       (13),
        COLOR_HIGHLIGHT          (14),
        COLOR_HIGHLIGHTTEXT      (15),
        COLOR_BTNFACE            (16),
        COLOR_BTNSHADOW          (17),
        COLOR_GRAYTEXT           (18),
        COLOR_BTNTEXT            (19),
        COLOR_INACTIVECAPTIONTEXT(20),
        COLOR_BTNHIGHLIGHT       (21),
        COLOR_3DDKSHADOW         (22),
        COLOR_3DLIGHT            (23),
        COLOR_INFOTEXT           (24),
        COLOR_INFOBK             (25),
        UNDEFINED                (26);

        SystemColorIndex(int index) {
            // Each constant registers itself under its number through getIndexMap, because the
            // enum constructor cannot touch the static field directly; byIndex has no initializer,
            // so these entries are not wiped afterwards.
            getIndexMap().put(index, this);
        }

        private static SparseArray<SystemColorIndex> byIndex;

        private static SparseArray<SystemColorIndex> getIndexMap() {
            if (byIndex == null)
                synchronized (SystemColorIndex.class) {
                    if (byIndex == null)
                        byIndex = new SparseArray<SystemColorIndex>();
                }
            return byIndex;
        }

        public static SystemColorIndex fromIndex(int index) {
            // 0 is treated as 26 and so yields UNDEFINED; a number with no constant gives null
            // from SparseArray.get.
            if (index == 0) index = 26;
            return getIndexMap().get(index);
        }
        /* @formatter:on */
    }

    // @formatter:on

    private int alpha = ALPHA_FULL; // 0: transparent, 0xff: solid

    private int blue;
    private int green;
    private int red;

    private boolean resolved;
    private boolean systemColorSet;

    /**
     * Every constructor replaces this initial value.
     */
    private SystemColorIndex systemColor = SystemColorIndex.values()[0];

    /**
     * All channels are 0 and alpha keeps its full default, giving opaque black with no system
     * color.
     */
    public MgColor() {
        setBlue(0);
        setGreen(0);
        setRed(0);
        setResolved(false);
        setSystemColorSet(false);
        setSystemColor(SystemColorIndex.UNDEFINED);
    }

    public MgColor(int alpha, int red, int green, int blue, SystemColorIndex systemColor, boolean resolved) {
        setAlpha(alpha);
        setRed(red);
        setGreen(green);
        setBlue(blue);
        setSystemColor(systemColor);
        setResolved(resolved);
        // Any system color other than UNDEFINED marks this as a system color, whatever the channel
        // values.
        setSystemColorSet(getSystemColor() != SystemColorIndex.UNDEFINED);
    }

    private int parseHex(String hex) {
        // The system-color branch passes an eight-character prefix; CommonUtils.assertTrue checks
        // that no more than eight digits arrive.
        CommonUtils.assertTrue(hex.length() <= 8);
        return TextUtils.parseInt(hex, 16);
    }

    /**
     * Parameter colorDef is used to set member values.
     *
     * @param colorDef
     */
    public MgColor(String colorDef) {
        setSystemColor(SystemColorIndex.UNDEFINED);

        if (colorDef.startsWith("FF")) {
            // The first eight characters, read as hex and negated, give the system color number
            // that fromIndex looks up.
            int systemColorIndex = -parseHex(colorDef.substring(0, 8));
            try {
                setSystemColor(SystemColorIndex.fromIndex(systemColorIndex));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // A null from fromIndex also counts as set, because null differs from UNDEFINED.
            setSystemColorSet(getSystemColor() != SystemColorIndex.UNDEFINED);
            // The channels are zeroed, and alpha keeps its full default because this branch never
            // sets it.
            setRed(0);
            setGreen(0);
            setBlue(0);
        }
        else {
            // the alpha value in the definition is inverted
            setAlpha(Math.abs(TextUtils.parseInt(colorDef.substring(0, 2), 16) - ALPHA_FULL));
            // Alpha is followed by channels in blue, green, red order: "80FF0000" gives alpha |128
            // - 255| = 127 and pure blue.
            setBlue(TextUtils.parseInt(colorDef.substring(2, 4), 16));
            setGreen(TextUtils.parseInt(colorDef.substring(4, 6), 16));
            setRed(TextUtils.parseInt(colorDef.substring(6, 8), 16));
            setSystemColorSet(false);
        }

        boolean resolved = false;
        // The ninth character flags a resolved color, and anything but 'Y' leaves it false. A
        // definition shorter than nine characters makes charAt throw
        // StringIndexOutOfBoundsException.
        if (colorDef.charAt(8) == 'Y')
            resolved = true;

        setResolved(resolved);
    }

    // copy constructor
    public MgColor(MgColor other) {
        setBlue(other.getBlue());
        setGreen(other.getGreen());
        setRed(other.getRed());
        setResolved(other.getResolved());
        setSystemColorSet(other.getSystemColorSet());
        // Alpha and the system color are copied as well.
        setAlpha(other.getAlpha());
        setSystemColor(other.getSystemColor());
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * A color with alpha 0 is transparent.
     */
    public final boolean isTransparent() {
        // Only alpha 0 counts, so a partly transparent value such as 127 is reported as not
        // transparent.
        return alpha == 0;
    }

    public final void setTransparent(boolean transparent) {
        // Clearing transparency sets alpha to 255, which loses any earlier partial alpha.
        setAlpha(transparent ? 0 : ALPHA_FULL);
    }

    public final int getBlue() {
        return blue;
    }

    public final void setBlue(int blue) {
        this.blue = blue;
    }

    public final int getGreen() {
        return green;
    }

    public final void setGreen(int green) {
        this.green = green;
    }

    public final int getRed() {
        return red;
    }

    public final void setRed(int red) {
        this.red = red;
    }

    public final boolean getSystemColorSet() {
        return systemColorSet;
    }

    public final boolean getResolved() {
        return resolved;
    }

    public final SystemColorIndex getSystemColor() {
        return systemColor;
    }

    public final void setSystemColor(SystemColorIndex value) {
        systemColor = value;
    }

    public final void setSystemColorSet(boolean value) {
        systemColorSet = value;
    }

    public final void setResolved(boolean value) {
        resolved = value;
    }
}
