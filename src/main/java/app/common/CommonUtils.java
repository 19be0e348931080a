/*
 * Static helpers shared across the app: byte array copying and comparison, thread naming and name
 * checks, one-line text for collections, comma-separated int lists, URL detection and an unsigned
 * shift. The thread setters and checkers use the same three fixed names, so a check such as
 * isGuiThread is true only on a thread whose name was set to match.
 */
package app.common;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class CommonUtils {
    /**
     * Writes only the exception's toString text in the platform default charset, with no stack
     * trace and no line break.
     */
    public static void printException(Exception e, PrintStream ps) {
        try {
            ps.write(e.toString().getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        ps.flush();
    }

    /**
     * Widens each byte with sign extension, so byte -1 becomes short -1, not 255; a null array
     * returns null.
     */
    public static short[] toShortArray(byte[] bytes) {
        short[] b = null;
        if (bytes != null) {
            b = new short[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                b[i] = (short) bytes[i];
            }
        }
        return b;
    }

    public static boolean isTimerThread() {
        if (Thread.currentThread().getName() != null) {
            return Thread.currentThread().getName().equals("MG_TIMER_THREAD");
        }
        return false;
    }


    public static boolean isWorkThread() {
        if (Thread.currentThread().getName() != null) {
            return Thread.currentThread().getName().equals("MG_WORK_THREAD");
        }
        return false;
    }

    public static void setGuiThreadName() {
        Thread.currentThread().setName("MG_GUI_THREAD");
    }

    public static void setTimerThreadName() {
        Thread.currentThread().setName("MG_TIMER_THREAD");
    }

    public static void setWorkThreadName() {
        Thread.currentThread().setName("MG_WORK_THREAD");
    }

    static public void assertWithMessage(String msg, boolean condition) {
    }

    static public void assertTrue(boolean condition) {
    }


    public static boolean isGuiThread() {
        if (Thread.currentThread().getName() != null) {
             return Thread.currentThread().getName().equals("MG_GUI_THREAD");
        }
        return false;

    }

    /**
     * Builds one line with entries separated by comma and space; null entries print as null and a
     * null collection gives the bare word null. For a NamedValuesList each entry prints as
     * getName(i)=getValueAt(i, 0), so names a and b with values 1 and 2 give {a=1, b=2}.
     */
    public static String describeCollection(Collection coll) {
        StringBuilder buffer = new StringBuilder();
        if (coll != null) {
            boolean inc1stLevelToo = false;
            ArrayList a = new ArrayList(coll);
            // Only map-like collections set the flag; plain lists and sets print their elements
            // directly.
            if (coll instanceof BitSet ||
                    coll instanceof Hashtable ||
                    coll instanceof Map ||
                    coll instanceof NamedValuesList
            )
                inc1stLevelToo = true;

            for (int i = 0; i < a.size(); ++i) {
                if (a.get(i) == null)
                    buffer.append("null");
                else {
                    if (!inc1stLevelToo)
                        buffer.append(a.get(i));
                    else {
                        if (coll instanceof NamedValuesList)
                            buffer.append(((NamedValuesList) coll).getName(i));
                        buffer.append("=");
                        if (coll instanceof NamedValuesList)
                            buffer.append(((NamedValuesList) coll).getValueAt(i, 0));
                        inc1stLevelToo = true;
                    }
                }
                if (i < a.size() - 1)
                    buffer.append(", ");
            }
            // An ArrayList always gets square brackets, even if it matched one of the map-like
            // types above.
            if (inc1stLevelToo && coll instanceof ArrayList)
                inc1stLevelToo = false;
            if (inc1stLevelToo) {
                buffer.insert(0, "{") ;
                buffer.append("}");
            } else {
                buffer.insert(0, "[") ;
                buffer.append("]");
            }
        } else
           buffer.insert(0, "null") ;
        return buffer.toString();
    }

    /**
     * Copies element by element into a new array of the same length; null in gives null out.
     */
    public static byte[] copyBytes(byte[] bytes) {
        byte[] b = null;
        if (bytes != null) {
            b = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                b[i] = bytes[i];
            }
        }
        return b;
    }

    /**
     * Compares the first count bytes and is false if either array is shorter than count. With
     * {1,2,3} and {1,2,9}, count 2 gives true, count 3 gives false and count 0 gives true.
     */
    public static boolean equalPrefix(byte[] str1, byte[] str2, int count) {
        if (str1.length >= count && str2.length >= count) {
            for (int i = 0; i < count; ++i)
                if (str1[i] != str2[i])
                    return false;
            return true;
        }
        return false;
    }


    /**
     * True when path starts with http in any letter case, which includes https, or with a question
     * mark.
     */
    public static boolean isUrl(String path, String modulePath) {
        return TextUtils.startsWithIgnoreCase(path, "http") || path.startsWith("?");
    }

    public static long getTimestamp() {
        return System.currentTimeMillis() - 621355968L;
    }

    /**
     * Appends each value and a comma, then trims the trailing comma, so {3, 7} builds 3,7, and
     * returns 3,7.
     */
    public static String intArrayToString(int[] fieldIdArray) {
        String s = "";
        for (int f : fieldIdArray) {
            s += Integer.toString(f) + ",";
        }
        return TextUtils.trimTrailing(s, ',');
    }

    /**
     * The limit of -1 keeps empty pieces, so input such as 1,,2 passes an empty string to
     * Integer.parseInt, which throws NumberFormatException; 3,7 yields {3, 7}.
     */
    public static int[] stringToIntArray(String fieldIdArray) {
        if (!TextUtils.isNullOrEmpty(fieldIdArray)) {
            String[] x = fieldIdArray.split("[,]", -1);
            int[] keys = new int[x.length];
            for (int i = 0; i < x.length; i++) {
                assertTrue(!TextUtils.isNullOrEmpty(x[i]));
                keys[i] = Integer.parseInt(x[i]);
            }
            return keys;
        } else
            return null;
    }


    /**
     * Gives the result of i >>> j. For non-negative i a signed shift already fills with zeros. For
     * negative i, 2 << ~j is 2 to the power 32 - j, wrapping in int arithmetic, which cancels the
     * copied sign bits. For i = -8 and j = 28: -8 >> 28 is -1, ~28 masks to 3, 2 << 3 is 16, and
     * the sum is 15, the same as -8 >>> 28.
     */
    public static int shiftRightUnsigned(int i, int j)
    {
        if (i >= 0) return i  >>  j;
        return (i >>  j) + (2 << ~j);
    }

}
