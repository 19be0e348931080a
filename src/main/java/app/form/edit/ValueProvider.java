/*
 * Declares one operation that takes a data view and returns a DatabaseError.
 */
package app.form.edit;

import app.db.session.DatabaseError;
import app.data.view.DataView2;

public interface ValueProvider {

    DatabaseError provide(DataView2 view);
}
