/*
 * Holds one font's face name, height and style bits, with value equality over those three fields
 * so fonts can be compared and hashed. FontAttribute gives the bit for each style, and FontTable
 * combines these bits with bitwise OR into attributes. update changes a font in place and keeps
 * the old face name when the new one is blank.
 */
package com.torrazo.unipaas.env;

import android.util.SparseArray;

import com.prirara.java.elemnts.TextUtils;

public class Font2 {
    /* @formatter:off */
    public enum FontAttribute {
        /**
         * Each style is a distinct bit, so any mix fits in one int; bold plus underline is 1 | 8 =
         * 9.
         */
        FontAttributeBold(1),
        FontAttributeItalic(2),
        FontAttributeStrikethrough(4),
        FontAttributeUnderline(8),
        /**
         * 268435456 is bit 28, kept apart from the four style bits.
         */
        FontAttributeDefault(268435456);

        private int value;

        FontAttribute(int value) {
            this.value = value;
            // Java rejects direct use of a non-constant static field in an enum constructor, so
            // the map is reached through getLookupMap, which creates it on first use.
            getLookupMap().put(value, this);
        }

        /**
         * It has no initializer, so the entries put in while the constants are built are not
         * overwritten when the remaining static initialization runs.
         */
        private static SparseArray<FontAttribute> lookupMap;

        private static SparseArray<FontAttribute> getLookupMap() {
            if (lookupMap == null)
                synchronized (FontAttribute.class) {
                    if (lookupMap == null)
                        lookupMap = new SparseArray<FontAttribute>();
                }
            return lookupMap;
        }

        public int getValue() {
            return value;
        }
    }

    public int height;
    public int attributes;
    private String faceName;

    public Font2(int id, String faceName, int height, int attributes) {
        this.faceName = faceName;
        this.height = height;
        this.attributes = attributes;
    }

    public int getHeight() {
        return height;
    }

    // override parent method for object comparison
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Font2))
            return false;

        Font2 rhs = (Font2) o;
        if (this == rhs)
            return true;

        boolean isEqual =
                height == rhs.height &&
                        attributes == rhs.attributes &&
                        (faceName == null ? rhs.faceName == null : faceName.equals(rhs.faceName));
        return isEqual;
    }

    @Override
    public int hashCode() {
        // With faceName null, height 8 and attributes 0, this gives ((23 * 37) * 37 + 8) * 37 =
        // 1165315. It uses the same three fields as equals, so equal fonts hash alike.
        int prime = 37;
        int result = 23;

        result = result * prime + (faceName != null ? faceName.hashCode() : 0);
        result = result * prime + height;
        result = result * prime + attributes;

        return result;
    }

    public int getAttributes() {
        return attributes;
    }

    public void update(String faceName, int height, int attributes, int charSet) {
        // A null faceName makes trim throw NullPointerException. A blank one keeps the current
        // face, while height and attributes are always replaced.
        faceName = faceName.trim();
        if (!TextUtils.isNullOrEmpty(faceName))
            this.faceName = faceName;

        this.height = height;
        this.attributes = attributes;
    }

    public String getFaceName() {
        return faceName;
    }

}
