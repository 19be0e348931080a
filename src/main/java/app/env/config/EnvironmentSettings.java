/*
 * Holds the client's environment settings as a map from section-prefixed keys such as
 * "[MAGIC_ENV]NAME" to SettingValue entries, and keeps them in step with the live client
 * environment. load parses a text of key=value pairs, stores or removes entries, pushes
 * [MAGIC_ENV] values into the client environment through applyEnvironment and, in remote mode,
 * forwards the raw text to the server. get2 reads a setting: a few environment keys come straight
 * from the live environment, and the rest come from the map and are normalized. expand replaces
 * %name% references with values from the [MAGIC_LOGICAL_NAMES] section, looked up through get2.
 */
package app.env.config;

import app.client.ClientManager;
import app.client.ClientStarter;
import app.client.SyncSession.TaskMode;
import app.command.element.CommandFactory;
import app.command.element.InputParamCommand;
import app.command3.ParamMap;
import app.gui.subform.DataManager;
import app.server.session.ServerSession;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.ValueFormatter;

public class EnvironmentSettings extends ParamMap<SettingValue> {

  public EnvironmentSettings() {
    tagName = "environment";
  }

  @Override
  protected SettingValue newValue() {
    return new SettingValue();
  }

  /**
   * Brings a stored environment value to a canonical form by key, ignoring case: integer keys are
   * re-printed, yes/no keys become "Y" or "N", and single-character keys keep only their first
   * character.
   */
  private String normalizeValue(String theKey, String theValue) {
    String switch_value;
    switch_value = theKey.toLowerCase();
    if (switch_value.equals("tempdatabase") || switch_value.equals("httptimeout") || switch_value.equals("rtfbuffersize") || switch_value.equals("rangepoptime") || switch_value.equals("temppoptime") || switch_value.equals("batchpainttime")) {
      // For example "007" becomes "7"; a non-numeric value throws NumberFormatException, which
      // get2 catches so that the raw stored value is returned.
      theValue = Integer.toString(Integer.parseInt(theValue));
    } else if (switch_value.equals("usesignedbrowserclient") || switch_value.equals("closeprintedtablesinsubtasks") || switch_value.equals("generictextprinting") || switch_value.equals("highresolutionprint") || switch_value.equals("mergetrim") || switch_value.equals("originalimageload") || switch_value.equals("printdatatrim") || switch_value.equals("pscriptprintnt") || switch_value.equals("specialconvaddslash") || switch_value.equals("specialfullexpandprint") || switch_value.equals("specialfulltext") || switch_value.equals("speciallastlineprint") || switch_value.equals("specialprinteroem") || switch_value.equals("embedfonts") || switch_value.equals("centerscreeninonline") || switch_value.equals("repositionaftermodify") || switch_value.equals("isamtransaction")) {
      // Only an uppercase 'Y' or a '1' gives "Y", so "yes" gives "Y" but "y" gives "N"; an empty
      // value throws here.
      theValue = theValue.charAt(0) == 'Y' || theValue.charAt(0) == '1' ? "Y" : "N";
    } else if (switch_value.equals("timeseparator") || switch_value.equals("iotiming") || switch_value.equals("thousandseparator")) {
      theValue = "" + theValue.charAt(0);
    }
    return theValue;
  }

  /**
   * Gives the number of extra comma-separated fields that load folds into the value of a bracketed
   * key, chosen by its section name; unbracketed keys and unknown sections give 0.
   */
  private int systemIdFor(String input) {
    if (input.charAt(0) != '[') {
      return 0;
    }
    String upperCase;
    // The key must contain a closing ']', otherwise substring throws
    // StringIndexOutOfBoundsException.
    String l_tmp_sub = input.substring(1, input.indexOf(']'));
    input = input.substring(input.indexOf(']') + 1);
    upperCase = l_tmp_sub.toUpperCase();
    if (upperCase.equals("MAGIC_ENV")) {
      return input.equalsIgnoreCase("language") ? 999 : 0;
    }
    if (upperCase.equals("MAGIC_SYSTEMS")) {
      return 8;
    }
    if (upperCase.equals("MAGIC_DBMS")) {
      return 13;
    }
    if (upperCase.equals("MAGIC_SERVERS")) {
      return 6;
    }
    if (upperCase.equals("MAGIC_COMMS")) {
      return 2;
    }
    if (upperCase.equals("MAGIC_PRINTERS")) {
      return 3;
    }
    if (upperCase.equals("MAGIC_SYSTEM_MENU")) {
      return 11;
    }
    if (upperCase.equals("MAGIC_DATABASES")) {
      return 21;
    }
    if (upperCase.equals("MAGIC_LANGUAGE")) {
      return 1;
    }
    if (upperCase.equals("MAGIC_SERVICES")) {
      return 8;
    }
    if (upperCase.equals("TOOLS_MENU")) {
      return 7;
    }
    return 0;
  }

