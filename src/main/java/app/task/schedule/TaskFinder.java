/*
 * Looks up tasks by session and index, or by task id string.
 */
package app.task.schedule;

public interface TaskFinder {

    TaskDescriptor findTask(long sessionId, int index);
    TaskDescriptor findTask(String taskId);
}
