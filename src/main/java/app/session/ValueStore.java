/*
 * Records, for each key parsed from a URL, the last-modified time of the local file the URL points
 * to, but only while enabled.
 */
package app.session;

import app.cache.store.EncryptedCache;
import app.command3.FileUtil;
import app.common.CommonUtils;

import com.prirara.java.elemnts.Holder;

import java.util.Hashtable;

public class ValueStore {
    /**
     * False by default, so fetchAndStore does nothing until setEnabled(true).
     */
    private boolean enabled;
    private Hashtable<String, String> values;

    public ValueStore() {
        reset();
    }

    private final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean val) {
        enabled = val;
    }

    public final void reset() {
        // A new table replaces the old one, so a table obtained earlier from getValues keeps its
        // entries.
        setValues(new Hashtable<String, String>());
    }

    public final Hashtable<String, String> getValues() {
        return values;
    }

    private final void setValues(Hashtable<String, String> values) {
        this.values = values;
    }


    public final void fetchAndStore(String url) {
        if (isEnabled()) {
            Holder<String> key = new Holder<String>(null);
            Holder<String> path = new Holder<String>(null);
            EncryptedCache.getInstance().parseKeys(url, key, path);
            String ldm = path.value;
            // The path must name an existing file; a repeated key overwrites its earlier time.
            CommonUtils.assertTrue(FileUtil.exists(ldm));
            getValues().put(key.value, FileUtil.getLastModifiedString(ldm));
        }
    }
}