  /**
   * Returns the live value for the environment keys held by the client environment, or null for
   * every other key so that get2 falls back to the stored map.
   */
  private String getSystemValue(String theKey) {
    String switch_value;
    switch_value = theKey.toLowerCase();
    if (switch_value.equals("decimalseparator")) {
      return "" + ClientManager.getInstance().getEnvironment().getDecimalChar();
    } else if (switch_value.equals("date")) {
      return Integer.toString(ValueFormatter.getInstance().getPosition());
    } else if (switch_value.equals("time")) {
      return "" + ClientManager.getInstance().getEnvironment().getTimeSeparator();
    } else if (switch_value.equals("owner")) {
      return ClientManager.getInstance().getEnvironment().getOwner();
    } else if (switch_value.equals("datemode")) {
      // These per-task settings are read for the task that findCurrentTask returns, so a current
      // task must exist.
      return "" + ClientManager.getInstance().getEnvironment().getDateMode(ClientManager.getInstance().findCurrentTask().getIndex());
    } else if (switch_value.equals("century")) {
      return Integer.toString(ClientManager.getInstance().getEnvironment().getCentury(ClientManager.getInstance().findCurrentTask().getIndex()));
    } else if (switch_value.equals("idletime")) {
      return Integer.toString(ClientManager.getInstance().getEnvironment().getEnvCount(ClientManager.getInstance().findCurrentTask().getIndex()));
    } else if (switch_value.equals("updateinquery")) {
      return Boolean.toString(ClientManager.getInstance().getEnvironment().isUpdateInQuery(ClientManager.getInstance().findCurrentTask().getIndex()));
    } else if (switch_value.equals("createinmodify")) {
      return Boolean.toString(ClientManager.getInstance().getEnvironment().isCreateInModify(ClientManager.getInstance().findCurrentTask().getIndex()));
    } else if (switch_value.equals("contextinactivitytimeout")) {
      return Long.toString(ClientManager.getInstance().getEnvironment().getContextInactivityTimeout());
    } else if (switch_value.equals("contextunloadtimeout")) {
      return Long.toString(ClientManager.getInstance().getEnvironment().getContextUnloadTimeout());
    } else if (switch_value.equals("terminal")) {
      return Integer.toString(ClientManager.getInstance().getEnvironment().getTerminal());
    } else if (switch_value.equals("closetasksonparentactivate")) {
      return Boolean.toString(ClientManager.getInstance().getEnvironment().isCloseTasksOnParentActivate());
    }
    return null;

  }

  /**
   * Reports whether a bare key names a reserved entry in the logical-names section; load uses this
   * to refuse to overwrite it.
   */
  private boolean isLogicalName(String theKey) {
    if (!theKey.startsWith("[")) {
      theKey = "[MAGIC_LOGICAL_NAMES]" + theKey;
      return entries.containsKey(theKey) && entries.get(theKey).isReserved();
    } else {
      return false;
    }
  }

