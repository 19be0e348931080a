/*
 * Models one runtime event whose kind is chosen by the eventType character: internal, system key,
 * expression, public, user, timer, user-defined function, OS command or dotnet. Which fields are
 * meaningful depends on that kind. An event is built from an XML event tag through fillData, from
 * a menu item through one of the menu constructors, or through the init methods. fillData reads
 * the attributes first, then the optional task definition id, then resolves the user-event
 * reference. isSameAs compares two events. buildDescription, appendTo and toString render them as
 * readable or short handler-id text. A user event may refer to its definition only by task id and
 * index until findUserEvent resolves it.
 */
package app.event;

import android.util.Xml;

import app.client.ClientManager;
import app.command3.Base642;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.Logger;
import app.common.TextUtils;
import app.data.view.DecimalNumber;
import app.data.view.Record;
import app.device.xml.XmlParser;
import app.expression.Expression;
import app.gui.subform.DataManager;
import app.gui.subform.Task;
import app.task.schedule.TaskId;
import app.task.schedule.TaskIdParser;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NumberUtils;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.ShowCommand;
import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Many fields are only meaningful for some event types, so getters such as getInternalId and
 * getSystemData check eventType before returning them.
 */
public class Event
{
    /**
     * Counter shared by all instances; assignSerial hands out its current value and then
     * increments it, so the first event built through the no-argument constructor gets serial 0.
     */
    private static long         nextSeq;
    /**
     * Key code and modifier of a system event; applyAttributes builds it only when the type is
     * 'S', and getSystemData hides it for every other type.
     */
    protected KeyboardItem      data;
    /**
     * Id of the task that owns the referenced user event; together with userIndex it lets
     * findUserEvent resolve userEvent later, when the task was not yet available during parsing.
     */
    protected String            taskId;
    /**
     * For 'U' events, the user-event definition this event points to; it stays null until
     * fillUserEvent finds the task or findUserEvent is called.
     */
    protected Event             userEvent;
    /**
     * Integer.MIN_VALUE marks that no user-event index has been set.
     */
    protected int               userIndex=Integer.MIN_VALUE;
    /**
     * Internal event id, meaningful only for type 'I'; getInternalId reports Integer.MIN_VALUE for
     * other types so the two cannot be confused.
     */
    protected int               internalId;
    /**
     * Timer interval in seconds for type 'T'; formatTime renders it as hh:mm:ss.
     */
    protected int               seconds=Integer.MIN_VALUE;
    /**
     * Text from the "desc" attribute; getDescription prefers the referenced user event's text when
     * one is set.
     */
    private String              description="";
    /**
     * kind of the event: 'I' internal, 'S' system, 'E' expression, 'P' public,
     * 'U' user, 'T' timer, 'F' user defined function, 'D' dotnet, 'O' OS command.
     */
    protected char              eventType=0;
    /**
     * For 'E' events, the condition evaluated by canExecute; for 'P' events, the source that
     * resolvePublicName evaluates into the public name.
     */
    protected Expression        expression;

    /**
     * Wait-for-exit flag, command label and show mode; only the OS command menu constructor sets
     * these three fields.
     */
    private boolean flagged;
    private String label;
    private ShowCommand window;
    private String name;
    /**
     * hash64 of the upper-cased name, so 'F' events can be compared by hash first, before the
     * case-insensitive name check in isSameAs.
     */
    private long    nameHash;
    /**
     * Number of parameter values parseValues reads; it must be set before the "val" attribute is
     * processed, because values is sized from it.
     */
    protected int   paramCount;
    /**
     * Decoded parameter values in parameter order, one slot per entry of attribute.
     */
    protected String[] values;
    /**
     * Raw "nulls" attribute text, stored without parsing.
     */
    protected String nullsSpec;
    /**
     * One field-type code character per parameter; parseValues reads character i to decide how
     * parameter i is encoded.
     */
    protected String attribute;
    protected String auxText;
    /**
     * Name by which a public event and a user event are matched in isSameAs; it comes from the
     * "public_name" attribute or from resolvePublicName.
     */
    protected String publicName;
    private int returnExp;
    protected long serial;

    /**
     * force-exit mode of the event.
     */
    protected EventModeCode forceExit=EventModeCode.NONE;
    
    /**
     * task definition id parsed from the event's XML.
     */
    TaskId xmlEvent;

    /**
     * Every event built through this constructor gets Integer.MIN_VALUE as its internal id and a
     * fresh serial; the copy constructor and the char constructor do not call it.
     */
    protected Event()
    {
        internalId = Integer.MIN_VALUE;
        assignSerial();
    }

    /**
     * Splits seconds into hours, minutes and seconds, and writes each part with at least two
     * digits, separated by colons; for example, 3725 gives 1, 2 and 5, which becomes "01:02:05".
     * Hours of 100 or more print all their digits.
     */
    private String formatTime()
    {
        String s="";
        int[] t = new int[]{0,0,0};
        t[0]=seconds/3600;
        t[1]=(seconds-(t[0]*3600))/60;
        t[2]=seconds%60;
        for(int i=0;i<3;i++)
        {
            // A zero part prints "00", and a part from 1 to 9 gets one leading zero.
            if(t[i]==0)
                s+="00";
            else if(t[i]<10)
                s+="0"+t[i];
            else
                s+=t[i];
            if(i<2)
                s+=":";
        }
        return s;
    }


