package app.links;

import android.util.Xml;

import app.common.CommonUtils;
import app.server.session.ServerSession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Keeps table caches keyed by unique id; at most one entry per table id survives a call to
 * loadResidentTable for that id.
 */
public class ResidentTableCache {
	private Hashtable<String, TableCache> entries = new Hashtable<String, TableCache>();

	protected TableCache getEntry(String uniqueId) {
		return entries.get(uniqueId);
	}

	protected void loadResidentTable(String uniqueId) {
		String id;
		TableCache entry, e;
		Iterator<TableCache> it;

		byte[] buf;
		String str;

		ServerSession server = ServerSession.getInstance();
		// Unknown ids are ignored: nothing is fetched or parsed unless an entry was added first.
		if (containsEntry(uniqueId)) {
			entry = entries.get(uniqueId);
			try {
				buf = server.fetchBytes(uniqueId, true);
				try {
					str = new String(buf, 0, buf.length, Xml.Encoding.UTF_8.name());
					app.client.ClientManager.getInstance().getXmlReader().load(str);
				} catch (Exception ex) {
					throw new Exception("Unable to parse resident table " + uniqueId + ", due to unsupported encoding.", ex);
				}
			} catch (Exception e1) {
				// Fetch and parse failures are logged and the entry is left as it is.
				CommonUtils.printException(e1, System.err);
				return;
			}

			entry.readCachedTable();
			// remove the other entries with the same table id
			String entryId = entry.getTableId();
			ArrayList<String> toRemove = new ArrayList<String>();
			it = entries.values().iterator();
			while (it.hasNext()) {
				e = it.next();
				id = e.getTableId();
				// Compares unique ids by value, so only entries other than the loaded one are removed.
				if (id.equals(entryId) && !uniqueId.equals(e.getTableUniqueId()))
					toRemove.add(e.getTableUniqueId());
			}
			// Removal is deferred to this loop so the values iterator is not modified while it is
			// being walked.
			for (int j = 0; j < toRemove.size(); j++)
				entries.remove(toRemove.get(j));
		}
	}

	protected boolean containsEntry(String uniqueId) {
		return getEntry(uniqueId) != null;
	}

	/**
	 * Add an entry to the entries table. If one already exists, do nothing.
	 * 
	 * @param entry the entry to add (should be table cache entry)
	 */
	protected boolean addEntry(TableCache entry) {
		if (!containsEntry(entry.getTableUniqueId())) {
			entries.put(entry.getTableUniqueId(), entry);

			return true;
		} else
			// there is already one
			return false;
	}
}
