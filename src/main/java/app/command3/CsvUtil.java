/*
 * Returns the comma-separated field of line at the position of key within csvMap, or an empty
 * string when key is absent or the line is too short.
 */
package app.command3;

public class CsvUtil {

    public static String getField(String line, String csvMap, char key) {
        int idx = csvMap.indexOf(key);
        if (idx > -1) {
            String[] tokens = line.split(",");

            return idx < tokens.length ? tokens[idx] : "";
        }
        return "";
    }
}
