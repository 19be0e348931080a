/*
 * Read-only identity of a task: ids, indexes, type and null mode.
 */
package app.task.schedule;

public interface TaskDescriptor {

    char getNullMode();
    char getType();
    String getTaskId();
    int getIndex();
    int getCompIdx();
    int getCode();
    String getTaskName();
}
