/*
 * Base for query commands: type query, no focus list, and an open query_type quote that each
 * subclass's getQueryType must close.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

abstract class QueryCommand extends XmlCommand {
    protected abstract String getQueryType();
    @Override protected String getType() {
        return "query";
    }

    @Override protected boolean hasFocusList() {
        return false;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        return " query_type=\"" + getQueryType();
    }
}