    /**
     * Maps an internal event id to its display name, and returns an empty string for ids it does
     * not list, including the handler ids 1001 to 1008 used in buildDescription. Ids 43 and 60
     * share "Previous Char", and ids 139 and 257 share "Right".
     */
    private String internalName()
    {
        String s;
        switch (internalId)
        {
            case 3:    s = "OLE2";                      break;
            case 4:    s = "Mark Previous Char";        break;
            case 5:    s = "Mark Next Char";            break;
            case 6:    s = "Mark To Beginning";         break;
            case 7:    s = "Mark To End";               break;
            case 8:    s = "Menu Bar";                  break;
            case 9:    s = "Begin Field";               break;
            case 10:   s = "End Field";                 break;
            case 11:   s = "Cut";                       break;
            case 13:   s = "Close";                     break;
            case 14:   s = "Exit";                      break;
            case 15:   s = "Display Refresh";           break;
            case 16:   s = "Restore Defaults";          break;
            case 18:   s = "Button Press";              break;
            case 19:   s = "Jump to Row";               break;
            case 22:   s = "Communications";            break;
            case 23:   s = "Open Application";          break;
            case 24:   s = "Close Application";         break;
            case 25:   s = "Toolkit/Runtime";           break;
            case 26:   s = "Keyboard Mapping";          break;
            case 27:   s = "Shell to OS";               break;
            case 28:   s = "Exit System";               break;
            case 30:   s = "Modify Records";            break;
            case 31:   s = "Create Records";            break;
            case 32:   s = "Query Records";             break;
            case 33:   s = "Cancel";                    break;
            case 34:   s = "Zoom";                      break;
            case 35:   s = "Wide";                      break;
            case 36:   s = "Delete Line";               break;
            case 37:   s = "Create Line";               break;
            case 39:   s = "Repeat Entry";              break;
            case 40:   s = "Move Entry";                break;
            case 41:   s = "Overwrite Entry";           break;
            case 42:   s = "Select";                    break;
            case 43:
            case 60:   s = "Previous Char";             break;
            case 44:   s = "Next Char";                 break;
            case 45:   s = "Previous Tab";              break;
            case 46:   s = "Next Tab";                  break;
            case 47:   s = "Previous Word";             break;
            case 48:   s = "Next Word";                 break;
            case 49:   s = "Previous Line";             break;
            case 50:   s = "Next Line";                 break;
            case 51:   s = "Previous Page";             break;
            case 52:   s = "Next Page";                 break;
            case 53:   s = "Begin Line";                break;
            case 54:   s = "End Line";                  break;
            case 55:   s = "Begin Page";                break;
            case 56:   s = "End Page";                  break;
            case 57:   s = "Begin Form";                break;
            case 58:   s = "End Form";                  break;
            case 59:   s = "Current Char";              break;
            case 61:   s = "Begin Next Line";           break;
            case 62:   s = "Previous Field";            break;
            case 63:   s = "Next Field";                break;
            case 64:   s = "Previous Row";              break;
            case 65:   s = "Next Row";                  break;
            case 66:   s = "Previous Screen";           break;
            case 67:   s = "Next Screen";               break;
            case 68:   s = "Begin Row";                 break;
            case 69:   s = "End Row";                   break;
            case 70:   s = "Begin Screen";              break;
            case 71:   s = "End Screen";                break;
            case 72:   s = "Begin table";               break;
            case 73:   s = "End Table";                 break;
            case 77:   s = "Ditto";                     break;
            case 78:   s = "Environment";               break;
            case 79:   s = "Colors";                    break;
            case 81:   s = "Databases";                 break;
            case 83:   s = "Printers";                  break;
            case 89:   s = "Programs";                  break;
            case 90:   s = "Help Screens";              break;
            case 91:   s = "User IDs";                  break;
            case 93:   s = "Export/Import";             break;
            case 96:   s = "Repeat Subtree";            break;
            case 97:   s = "Move Subtree";              break;
            case 98:   s = "Overwrite Subtree";         break;
            case 99:   s = "Create Parent";             break;
            case 100:  s = "Create Subtask";            break;
            case 101:  s = "Delete Subtree";            break;
            case 103:  s = "Expand Tree";               break;
            case 105:  s = "Authorize";                 break;
            case 106:  s = "Properties";                break;
            case 107:  s = "Variables";                 break;
            case 108:  s = "Expression rules";          break;
            case 109:  s = "Forms";                     break;
            case 111:  s = "Tables";                    break;
            case 112:  s = "Sort";                      break;
            case 113:  s = "Mark Previous Line MLE";    break;
            case 115:  s = "Check Syntax";              break;
            case 116:  s = "Execute Program";           break;
            case 117:  s = "Cross Reference";           break;
            case 118:  s = "Generate Program";          break;
            case 119:  s = "Generate Form";             break;
            case 120:  s = "Edit Main Form";            break;
            case 121:  s = "Mark Next Line MLE";        break;
            case 122:  s = "Locate a Record";           break;
            case 123:  s = "Range of Records";          break;
            case 124:  s = "View by Key";               break;
            case 125:  s = "Sort Records";              break;
            case 126:  s = "Redirect Files";            break;
            case 128:  s = "Clear Template";            break;
            case 129:  s = "Clear Value";               break;
            case 130:  s = "Define Expression";         break;
            case 131:  s = "From Value";                break;
            case 132:  s = "To Value";                  break;
            case 135:  s = "Default Layout";            break;
            case 136:  s = "Copy Layout";               break;
            case 139:
            case 257:  s = "Right";                     break;
            case 140:  s = "Top";                       break;
            case 141:  s = "Bottom";                    break;
            case 143:  s = "Center of Form";            break;
            case 144:  s = "Horiz. Center";             break;
            case 145:  s = "Vertical Center";           break;
            case 146:  s = "Attach to Table";           break;
            case 147:  s = "Maximum Width";             break;
            case 148:  s = "External Editor";           break;
            case 153:  s = "Maximum Height";            break;
            case 154:  s = "Minimum Width";             break;
            case 155:  s = "Help Topics";               break;
            case 156:  s = "Help";                      break;
            case 157:  s = "About Magic";               break;
            case 160:  s = "Print Data";                break;
            case 162:  s = "Printer Setup";             break;
            case 165:  s = "Locate Next";               break;
            case 166:  s = "Show Expression";           break;
            case 167:  s = "Action List";               break;
            case 168:  s = "Keyboard List";             break;
            case 173:  s = "Applications";              break;
            case 176:  s = "Minimum Height";            break;
            case 180:  s = "Undo Editing";              break;
            case 182:  s = "Go to Top";                 break;
            case 183:  s = "Function List";             break;
            case 185:  s = "Logon";                     break;
            case 188:  s = "Execute Report";            break;
            case 189:  s = "OK";                        break;
            case 191:  s = "Applications List";         break;
            case 192:  s = "Secret Names";              break;
            case 193:  s = "Rights List";               break;
            case 194:  s = "Check to End";              break;
            case 195:  s = "SQL Command";               break;
            case 197:  s = "Table Locate";              break;
            case 198:  s = "Table Locate Next";         break;
            case 199:  s = "DBMS";                      break;
            case 201:  s = "SQL Keywords";              break;
            case 202:  s = "SQL Operators";             break;
            case 203:  s = "SQL Tables";                break;
            case 204:  s = "SQL Columns";               break;
            case 205:  s = "SQL Flip Desc.";            break;
            case 206:  s = "SQL Assist";                break;
            case 207:  s = "PPD";                       break;
            case 208:  s = "NULL Settings";             break;
            case 209:  s = "Set to NULL";               break;
            case 211:  s = "Print Attributes";          break;
            case 212:  s = "Normal";                    break;
            case 213:  s = "Change Font";               break;
            case 215:  s = "Indent";                    break;
            case 216:  s = "Bullet";                    break;
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
                                                // Ids 219 to 238 are numbered user actions 1 to 20;
                                                // for example, id 225 gives 225 - 219 + 1 = 7, so
                                                // the name is "User Action 7".
                                                s = "User Action " + ( internalId - 219 + 1 );break;
            case 239:  s = "Copy";                      break;
            case 240:  s = "Paste";                     break;
            case 242:  s = "Control Hit";               break;
            case 243:  s = "Page Header";               break;
            case 244:  s = "Page Footer";               break;
            case 245:  s = "Window Hit";                break;
            case 246:  s = "Insert Object";             break;
            case 247:  s = "Paste Link";                break;
            case 248:  s = "Control Name List";         break;
            case 249:  s = "Window Resize";             break;
            case 250:  s = "Window Reposition";         break;
            case 251:  s = "languages";                 break;
            case 252:  s = "DDF Make";                  break;
            case 254:  s = "HTML Styles";               break;
            case 255:  s = "Unindent";                  break;
            case 256:  s = "Left";                      break;
            case 258:  s = "Center";                    break;
            case 260:  s = "Delete Hyperlink";          break;
            case 265:  s = "Check Object List";         break;
            case 269:  s = "Users List";                break;
            case 271:  s = "Copy Subtree";              break;
            case 272:  s = "Paste Subtree";             break;
            case 273:  s = "Visual Connection";         break;
            case 276:  s = "Locking Abort";             break;
            case 277:  s = "Locking Retry";             break;
            case 278:  s = "Locking Details";           break;
            case 286:  s = "Select All";                break;
            case 287:  s = "Monitor/Debugger";          break;
            case 293:  s = "Record Flush";              break;
            case 294:  s = "Screen Refresh";            break;
            case 295:  s = "View Refresh";              break;
            case 297:  s = "Components";                break;
            case 299:  s = "Models";                    break;
            case 301:  s = "DblClick";                  break;
            case 302:  s = "Click";                     break;
            case 303:  s = "Mouse Out";                 break;
            case 304:  s = "Mouse Over";                break;
            case 340:  s = "Esc";                       break;
            case 377:  s = "External Event";            break;
            case 378:  s = "Tree Expand";               break;
            case 379:  s = "Tree Collapse";             break;
            case 380:  s = "Create Child";              break;
            case 382:  s = "Edit Node";                 break;
            case 383:  s = "Move To Parent";            break;
            case 384:  s = "To First Child";            break;
            case 385:  s = "To Prev Sibling";           break;
            case 386:  s = "To next sibling";           break;
            case 387:  s = "Rollback";                  break;
            case 393:  s = "Quit";                      break;
            case 521:  s = "Empty Dataview";            break;
            case 544:  s = "Control Modify";            break;
            case 568:  s = "Switch To Offline";         break;
            case 569:  s = "Unavailable Server";        break;
            default:   s = "";                          break;

        }
        return s;
    }