  /**
   * Looks up a setting by a bare name, by "[MAGIC_ENV]name" or by any other section-prefixed key;
   * a bare name is treated as "[MAGIC_ENV]name". An empty key throws because charAt(0) is outside
   * the try.
   */
  public String get2(String theKey) {
    String ret, l_tmp_sub;

    // l_tmp_sub is the name without its section for environment keys and null for other sections;
    // the "[MAGIC_ENV]" test is case-sensitive and runs before the key is uppercased.
    l_tmp_sub = theKey.charAt(0) != '[' ? theKey :
            theKey.startsWith("[MAGIC_ENV]") ? theKey.substring(11) :
                    null;
    if (theKey.charAt(0) != '[') {
      theKey = "[MAGIC_ENV]" + theKey;
    }
    // theKey can be in any format and any case.
    if (!theKey.startsWith("[MAGIC_LOGICAL_NAMES]")) {
      theKey = theKey.toUpperCase();
    }
    // A live value takes priority over the stored one, so get2("Owner") returns the environment
    // owner without reading the map.
    ret = l_tmp_sub != null ? getSystemValue(l_tmp_sub) : null;
    if (ret != null) {
      return ret;
    }
    // Any exception, including one from normalizeValue, is swallowed, so the caller gets the
    // unnormalized string or null.
    try {
      SettingValue settingVal = super.get(theKey);
      if (settingVal != null) {
        ret = settingVal.toString();
        if (l_tmp_sub != null) {
          ret = normalizeValue(l_tmp_sub, ret);
        }
      }
    } catch (Exception ignored) {
    }

    return ret;
  }

  /**
   * Expands every %name% logical-name reference in a copy of the string; see expandAll.
   */
  public String expand(String thisString) {
    return expandAll(new StringBuilder(thisString)).toString();
  }

  /**
   * Returns the n-th key (counting from 1) that starts with the uppercased, trimmed prefix, with
   * the prefix removed and followed by "=" and the value. An n of 1 or less gives the first match,
   * and null means there are too few matches.
   */
  public String findKey(String theString, int n) {

    boolean found;

    theString = theString.toUpperCase().trim();
    found = false;
    for (String k : entries.keySet()) {
      if (k.startsWith(theString)) {
        found = true;
        if (n > 1) {
          n--;
        } else {
          return k.substring(theString.length()) + "=" + entries.get(k);
        }
      } else if (found) {
        // The search stops at the first non-matching key after a match, so the matches must be
        // adjacent in the map's iteration order.
        break;
      }
    }
    return null;
  }

