/*
 * Turns the next self-closing command element in the client's shared XmlParser into a Command.
 * readCommand finds the closing "/>" and splits the attributes into name/value tokens. It maps the
 * type attribute through parseType and createCommand to an action class, copies each attribute
 * onto that action and moves the parser past the element. An open-url command then also reads a
 * following taskxml element, whose content reaches the action through the taskXml field.
 */
package app.command2;

import app.client.ClientManager;
import app.command.Command;
import app.common.CommonUtils;
import app.common.Logger;
import app.device.xml.XmlParser;
import com.prirara.java.elemnts.TypeUtils;

import java.util.ArrayList;

/**
 * Reads a command from the command section of the application's xml and builds the matching command object.
 */
public class CommandParser {

  /**
   * The xml of the application's tasks
   */
  private String taskXml;

  /**
   * Returns null and logs when no "/>" follows the parser's position; otherwise returns the built
   * command with the parser left after the element.
   */
  public Command readCommand() {
    Command command;
    XmlParser xmlReader = ClientManager.getInstance().getXmlReader();
    int mark = xmlReader.getXml().indexOf("/>", xmlReader.getPosition());
    if (mark != -1 && mark < xmlReader.getXml().length()) {
      // read a command out from the string
      String commandStrRep = xmlReader.readText(mark);
      // For example, if the text starts "<command type=", the word is found at 1 and cmdIndex is
      // 8, the offset just past it, so the second read starts at the attributes.
      int cmdIndex = commandStrRep.indexOf("command") + 7; // +7 for the length of the word command
      xmlReader.skip(cmdIndex);

      String commandXml = xmlReader.readText(mark);
      ArrayList<String> tokens = XmlParser.splitTokensDefault(commandXml, "\"");
      command = buildCommand(tokens);
      // Adding 2 steps over the two characters of "/>".
      mark += 2;
      xmlReader.setPosition(mark);

      // an open-url command is followed by the task's xml
      RunTaskAction action = TypeUtils.safeCast(RunTaskAction.class, command);
      // safeCast gives null for any other command, so only a RunTaskAction reads task xml.
      if (action != null) {
        String tagName = xmlReader.readTagName();
        readTaskXml(xmlReader, tagName);

        action.setObjectName(taskXml);
      }
    } else {
      command = null;
      Logger.getInstance().logDev("in Command.FillData() out of string bounds");
    }
    return command;
  }

  private Command buildCommand(ArrayList<String> tokens) {
    // Tokens alternate name and value, so index 0 must be "type" and index 1 its value.
    CommonUtils.assertWithMessage("The first attribute of a <command> element must be the command type.", tokens.get(0).equals("type"));
    ActionCode type = parseType(tokens.get(1).toLowerCase());
    Command command = createCommand(type);
    // Walks name/value pairs two at a time, so the type pair is also passed to setAttribute; an
    // odd token count makes get(tokIndex + 1) throw IndexOutOfBoundsException.
    for (int tokIndex = 0; tokIndex < tokens.size(); tokIndex += 2) {
      String fieldName = tokens.get(tokIndex);
      String fieldValue = tokens.get(tokIndex + 1);
      command.setAttribute(fieldName, fieldValue);
    }
    return command;
  }

  /**
   * Each known code gets its own action class; null or a code without a case ends in
   * IllegalStateException.
   */
  private Command createCommand(ActionCode type) {
    Command command;
    // a name that no code stands for (parseType gives null) is unknown as well
    if (type == null)
      throw new IllegalStateException("Unknown client targeted command type " + type);
    switch (type) {
      case ABORT:
        command = new OwnerTaskAction();
        break;
      case RESULT:
        command = new AttributeValueAction();
        break;
      case ADD_LOCATE:
        command = new RangeAddAction();
        break;
      case ADD_SORT:
        command = new SortAction();
        break;
      case ADD_RANGE:
        command = new RangeFilterAction();
        break;
      case OPEN_URL:
        command = new RunTaskAction();
        break;
      case VERIFY:
        command = new MessageAction();
        break;
      case ENHANCED_VERIFY:
        command = new DialogAction();
        break;
      case RESET_LOCATE:
        command = new ResetLocateAction();
        break;
      case RESET_RANGE:
        command = new ResetRangeAction();
        break;
      case RESET_SORT:
        command = new ResetSortAction();
        break;
      case CLIENT_REFRESH:
        command = new AutoRefreshAction();
        break;
      default:
        throw new IllegalStateException("Unknown client targeted command type " + type);
    }
    return command;
  }

  /**
   * Reads the next tag name itself and requires "taskxml", storing that element's content;
   * otherwise the checked Exception is rethrown unchecked through sneakyThrow.
   */
  private void readTaskXml(XmlParser xmlReader, String tagName) {
    try {
      tagName = xmlReader.readTagName();
      if (!tagName.equals("taskxml")) {
        throw new Exception("Task's XML is missing");
      } else {
        taskXml = xmlReader.readElementContent();
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Expects the lower-cased value from buildCommand; an unlisted name falls back to
   * ActionCode.fromCode on its first character and is logged as an error.
   */
  private ActionCode parseType(String type) {
    ActionCode ret;

    if (type.equals("abort")) {
      ret = ActionCode.ABORT;
    } else if (type.equals("verify")) {
      ret = ActionCode.VERIFY;
    } else if (type.equals("enhancedverify")) {
      ret = ActionCode.ENHANCED_VERIFY;
    } else if (type.equals("result")) {
      ret = ActionCode.RESULT;
    } else if (type.equals("openurl")) {
      ret = ActionCode.OPEN_URL;
    } else if (type.equals("addrange")) {
      ret = ActionCode.ADD_RANGE;
    } else if (type.equals("addlocate")) {
      ret = ActionCode.ADD_LOCATE;
    } else if (type.equals("addsort")) {
      ret = ActionCode.ADD_SORT;
    } else if (type.equals("resetrange")) {
      ret = ActionCode.RESET_RANGE;
    } else if (type.equals("resetlocate")) {
      ret = ActionCode.RESET_LOCATE;
    } else if (type.equals("resetsort")) {
      ret = ActionCode.RESET_SORT;
    } else if (type.equals("clientrefresh")) {
      ret = ActionCode.CLIENT_REFRESH;
    } else {
      ret = ActionCode.fromCode(type.charAt(0));
      Logger.getInstance().logErrorDetailed("Command.getType there is no such SERVER to CLIENT command : " + type);
    }

    return ret;
  }

  /**
   * Rethrows any throwable, checked or not, without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so nothing is checked here, callers need not declare checked types,
    // and the original throwable propagates unchanged.
    throw (T) thrown;
  }
}