    /**
     * @return name of the system event, or an empty string if this is not a system event
     */
    private String systemName()
    {
        // Going through getSystemData means a non-system event, or a system event with no key
        // data, yields an empty name.
        KeyboardItem systemEventData = getSystemData();
        String eventName = (systemEventData == null) ? "" : systemEventData.toString();
        return eventName;
    }


    /**
     * Stores t as the referenced user event that getUserEvent, getDescription, getEffectiveType,
     * buildDescription and canExecute read; it does not touch the expression field.
     */
    public void setExpressionTo(Event t)
    {
        userEvent = t;
    }


    /**
     * Works in two stages. First it computes a per-type match into uninit. Then cross-type rules
     * may decide the result instead: internal against system, user against non-user, and public
     * against user by public name.
     */
    protected boolean isSameAs(Event other)
    {
        // A null argument is reported as a checked Exception thrown through sneakyThrow, so
        // callers see it without a throws clause.
        if (other == null)
            throw sneakyThrow(new Exception("Trying to compare an event with a null event"));

        boolean uninit;
        if (this == other)
        {
            // The same object always counts as a match at this stage.
            uninit = true;
        }
        else if (eventType != other.eventType)
        {
            uninit = false;
        }
        else
        {
            // Internal events match by id, expression and public events by the identity of the
            // same Expression object, system events through KeyboardItem.matches, functions by
            // name hash and case-insensitive name, timers by seconds, and user events by the same
            // referenced definition object. Other types, such as 'O' and 'D', do not match at this
            // stage unless they are the same object.
            switch (eventType)
            {
                case 'I':
                    uninit = (internalId == other.internalId);
                    break;
                case 'E':
                case 'P':
                    uninit = (expression == other.expression);
                    break;
                case 'S':
                    uninit = data.matches(other.data);
                    break;
                case 'F':
                    uninit = (nameHash == other.getNameHash() && other.getName().equalsIgnoreCase(name));
                    break;
                case 'T':
                    uninit = (seconds == other.seconds);
                    break;
                case 'U':
                    uninit = (userEvent == other.userEvent);
                    break;
                default:
                    uninit = false;
                    break;
            }
        }

        // Public events are handled only in the name comparison below; for every other pair, the
        // result is uninit unless one of the two cross-type rules applies.
        if (eventType != 'P' && other.eventType != 'P')
        {
            // An internal event matches a system key when the event pump maps that key, in the
            // current task, to this internal id; this rule only applies with the internal event on
            // the left side, and it is skipped when there is no current task.
            if (eventType == 'I' && other.eventType == 'S')
            {
                if (ClientManager.getInstance().findCurrentTask() != null
                        && ClientManager.getInstance().getEventPump().resolveEventId(ClientManager.getInstance().findCurrentTask(), other.getSystemData(), false) == getInternalId())
                    return true;
            }
            else if (eventType == 'U' && other.eventType != 'U')
            {
                // A user event is compared through its definition: userEvent is resolved first,
                // which throws if it cannot be found, and the comparison then recurses with the
                // definition in place of this event.
                findUserEvent();
                return userEvent.isSameAs(other);
            }
            return uninit;
        }

        // a public event matches a user event by public name
        String name1 = null;
        String name2;
        if (eventType != 'U' && other.eventType != 'U')
            name2 = null;
        else if (this.eventType == 'P')
        {
            name1 = this.publicName;
            name2 = other.getUserEvent().publicName;
        }
        else
        {
            name1 = other.publicName;
            name2 = getUserEvent().publicName;
        }
        return name1 != null && name2 != null && name1.equals(name2);
    }

