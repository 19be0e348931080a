/*
 * A plain holder with public fields and no behaviour: the code that uses a slot reads and writes
 * the fields directly. Every field starts at its Java default of null, false or 0.
 */
package app.sqlite;

/**
 * One cursor slot of the gateway: the statement slot it runs, its input (parameter) and output
 * (result) SQLDAs, and its fetch and start-position state.
 */
public class CursorBinding {
    public String name;
    public boolean inUse;
    public int state;
    public CursorHandle statement;
    public CursorHandle secondaryStatement;
    public int rowPosition;
    public boolean needsOpen;
    public boolean doOpen;
    public boolean dummyPending;
    public boolean isStartPos;
    public int startPosLevel;
    public int cursorIndex;
    public boolean isRange;
    public Sqlda input;
    public Sqlda output;
    public boolean done;
    public boolean endOfData;
    public boolean keepPosition;
    public boolean reused;
}
