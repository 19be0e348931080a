/*
 * Builds ClassKey instances: GUI items by layout index under DcValues, and queries and plain codes
 * under EntryState.
 */
package app.command3;

import app.data.view.DcValues;
import app.links.EntryState;

import com.torrazo.unipaas.management.gui.ControlBase;

public final class ClassKeys {

    public static ClassKey keyFor(Class type, int code) {
	return new ClassKey(type, code);
    }

    public static ClassKey keyForGuiItem(ControlBase item) {
	return new ClassKey(DcValues.class, item.getLayoutIndex());
    }

    public static ClassKey keyForQuery(EntryState query) {
	return new ClassKey(EntryState.class, query.getId());
    }

    /**
     * Equals keyForQuery for a query whose id is code.
     */
    public static ClassKey keyForCode(int code) {
	return new ClassKey(EntryState.class, code);
    }
}