  /**
   * Parses "key=value" items separated by commas. A backslash escapes the next '=' or ','; a '*'
   * after the first character ends the input. Returns false if any item names a reserved logical
   * name, which is then left unchanged.
   */
  public boolean load(String input, Boolean updateToServer) {
    Boolean retVal = true, wereValuesInserted = false;
    String originalInput = input;
    int parsedInput[];
    char cmd_char_array[] = new char[input.length() + 1];
    int input_word = 1;

    parsedInput = new int[input.length() + 1];

    parsedInput[0] = 0;
    cmd_char_array[0] = 's';

    // The first pass records in parsedInput the start of each token and in cmd_char_array the
    // separator that precedes it; index 0 uses the placeholder 's'.
    for (int i = 1; i < input.length(); i++) {
      if ((input.charAt(i) == '=' || input.charAt(i) == ',') && input.charAt(i - 1) != '\\') {
        parsedInput[input_word] = i + 1;
        cmd_char_array[input_word++] = input.charAt(i);
      }
      if (input.charAt(i) == '*') {
        input = input.substring(0, i);
        break;
      }
      if (input.charAt(i) == '\\') {
        // The backslash is removed in place, so the token positions recorded later are positions
        // in the unescaped text.
        input = input.substring(0, i) + input.substring(i + 1);
      }
    }
    // The sentinel start at length+1 lets the last token end at input.length() in the same way
    // that other tokens end one before the next start.
    parsedInput[input_word] = input.length() + 1;
    cmd_char_array[input_word++] = 0;

    // For "Owner=Joe,Terminal=3", the token starts are 0, 6, 10, 19 and the sentinel is 21, which
    // gives the pairs Owner/Joe and Terminal/3.
    for (int i = 0; i < input_word - 1; i++) {
      String l_command, l_value;
      int arity;

      l_command = input.substring(parsedInput[i], parsedInput[i + 1] - 1);
      l_value = null;
      // The bounds check stops the last token from being read as having a '=' after it; a token
      // that is followed by ',' gets no value.
      if (parsedInput[i + 1] - 1 < input.length() && input.charAt(parsedInput[i + 1] - 1) == '=') {
        // Command has arguments.

        i++;
        int valueStart = parsedInput[i];

        // Check the arity of the command.
        arity = systemIdFor(l_command);
        // For a bracketed key, up to arity further comma-separated tokens become part of the
        // value, so "[S]k=a,b" can keep "a,b" whole. An unbracketed key has arity 0, so in
        // "Owner=a,b" the "b" becomes a separate command that has no value.
        for (int j = 0; j < arity && cmd_char_array[i + 1] == ','; j++) {
          i++;
        }
        // Take the value together with its comma-separated arguments.
        l_value = input.substring(valueStart, parsedInput[i + 1] - 1);
      }

      if (isLogicalName(l_command)) {
        retVal = false;
      } else {
        if (l_value == null) {
          continue;
        }
        // The key can be in any format and any case.
        if (l_command.charAt(0) != '[') {
          l_command = "[MAGIC_ENV]" + l_command;
        }
        if (!l_command.startsWith("[MAGIC_LOGICAL_NAMES]")) {
          l_command = l_command.toUpperCase();
        }
        {
          l_command = l_command.trim();
          // A key with no '=' leaves l_value null and was skipped above.
          l_value = l_value.trim();
          // An empty value removes the key, except in the logical-names section, where an empty
          // value is stored.
          if (TextUtils.isNullOrEmpty(l_value) && !l_command.startsWith("[MAGIC_LOGICAL_NAMES]")) {
            super.remove(l_command);
          } else {
            // The value is stored before applyEnvironment runs, so a parse error thrown from there
            // leaves the new value in the map.
            super.put(l_command, new SettingValue(l_value), !updateToServer);
            applyEnvironment(l_command, l_value);

          }
        }
        // Removals also count, so that they are forwarded to the server too.
        wereValuesInserted = true;
      }
    }

    // The server receives the original unparsed text as a single command, queued on data entry 0
    // and sent at once.
    if (updateToServer && wereValuesInserted && ClientStarter.getMode() == ClientStarter.ClientMode.REMOTE) {
      final InputParamCommand command = CommandFactory.createSimple(originalInput);
      DataManager.getInstance().getData(0).getCommands().add(command);

      ServerSession.getInstance().send(TaskMode.ONLY_COMMANDS);

    }

    return retVal;
  }

  /**
   * Copies a [MAGIC_ENV] setting that was just loaded into the live client environment; keys from
   * other sections are ignored.
   */
  private void applyEnvironment(String l_command, String l_value) {
    String l_tmp_sub;
    if (l_command.startsWith("[MAGIC_ENV]")) {
      l_tmp_sub = l_command.substring(11);
      // By this point the key is uppercased, so each comparison lowercases it first.
      if (l_tmp_sub.toLowerCase().equals("decimalseparator")) {
        ClientManager.getInstance().getEnvironment().setDecimalSeparator(l_value.charAt(0));
      } else if (l_tmp_sub.toLowerCase().equals("date")) {
        ValueFormatter.getInstance().setDateSeparator(l_value.charAt(0));
      } else if (l_tmp_sub.toLowerCase().equals("time")) {
        ClientManager.getInstance().getEnvironment().setTimeSeparator(l_value.charAt(0));
      } else if (l_tmp_sub.toLowerCase().equals("owner")) {
        ClientManager.getInstance().getEnvironment().setOwner(l_value);
      } else if (l_tmp_sub.toLowerCase().equals("datemode")) {
        ClientManager.getInstance().getEnvironment().setDateMode(ClientManager.getInstance().findCurrentTask().getIndex(), l_value.charAt(0));
      } else if (l_tmp_sub.toLowerCase().equals("century")) {
        ClientManager.getInstance().getEnvironment().setCentury(ClientManager.getInstance().findCurrentTask().getIndex(), Integer.parseInt(l_value));
      } else if (l_tmp_sub.toLowerCase().equals("idletime")) {
        ClientManager.getInstance().getEnvironment().setIdleTime(ClientManager.getInstance().findCurrentTask().getIndex(), Integer.parseInt(l_value));
      } else if (l_tmp_sub.toLowerCase().equals("updateinquery")) {
        // Only a leading '1' means true here, unlike normalizeValue, which also accepts 'Y'.
        ClientManager.getInstance().getEnvironment().setUpdateInQuery(ClientManager.getInstance().findCurrentTask().getIndex(), l_value.charAt(0) == '1' ? true : false);
      } else if (l_tmp_sub.toLowerCase().equals("createinmodify")) {
        ClientManager.getInstance().getEnvironment().setCreateInModify(ClientManager.getInstance().findCurrentTask().getIndex(), l_value.charAt(0) == '1' ? true : false);
      } else if (l_tmp_sub.toLowerCase().equals("contextinactivitytimeout")) {
        ClientManager.getInstance().getEnvironment().setContextInactivityTimeout(Long.parseLong(l_value));
      } else if (l_tmp_sub.toLowerCase().equals("contextunloadtimeout")) {
        ClientManager.getInstance().getEnvironment().setContextUnloadTimeout(Long.parseLong(l_value));
      } else if (l_tmp_sub.toLowerCase().equals("terminal")) {
        ClientManager.getInstance().getEnvironment().setTerminal(Integer.parseInt(l_value));
      } else if (l_tmp_sub.toLowerCase().equals("closetasksonparentactivate")) {
        ClientManager.getInstance().getEnvironment().setCloseTasksOnParentActivate(l_value.charAt(0) == '1' ? true : false);
      }
    }
  }

