/*
 * Read-only view of the environment's language, debug level, separators, encoding, default colour
 * and local flags; the date mode, calendar type and century are asked per component id, everything
 * else once for the whole environment.
 */
package app.ui.text;

/**
 * The environment's display and number conventions, as the pictures, the number formatter, the
 * field checks and the colour table read them; app.env.config.Environment2 holds them.
 */
public interface GlyphInfo {
    char getLanguage();

    int getDebugLevel();

    char getDateSeparator();

    boolean isAs400Set();

    char getDecimalChar();

    boolean isSpecialValNewPolicy();

    char getTimeSeparator();

    int getDefaultColor();

    char getThousandsSeparator();

    String getEncoding();

    int getSignificantNumSize();

    char getDateMode(int componentID);

    char getCalendarType(int componentID);

    int getCentury(int componentID);

    boolean hasLocalFlag(char flag);
}
