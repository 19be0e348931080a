/*
 * Builds an XML command of type abortNonOfflineTasks whose only own attribute is
 * shouldPreProcess="Y"; the tag ends with "/>" after the inherited focus list.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class AbortNonOfflineTasksCommand extends XmlCommand {
    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendAttribute("shouldPreProcess", "Y");
        return builder.build();
    }

    @Override
    protected String getType() {
        return "abortNonOfflineTasks";
    }
}
