/*
 * Callback that receives a result identified by tag and name, with its values as a
 * NamedValuesList.
 */
package app.common;

import com.prirara.java.elemnts.NamedValuesList;

public interface Listener {
    public void onResult(String tag, String name, NamedValuesList items);
}