    /**
     * Resolves userEvent lazily from taskId and userIndex, for user events whose task was not
     * loaded when fillUserEvent ran. It does nothing for other types or when userEvent is already
     * set, and it throws through sneakyThrow if the task or the index yields no event.
     */
    protected final void findUserEvent()
    {
        if (eventType == 'U' && userEvent == null)
        {
            Task task = (Task) DataManager.getInstance().getTaskById(taskId);
            if (task != null)
                userEvent = task.getUserEvent(userIndex);
            if (userEvent == null)
            {
                throw sneakyThrow(new Exception(String.format("in Event.findUserEvent(): user event not found. task id = %s doesn't exist", taskId)));
            }
        }
    }


    /**
     * Short form, for example "HI_Cut" for an internal event with id 11; buildDescription(true)
     * gives the readable form.
     */
    protected String describe()
    {
        return buildDescription(false);
    }

    protected Expression getExpression()
    {
        return expression;
    }

    public int getInternalId()
    {
        // Callers can compare the result with a resolved id without checking the type first, since
        // a non-internal event never returns a real id.
        return eventType == 'I' ? internalId : Integer.MIN_VALUE;
    }

    public KeyboardItem getSystemData()
    {
        return eventType == 'S' ? data : null;
    }

    public KeyboardItem getData()
    {
        return data;
    }
    
    public ShowCommand getWindow()
    {
      return this.window;
    }

    public String getLabel()
    {
      return this.label;
    }
    
    public boolean isFlagged()
    {
      return this.flagged;
    }

    /**
     * gets the xml event id (part of the event element in the XML doc)
     *
     * @return event id (part of the event element in the XML doc)
     */
    public TaskId getXmlEvent()
    {
        // Null until parseXml receives a task id from the taskDefinitionId element.
        return xmlEvent;
    }


    public int getSeconds()
    {
        return seconds;
    }

    public int getUserEventSeconds()
    {
        // Requires userEvent to be set; call findUserEvent first for user events whose definition
        // may still be unresolved.
        return userEvent.getSeconds();
    }

    public char getEventType()
    {
        return eventType;
    }

    protected String getName()
    {
        return name;
    }

    protected long getNameHash()
    {
        return nameHash;
    }

    public int getReturnExp()
    {
        return returnExp;
    }


    public Event getUserEvent()
    {
        return userEvent;
    }

    /**
     * @return type of the user event, or 'X' if there is no user event
     */
    public char getEffectiveType()
    {
        // 'X' means no user event is referenced, for example on a non-user event or one whose
        // definition is not yet resolved.
        if (userEvent == null)
            return 'X';
        return userEvent.getEventType();
    }