  /*************************************************************
   * Expands all logical name references in a given string.
   * 
   * @param thisString The string in which we look for %...% places to expand.
   * @return The string in which all %...% places were expanded.
   *************************************************************/
  private StringBuilder expandAll(StringBuilder thisString) {

    // Repeats whole passes until a pass changes the length of the text, so references that appear
    // inside substituted values are also expanded.
    boolean allCompleted;

    do {
      allCompleted = true;
      int i = 0;
      // A NUL character ends the scan as well as the end of the buffer.
      while (i < thisString.length() && thisString.charAt(i) != 0) {
        if (thisString.charAt(i) == '%') {
          int oldLength = thisString.length();
          Holder<StringBuilder> strHolder = new Holder<StringBuilder>(thisString);
          i = expandOne(strHolder, i);
          thisString = strHolder.value;
          // A change in length is the only signal for another pass, so a substitution of equal
          // length does not cause one by itself.
          if (oldLength != thisString.length()) {
            allCompleted = false;
          }
        } else {
          i++;
        }
      }
    } while (allCompleted == false);
    return thisString;
  }

  /**
   * Handles the '%' at start. It either leaves the text as it is, substitutes the reference's
   * value or deletes the reference, and returns the index where the caller resumes scanning.
   */
  private int expandOne(Holder<StringBuilder> thisHolder, int start) {
    int end = start + 1;
    StringBuilder thisString = thisHolder.value;
    while (end < thisString.length() && thisString.charAt(end) != '%') {
      end++;
    }
    int length = thisString.length();
    boolean allCompleted = false;

    // Position from which the caller continues scanning.
    int next;
    // If there is no closing '%', nothing changes and scanning resumes at the end of the text.
    if (end >= length) {
      next = end;
      allCompleted = true;
    } else if (thisString.charAt(end) == '%') {
      next = start;
    } else {
      next = start + 1;
    }
    if (!allCompleted) {

      String logicalName = thisString.substring(start + 1, end);

      // The logical name keeps its case because get2 does not uppercase keys in the logical-names
      // section.
      logicalName = get2("[MAGIC_LOGICAL_NAMES]" + logicalName);
      if (logicalName == null) {
        end = end + 1;
        // An unknown reference is removed together with both '%' signs; scanning then resumes one
        // character past start.
        thisString = TextUtils.replaceInRange(thisString, thisString.substring(next, end), "", next, end - next);
        next++;
      } else {
        end = end + 1;
        // A known reference is replaced and scanning resumes at start, so the inserted value is
        // rescanned in the same pass; for example "%A%x" with A="1" gives "1x".
        thisString = TextUtils.replaceInRange(thisString, thisString.substring(start, end), logicalName, start, end - start);
      }
    }
    thisHolder.value = thisString;
    return next;
  }


}
