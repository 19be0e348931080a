/*
 * Callback that receives one Record; CommandFactory.createWithCallback hands it to a
 * FetchDataviewCommand.
 */
package app.command.element;

import app.field.Record;

public interface ResultListener {
    void onResult(Record result);
}
