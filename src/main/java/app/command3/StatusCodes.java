/*
 * Treats any code of 1000 or above, and 559, as known.
 */
package app.command3;

public class StatusCodes {
    public static boolean isKnownStatus(int code) {
        return code >= 1000 || code == 559;
    }
}
