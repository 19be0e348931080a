/*
 * Single-method contract for work run through execute().
 */
package app.command3;

public interface Task {
    void execute();
}
