package app.client;

import app.PaddedList;
import app.command.Command;
import app.command.CommandMarker;
import app.command.element.XmlCommand;
import app.command2.AttributeValueAction;
import app.command2.CommandParser;
import app.command2.MessageAction;
import app.command2.OwnerTaskAction;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.links.AttributeSetter;

import com.prirara.java.elemnts.TypeUtils;

public class TaskQueue {
    /**
     * Scan position in findNext. It is kept between calls, so the next search resumes where the
     * last one stopped.
     */
    private int index;
    private PaddedList pending = new PaddedList();

    private boolean processCommand(String token) {
        if (token == null) {
            return false;
        }

        if (token.equals("command")) {
            CommandParser parser = new CommandParser();
            CommandMarker marker = parser.readCommand();
            Command command = marker instanceof Command ? (Command) marker : null;

            // An active command has its args cleared and is not queued; only inactive ones wait in
            // pending.
            if (command.isActive()) {
                command.setArgs(null);
            } else {
                pending.add(command);
            }
            return true;
        }
        return false;
    }

    public final void drainCommands() {
        // Reads tags until one is not "command" or the reader returns null.
        while (processCommand(ClientManager.getInstance().getXmlReader().readTagName())) {
        }
    }

    public CommandMarker takeAt(int index) {
        CommandMarker item = get(index);
        pending.remove(index);
        return item;
    }

    public CommandMarker get(int index) {
        return (CommandMarker) pending.get(index);
    }

    /**
     * Find and extract the next command for the given code
     * 
     * @param code desired command code
     * @return next command for given code from queue
     */
    public CommandMarker findNext(int code) {
        // Order of preference: an expand command (or an earlier close for the same or an ancestor
        // task), then a close command of an existing task, then any command with the code.
        int size = size();

        if (size == 0) {
            return null;
        }
        // Wraps the resumed position back to the start if earlier removals shrank the queue.
        if (index >= size) {
            index = 0;
        }

        // look for an expand command with the given code
        while (index < size) {
            Command expand = TypeUtils.safeCast(OwnerTaskAction.class, get(index));
            // Names starting with '-' are skipped when looking for expand commands.
            if (expand != null && !expand.getName().startsWith("-") && expand.getCode() == code) {
                // search commands for close command for expand tasks
                for (int i = 0; i < index; i++) {
                    Command close = TypeUtils.safeCast(MessageAction.class, get(i));
                    if (close != null && close.getCode() == code) {
                        Task f1 = (Task) DataManager.getInstance().getTaskByName(close.getName());
                        Task f2 = (Task) DataManager.getInstance().getTaskByName(expand.getName());

                        if (f1 != null && f1.isSameOrAncestor(f2)) {
                            removeAt(i);
                            // move main index to next position
                            --index;
                            return close;
                        }
                    }
                }
                // if no close command remove expand command from queue
                removeAt(index);

                // remove the first sub task command of the expand task from queue
                int endOfQ = size();
                for (int i = 0; i < endOfQ; i++) {
                    String taskName = ((Command) get(i)).getName();
                    // Sub task commands carry a one-character prefix before the task name; only
                    // the first match is removed.
                    if (taskName != null && taskName.substring(1).equals(expand.getName())) {
                        removeAt(i);
                        break;
                    }
                }

                return expand;
            }
            index++;
        }

        // search for a close command of an existing task
        for (int i = 0; i < size; i++) {
            Command close = TypeUtils.safeCast(MessageAction.class, get(i));
            if (close != null && close.getCode() == code && DataManager.getInstance().getTaskByName(close.getName()) != null) {
                removeAt(i);
                return close;
            }
        }

        // take command by the code as it is
        index = 0;
        while (index < size) {
            CommandMarker marker = get(index);
            Command command = marker instanceof Command ? (Command) marker : null;
            if (command.getCode() == code) {
                removeAt(index);
                return command;
            }
            index++;
        }
        return null;
    }

    public final int size() {
        return pending.size();
    }

    public void removeAt(int index) {
        pending.remove(index);
    }

    /**
     * execute command queue
     * 
     * @param respTable passed to the commands that are ready
     */
    public void flush(AttributeSetter respTable) {

        int mode = ClientManager.getInstance().getRetryCount();
        ClientManager.getInstance().incrementRetryCount();

        // move attribute value commands in front of the first hidden command
        int invisibleCommandIndex = -1;
        for (int cmd = 0; cmd < size(); cmd++) {
            CommandMarker marker = get(cmd);
            Command command = marker instanceof Command ? (Command) marker : null;

            if (command.isHidden() && invisibleCommandIndex == -1) {
                invisibleCommandIndex = cmd;
            } else if ((command instanceof AttributeValueAction) && invisibleCommandIndex != -1) {
                // Inserting at the hidden command's index shifts the current command to cmd+1,
                // which is why that slot is removed. The command ends up before the first hidden
                // one, in its original order.
                pending.add(invisibleCommandIndex++, command);
                removeAt(cmd + 1);
            }
        }
        
        for (int cm = 0; cm < size(); cm++) {
            CommandMarker marker = get(cm);
            Command o = marker instanceof Command ? (Command) marker : null;
            o.setMode(mode);
            if (o.isHidden()) {
                // The first hidden command is kept. Everything after it is handed to addHandler
                // and then cut off by setSize.
                ++cm;
                // skip all commands after the first hidden command
                for (int i = cm; i < size(); i++) {
                    ClientManager.getInstance().addHandler(get(i));
                }
                pending.setSize(cm);
                break;
            }
        }        

        // Note: expand/close command will be removed from queue by findNext
        // method
        while (size() > 0) {
            // extract cammand from queue
            CommandMarker marker = findNext(mode);
            Command command = marker instanceof Command ? (Command) marker : null;
            // command is null when no more relevant commands
            if (command == null) {
                break;
            }
            if (command.isReady()) {
                command.setArgs(respTable);
            } else {
                // execute current command
                ClientManager.getInstance().addListener(command);
            }
        }

    }

    /**
     * Empties the queue after serializing, so calling it twice appends nothing the second time.
     */
    public final void appendTo(StringBuilder sb) {
        for (int i = 0; i < pending.size(); i++) {
            XmlCommand cur = (XmlCommand) pending.get(i);
            // a command that is not to be sent (toXml gives null) is left out
            String xml = cur.toXml();
            if (xml != null) {
                sb.append(xml);
            }
        }
        clear();
    }

    public final void add(CommandMarker cmd) {
        pending.add(cmd);
    }

    public void clear() {
        pending.clear();
    }
}
