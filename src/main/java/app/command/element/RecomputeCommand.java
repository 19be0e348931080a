/*
 * XML command of type recompute that names a task and one field, adding ignoreSubformRecompute="1"
 * only when that flag is set.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class RecomputeCommand extends XmlCommand implements Named {
    private String name;
    private int recomputeId;
    private boolean ignoreSubformRecompute;

    /**
     * Package-private, so only code in this package, such as CommandFactory.createRecompute, can
     * construct it.
     */
    RecomputeCommand() {}

    @Override
    public String getName() {
        return name;
    }

    public void setRecomputeId(int recomputeId) {
        this.recomputeId = recomputeId;
    }

    public int getRecomputeId() {
        return recomputeId;
    }

    public boolean isIgnoreSubformRecompute() {
        return ignoreSubformRecompute;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIgnoreSubformRecompute(boolean ignoreSubformRecompute) {
        this.ignoreSubformRecompute = ignoreSubformRecompute;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        // The recompute id is sent as the fieldid attribute.
        builder.appendFieldId(getRecomputeId());

        if (isIgnoreSubformRecompute()) {
            builder.appendAttribute("ignoreSubformRecompute", "1");
        }

        return builder.build();
    }

    @Override
    protected String getType() {
        return "recompute";
    }
}
