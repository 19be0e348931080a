/*
 * XML command of type execmenu naming a task and a menu entry; it keeps its own name to satisfy
 * Named and writes the translated task id with the two menu numbers.
 */
package app.command.element;

import com.prirara.java.elemnts.Holder;

public class ExecMenuCommand extends XmlCommand implements Named {
    private String name;
    private int menuUuid,
                menuComponent;

    @Override
    public String getName() {
        return name;
    }

    public void setMenuComponent(int menuComponent) {
        this.menuComponent = menuComponent;
    }

    public void setMenuUuid(int menuUuid) {
        this.menuUuid = menuUuid;
    }

    public int getMenuComponent() {
        return menuComponent;
    }

    public int getMenuUuid() {
        return menuUuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected String buildAttributes(Holder<Boolean> completeOutputTag) {
        // For uuid 5 and component 2 this yields taskid="..." mnuuid="5" mnucomp="2"; the focus
        // list is added afterwards by XmlCommand.
        ArgumentBuilder builder = new ArgumentBuilder();
        builder.appendTaskId(getName());
        builder.appendAttribute("mnuuid", getMenuUuid());
        builder.appendAttribute("mnucomp", getMenuComponent());
        return builder.build();
    }

    @Override
    protected String getType() {
        return "execmenu";
    }
}
