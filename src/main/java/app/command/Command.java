/*
 * Contract for a named command that takes a mode, arguments and attributes, and reports its code
 * and its active, hidden and ready state.
 */
package app.command;

import app.links.AttributeSetter;

public interface Command extends CommandMarker {
    String getName();

    void setMode(int mode);
    void setArgs(AttributeSetter args);
    void setAttribute(String name, String value);

    boolean isActive();

    int getCode();

    boolean isHidden();
    boolean isReady();
}
