/*
 * Identifies a task definition by control index, program number, task number and a program flag,
 * for use as a hash key. Equality and the hash both come from a dotted string built from the four
 * current field values on each call, so two ids match exactly when all four match.
 */
package app.task.schedule;

public class TaskId {

    public int ctlIndex, programIsn, taskIsn;
    public boolean isPrg;

    public TaskId(){}

    public TaskId(int ctlIdx, int programIsn, int taskIsn, boolean isPrg) {
        setCtlIndex(ctlIdx);
        setProgramIsn(programIsn);
        setIsPrg(isPrg);
        // Programs carry no task number: taskIsn is stored as 0 whenever isPrg is true, so program
        // ids that differ only in that argument are equal.
        setTaskIsn(isPrg ? 0 : taskIsn);
    }

    private String buildHashKey() {
        // Example: ctl 2, a program, programIsn 5 gives "2.true.5.0".
        return String.format("%1$s.%2$s.%3$s.%4$s", ctlIndex, isPrg, programIsn, taskIsn);
    }

    public void setCtlIndex(int ctlIndex) {
        this.ctlIndex = ctlIndex;
    }

    public int getCtlIndex() {
        return ctlIndex;
    }

    public void setTaskIsn(int taskIsn) {
        this.taskIsn = taskIsn;
    }

    public int getProgramIsn() {
        return programIsn;
    }

    public int getTaskIsn() {
        return taskIsn;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the formatted keys.
        return (obj != null) && (obj instanceof TaskId) && buildHashKey().equals(((TaskId) obj).buildHashKey());
    }

    @Override
    public int hashCode() {
        return buildHashKey().hashCode();
    }

    public void setIsPrg(boolean isPrg) {
        this.isPrg = isPrg;
    }

    public void setProgramIsn(int programIsn) {
        this.programIsn = programIsn;
    }

    public boolean isPrg() {
        return isPrg;
    }

    @Override
    public String toString() {
        return String.format("{{Task ID: %s ctl %d/prg %d%s (hash: %d)}}", isPrg() ? "Program" : "Task",
                getCtlIndex(), getProgramIsn(),isPrg() ? "" : String.format(" Task %d", getTaskIsn()), hashCode());
    }

    public boolean isMainTask() {
        // True only for a program whose programIsn is 1.
        return isPrg() && getProgramIsn() == 1;
    }
}