    public String getDescription()
    {
        // A resolved user event's description wins over this event's own "desc" text.
        String text = userEvent != null ? userEvent.description : description;
        return text;
    }

    /**
     * evaluates the expression of a public event into its trimmed public name.
     */
    public void resolvePublicName()
    {
        // Only public events with an expression are affected; the result is evaluated with
        // getResult(255), its trailing part is trimmed through TextUtils.trimTrailing, and it is
        // stored as publicName for the name comparison in isSameAs.
        if (eventType == 'P' && expression != null)
        {
            publicName = expression.getResult(255).value;
            if (publicName != null)
                publicName = TextUtils.trimTrailing(publicName);
        }
    }

    protected void assignSerial()
    {
        // Post-increment: the event takes the counter's current value, and the next event gets
        // that value plus one.
        serial = nextSeq++;
    }

    /**
     * Reads paramCount values from valsStr in order, choosing each value's encoding from the type
     * code at the same index in attribute, and returns the number of characters consumed.
     * attribute must hold at least paramCount codes, and values must have at least paramCount
     * slots, which applyAttributes provides.
     */
    public int parseValues(String valsStr)
    {
        int valueSize;
        int pos = 0, count = 0;
        String valueStr = null;
        while (count < paramCount)
        {
            switch (FieldType.fromCode(attribute.charAt(count)))
            {
                case NUMERIC:
                case DATE:
                case TIME:
                    // At debug level 1 or less, a number, date or time value is Base64 text of
                    // significant-size bytes, which needs (n+2)/3*4 characters; a size of 10 takes
                    // 16 characters. At higher levels, the value is taken as plain text of twice
                    // that size, 20 characters for a size of 10.
                    if (ClientManager.getInstance().getEnvironment().getDebugLevel() <= 1)
                    {
                        int slen = (ClientManager.getInstance().getEnvironment().getSignificantNumSize() + 2) / 3 * 4;
                        try
                        {
                            valueStr = Base642.decodeText(valsStr.substring(pos, pos + slen));
                        }
                        catch (Exception e)
                        {
                            // On a decode failure, the stack trace is printed, valueStr keeps
                            // whatever the previous parameter left in it, and pos still advances,
                            // so the parameters that follow stay aligned.
                            e.printStackTrace();
                        }
                        pos += slen;
                    }
                    else
                    {
                        int slen = ClientManager.getInstance().getEnvironment().getSignificantNumSize() * 2;
                        valueStr = valsStr.substring(pos, pos + slen);
                        pos += slen;
                    }
                    break;
                // A skipped parameter consumes no input and is stored as an empty string.
                case SKIP:
                    valueStr = "";
                    break;
                // A boolean is exactly one character.
                case BOOLEAN:
                    valueStr = valsStr.substring(pos, pos + 1);
                    pos += 1;
                    break;
                case ALPHA:
                case UNICODE:
                case BLOB:
                case BLOB_VECTOR:
                case MEMO:
                    // Each text or blob value starts with a 4-character base-16 length prefix;
                    // "000A" means 10.
                    valueSize = NumberUtils.parseInt(valsStr.substring(pos, pos + 4), 16);
                    // Only BLOB and BLOB_VECTOR values at debug level 1 or less are Base64
                    // encoded; ALPHA, UNICODE and MEMO always take the plain branch below.
                    if (ClientManager.getInstance().getEnvironment().getDebugLevel() <= 1 &&
                            FieldType.fromCode(attribute.charAt(count)) != FieldType.ALPHA &&
                            FieldType.fromCode(attribute.charAt(count)) != FieldType.UNICODE &&
                            FieldType.fromCode(attribute.charAt(count)) != FieldType.MEMO)
                    {
                        // Bit 0x8000 marks a spanned value, and the low 15 bits give its size. A
                        // prefix of 0x8010 means 16 bytes, which is (16+2)/3*4 = 24 encoded
                        // characters. readSpannedField returns how many characters it consumed
                        // after the prefix.
                        if ((valueSize & 0x8000) > 0)//spanned - taking actual size
                        {
                            int spannedSize = ((valueSize & 0x7fff) + 2) / 3 * 4;
                            pos += 4;
                            StringBuilder builder = new StringBuilder();
                            pos += Record.readSpannedField(valsStr, spannedSize, pos, FieldType.fromCode(attribute.charAt(count)), builder, false);
                            valueStr = builder.toString();
                        }
                        else
                        {
                            // Every started group of 3 bytes becomes 4 Base64 characters; a size
                            // of 5 gives qSize 2, so 8 characters are decoded and pos advances by
                            // 12, including the prefix.
                            int qSize = (valueSize + 2) / 3;
                            try
                            {
                                valueStr = Base642.decodeString(valsStr.substring(pos + 4, pos + 4 + qSize * 4));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            pos += 4 + qSize * 4;
                        }

                    }
                    else
                    {
                        if ((valueSize & 0x8000) > 0)
                        {
                            pos += 4;
                            StringBuilder builder = new StringBuilder();
                            // In plain mode, a spanned value's encoded size is twice its stored
                            // size, and the last argument of readSpannedField differs from the
                            // Base64 call.
                            pos += Record.readSpannedField(valsStr, (valueSize & 0x7fff) * 2, pos, FieldType.fromCode(attribute.charAt(count)), builder, true);
                            valueStr = builder.toString();
                        }
                        else
                        {
                            // The prefix counts characters taken literally; "0003abc" yields "abc"
                            // and advances pos by 7.
                            valueStr = valsStr.substring(pos + 4, pos + 4 + valueSize);
                            pos += 4 + valueSize;
                        }
                    }


                    break;
                // Type codes not listed consume no input, and the slot receives whatever valueStr
                // already holds.
                default:
                    break;
            }
            values[count++] = valueStr;
        }
        return pos;
    }

    public EventModeCode getForceExit() {
        return forceExit;
    }

  /**
   * Expects the parser to be at the opening event tag. It reads the tag's attributes, moves past
   * the tag, reads an optional taskDefinitionId child, and finally resolves the "user" attribute.
   */
  public void fillData(XmlParser parser, Task currentTask) throws Exception
  {
    Holder<String> userBuffer;
    int tmpSpace;

    tmpSpace = parser.getXml().indexOf(">", parser.getPosition());//getting the end of event tag and starting to parse event data from there.
    // When no '>' follows the current position, only an error is logged and the event keeps its
    // current fields.
    if (tmpSpace != -1 && tmpSpace < parser.getXml().length())
    {
      String s = parser.readText(tmpSpace);
      // Moves past the tag name, so the next read of the same range yields only the attribute
      // text.
      parser.skip(s.indexOf("event") + 5);//skipping <event

      // Splitting at double quotes gives alternating name and value tokens, which applyAttributes
      // reads in pairs.
      ArrayList<String> tmpLst = XmlParser.splitTokensDefault(parser.readText(tmpSpace), "\"");// event attributes
      userBuffer = new Holder<String>("");
      applyAttributes(tmpLst, currentTask, userBuffer);
      String strUser = userBuffer.value;
      parser.setPosition(tmpSpace+1);//up to event tag's end
      readTaskDefinitionId(parser);
      
      // The user reference is resolved last, after all attributes and the task definition id have
      // been read, and only when a "user" attribute was present.
      if (strUser != null)
      {
        fillUserEvent(currentTask,strUser);//find type 'U' events
      }
    }
    else
    {
      Logger.getInstance().logErrorDetailed("in Event.FillData() out of string bounds");//tmpSpace >= xml.length
    }
  }
  /**
   * Hashes the upper-cased name in the platform default charset, so names that differ only in case
   * get the same hash, which matches the equalsIgnoreCase check in isSameAs. If the encoding is
   * rejected, a stack trace is printed and the previous hash is kept.
   */
  public void setName(String name){
      this.name = name;
      String name1=name.toUpperCase();
      try {
          nameHash = DecimalNumber.hash64(name1.getBytes(Charset.defaultCharset().displayName()));
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
  }

  /**
   * The taskDefinitionId child is optional; when it is present, it is parsed into xmlEvent, and
   * the position is moved just past the next "event>", which is 6 characters long.
   */
  private void readTaskDefinitionId(XmlParser parser) throws UnsupportedEncodingException
  {
    String nodeName = parser.readTagName();
    if (nodeName != null && nodeName.equals("taskDefinitionId"))
    {
      parseXml(parser.readElement());
      //skipping end of "taskDefinitionId" and first tag of "event"
      parser.setPosition(parser.getXml().indexOf("event>", parser.getPosition()) + 6);
    }
  }

    /**
     * Applies each attribute pair to its field in the order they appear, so "params" and "attr"
     * must come before "val" for parseValues to size and read the values. "exp" needs a non-null
     * currentTask, and unknown attribute names are only logged.
     */
    private void applyAttributes(ArrayList<String> tmpLst, Task currentTask, Holder<String> uservalue)
    {
        ModifierKey modifierValue = ModifierKey.MODIFIER_NONE;
        int keyValue = -1;
        // Starting from null lets fillData tell "no user attribute" apart from an empty one.
        uservalue.value = null;
        for (int i = 0; i < tmpLst.size(); i += 2)
        {
            String attr = tmpLst.get(i);
            String value = tmpLst.get(i + 1);
            if(attr.equals("eventtype"))
            {
                eventType = value.charAt(0);
            }
            else if(attr.equals("modifier"))
            {
                modifierValue = ModifierKey.fromValue(value.charAt(0));
            }
            else if(attr.equals("internalevent"))
            {
                internalId = XmlParser.parseIntTrimmed(value);
            }
            else if(attr.equals("keycode"))
            {
                keyValue = XmlParser.parseIntTrimmed(value);
            }
            else if(attr.equals("seconds"))
            {
                seconds = XmlParser.parseIntTrimmed(value);
            }
            else if(attr.equals("exp"))
            {
                int expId = XmlParser.parseIntTrimmed(value);
                expression = currentTask.getExpression(expId);
            }
            else if(attr.equals("force_exit"))
            {
                forceExit = EventModeCode.initInternal(value.charAt(0));
            }
            else if(attr.equals("desc"))
            {
                description = XmlParser.unescape(value);
            }
            else if(attr.equals("public_name"))
            {
                publicName = XmlParser.unescape(value);
            }
            else if(attr.equals("params"))
            {
                paramCount = XmlParser.parseIntTrimmed(value);
            }
            else if(attr.equals("attr"))
            {
                attribute = value;
            }
            else if(attr.equals("val"))
            {
                String valuesPlain = XmlParser.unescape(value);
                values = new String[paramCount];
                parseValues(valuesPlain);
            }
            else if(attr.equals("nulls"))
            {
                nullsSpec = value;
            }
            else if(attr.equals("user"))
            {
                uservalue.value = value;
            }
            else if(attr.equals("name"))
            {
                setName(value);
            }
            else if(attr.equals("returnexp"))
            {
                returnExp = XmlParser.parseIntTrimmed(value);
            }
            else if(attr.equals("returnexpattr"))
            {
                // ignored
            }
            else
            {
                Logger.getInstance().logErrorDetailed(String.format("There is no such tag in Event class. Insert case to Event.initElements for {%s}", attr));
            }
        }
        // Key data is built after the loop, so the keycode and modifier attributes may come in any
        // order; a missing keycode gives -1, and a missing modifier gives MODIFIER_NONE.
        if (eventType == 'S')
        {
            data = new KeyboardItem(keyValue, modifierValue);
        }
    }
    
    /**
     * Copies only the fields that define which event this is; serial, names, description,
     * parameter values and the OS-command fields keep their defaults, and no new serial is
     * assigned.
     */
    protected Event(Event e)
    {
        eventType = e.eventType;
        data = e.data;
        internalId = e.internalId;
        seconds = e.seconds;
        expression = e.expression;
        forceExit = e.forceExit;
        userEvent = e.userEvent;
        taskId = e.taskId;
        userIndex = e.userIndex;
    }

  /**
   * value has the form "taskId,index"; without a comma, nothing is set. The task id text is first
   * passed through the current task's view filter. If that task exists, the index must name a user
   * event or an Exception is thrown; if it does not exist yet, only the ids are kept, and
   * findUserEvent resolves them later.
   */
  private void fillUserEvent(Task currentTask, String value) throws Exception
  {
    int commaPos;
    int userIndexVal;
    String tmpString;
    Task task;
    commaPos = value.indexOf(",");//<UserTaskId,UserIndex>
    if(commaPos > -1)
    {
	      tmpString = value.substring(0, commaPos);
	      if (currentTask != null)
    	  {
	          tmpString= currentTask.getView().filterText(currentTask, tmpString, this);
    	  }
	      task = (Task)DataManager.getInstance().getTaskById(tmpString);
	      
	      commaPos++;//skip ','
	      // The index is used as given, with no offset, unlike the menu constructor, which
	      // subtracts one from its count.
	      userIndexVal = XmlParser.parseIntTrimmed(value.substring(commaPos)); //index of the user event within the task
	      if (task != null)
	      {
		      userEvent = task.getUserEvent(userIndexVal);
		      if (userEvent == null)
		      {
		        throw new Exception("in Event.fillData(): user event not found. task id = " + tmpString + ", user event index = " + userIndexVal);
		      }
		      taskId = tmpString;
		      userIndex = userIndexVal;
	      }
	      else//just save ids and initialize user event later
	      {
	          
		      taskId = tmpString;
		      userIndex = userIndexVal;
		      userEvent = null;
	      }
    }
  }

    /**
     * Only sets the type and the interval; fields set for a previous type stay as they were.
     */
    protected void initTimer(int secs)
    {
        eventType = 'T';
        seconds = secs;
    }

    /**
     * After this call, getSystemData returns keyExp, and isSameAs compares through
     * KeyboardItem.matches.
     */
    public void initSystem(KeyboardItem keyExp)
    {
        eventType = 'S';
        data = keyExp;
    }

    /**
     * Only expression events, and user events whose definition is an expression event, are
     * conditional; every other event can always run. For a user event, the condition is the
     * definition's expression, so userEvent must already be resolved.
     */
    protected boolean canExecute()
    {
        if (!(eventType == 'E' || (eventType == 'U' && getEffectiveType() == 'E')))
            return true;
        boolean result;
        if (eventType != 'U')
            result = ValueFormatter.isTrueFlag(expression.getValue(FieldType.BOOLEAN, 0));
        else
        {
                result = ValueFormatter.isTrueFlag(userEvent.getExpression().getValue(FieldType.BOOLEAN, 0));
        }
        return result;
    }

    public void setLabel(String label) {
			this.label = label;
	}

	/**
	 * Set only by the OS command constructor, from the item's wait-for-exit setting.
	 */
	private void setFlagged(boolean flagged) {
			this.flagged = flagged;
	}
	
	/**
	 * parses the task definition id element of the event.
	 * 
	 * @param xml
	 * @throws UnsupportedEncodingException 
	 */
	void parseXml(final String xml) throws UnsupportedEncodingException
	{
		// The listener stores each task id the parser reports into xmlEvent; the XML text is
		// passed as UTF-8 bytes.
		TaskIdParser.TaskIdListener listener = new TaskIdParser.TaskIdListener()
        {
			@Override
			public void onTaskId(TaskId id)
			{
				setXmlEvent(id);
			}
		};

		new TaskIdParser(listener).parse(xml.getBytes(Xml.Encoding.UTF_8.toString()));
	}


	void setXmlEvent(TaskId xmlEvent)
	{
		this.xmlEvent = xmlEvent;
	}

	/**
	 * Sets the type and id without resetting other fields; ids 245 and 242 also stamp
	 * ClientManager's last time with the current timestamp.
	 */
	public void initInternal(int event)
    {
        eventType = 'I';
        internalId = event;
        // window hit or control hit
        if (event == 245 || event == 242)
        {
            ClientManager.getInstance().setLastTime(CommonUtils.getTimestamp());
        }
    }

    public void initExpression(Expression exp)
    {
        eventType = 'E';
        expression = exp;
    }

    public void setData(KeyboardItem item)
    {
        data = item;
    }

    /**
     * Only changes the type character; because the getters are gated by type, changing it changes
     * what getInternalId and getSystemData report.
     */
    public void setEventType(char type)
    {
        eventType = type;
    }

    /**
     * Builds a description of the event.
     *
     * @param verbose
     *     If <code>true</code>, the readable description is generated; if
     *     <code>false</code>, the short handler id form is generated.
     *
     * @return
     *     A description of the event whose format is controlled by the
     *     <code>verbose</code> parameter.
     */
    protected String buildDescription(
        boolean verbose)
    {
        // Empty for 'O', 'P' and any unlisted type. Short examples: a timer of 3725 seconds gives
        // "HT_01:02:05", internal id 11 gives "HI_Cut", and a function named f gives "UF_f". The
        // verbose expression form omits the expression id.
        String description = "";

        switch (eventType)
        {
            case 'S':
                  description =
                      (verbose ? "System: " :
                      "HS_") + systemName();
                break;

            case 'E':
                description = verbose ? "Expression: " :
                              "HE_" + expression.getId();
                break;

            case 'I':
            {
                String handlerID = "";
                switch (internalId)
                {
                    case 1001:
                        handlerID = verbose ? "Task Prefix " :
                                    "TP";
                        break;

                    case 1002:
                        handlerID = verbose ? "Task Suffix " :
                                    "TS";
                        break;

                    case 1003:
                        handlerID = verbose ? "Record Prefix " :
                                    "RP";
                        break;

                    case 1004:
                        handlerID = verbose ? "Record Suffix " :
                                 "RS";
                        break;

                    case 1005:
                        handlerID = verbose ? "Control Prefix " :
                       		 "CP_";
                        break;

                    case 1006:
                        handlerID = verbose ? "Control Suffix " :
                                 "CS_";
                        break;

                    case 1007:
                        handlerID = verbose ? "Control Verification " :
                                 "CV_";
                        break;

                    case 1008:
                        handlerID = verbose ? "Variable Change " :
                        	"VC_";
                        break;
                        
                    default:
                        handlerID = verbose ? "Internal: " :
                        		"HI_";
                        break;
                }

                // Ids 1001 to 1008 have no entry in internalName, so the result is just the
                // handler prefix, for example "CP_" in short form or "Control Prefix " in verbose
                // form.
                description = handlerID + internalName();
                break;
            }

            case 'T':
                description = verbose ? "Timer: " + formatTime() :
                      "HT_" + formatTime();
                break;

            case 'U':
            {
                // Uses the referenced definition's description when it is resolved, and falls back
                // to this event's own text otherwise.
                Event e = (userEvent != null) ? (userEvent) : this;
                String handlerID = verbose ? "User: " :
                      "HU_";
                description = handlerID + e.description;
                break;
            }

            case 'D':
                // getDotnetName always returns an empty string, so this gives "HD_" or "Dotnet: ".
                description = (verbose ? "Dotnet: " : "HD_") + getDotnetName();
                break;

            case 'F':
                description = (verbose ? "User Defined Function:" :
                              "UF_") + name;
                break;



        }/* switch */

        return description;
    }


    protected Event(char eventType)
    {
        // Skips the no-argument constructor, so internalId stays 0 instead of Integer.MIN_VALUE,
        // and no serial is assigned.
        setEventType(eventType);
    }

    public Event(MgEventMenuItem eventItem, int currentScrIndex)
    {
        this();
        // Internal and system menu items become 'I' and 'S' events; any other kind is treated as a
        // user event of the task at currentScrIndex.
        if (eventItem.getKind() == MenuHolder.MenuItemKind.INTERNAL_EVENT)
        {
            setEventType('I');
            initInternal(eventItem.getEventId());
        }
        else if (eventItem.getKind() == MenuHolder.MenuItemKind.SYSTEM_EVENT)
        {
            setEventType('S');
            setData(eventItem.eventHandler);
        }
        else
        {
            Task cScr = DataManager.getInstance().getTask(currentScrIndex);
            // userIndex is still Integer.MIN_VALUE here, since it is set three lines below, so
            // this lookup uses the menu item's index directly.
            userEvent = cScr.getUserEvent(eventItem.eventCount-1);
            // The menu item's count is 1-based; a count of 3 refers to user event index 2 of that
            // task.
            setEventType('U');
            taskId = cScr.getTaskId();
            userIndex = eventItem.eventCount-1;
        }
    }


    public Event(MgOsCommandMenuItem eventItem)
    {
        // The OS command's text becomes the label, its wait-for-exit setting the flag, and its
        // show mode the window.
        this();

        this.setEventType('O');
        this.setLabel(eventItem.command);
        this.setFlagged(eventItem.waitForExit);
        this.setWindow(eventItem.showMode);
    }


    /**
     * Appends only the bare name, without the prefixes buildDescription adds; for a user event
     * this is getDescription's text. Any type other than S, I, U and F appends "unknown event type
     * ".
     */
    public void appendTo(StringBuilder sb)
    {
        switch(eventType)
        {
            case 'S':
                sb.append(systemName());
                break;
            case 'I':
                String s = internalName();
                sb.append(s);
                break;
            case 'U':
                s = getDescription();
                sb.append(s);
                break;
            case 'F':
                s = name;
                sb.append(s);
                break;
        	default:
                sb.append("unknown event type ");
        }

    }



    private String getDotnetName()
    {
		// Has no name source, so dotnet descriptions carry only their prefix.
		return "";
	}


	private void setWindow(ShowCommand showCommand) {
		window=showCommand;
	}
	
	@Override
	public String toString()
	{
		// For example, an internal event with id 11 prints as "{{Event: HI_Cut}}".
		return String.format("{{Event: %1$s}}", describe());
	}

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the checked exception is rethrown unchanged
        // without a throws clause. The method never returns normally; its RuntimeException return
        // type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
