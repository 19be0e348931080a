/*
 * Holds the client's environment settings read from the server's XML: separators, flags, timeouts
 * and user data in fields, plus per-component details in a table keyed by component number.
 * fillData reads an env tag at the shared XML reader's current position, splits it into name/value
 * tokens and hands them to applySettings. applySettings writes the global fields and builds one
 * EnvDetail per call. fillFromUrl reads an entry tag holding a "val" URL, fetches that data and
 * passes it to the color table, font table, keyboard map or environment-settings parser, chosen by
 * entry name. Both methods move the shared reader past the tag they consume, so they must be
 * called in the order the tags appear.
 */
package app.env.config;

import android.util.Xml;

import app.bridge.RuntimeFacade;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.JapaneseCalendar;
import app.common.Logger;
import app.device.xml.XmlParser;
import app.source.SourceManager;
import app.ui.text.GlyphInfo;

import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.management.gui.ValueFormatter;

import java.util.ArrayList;
import java.util.Hashtable;

public class Environment2 implements GlyphInfo {

  /**
   * Settings kept per component; the constructor sets component 0, so an env tag with no component
   * attribute is stored under key 0.
   */
  private class EnvDetail {
    public EnvDetail() {
      setComponent(0);
    }

    public final void setDateMode(char c) {
      m_dateMode = c;
    }

    public final void setComponent(int component) {
      m_component = component;
    }

    public final int getCentury() {
      return m_century;
    }

    public final int getComponent() {
      return m_component;
    }

    public final char getDateMode() {
      return m_dateMode;
    }

    public final int getIdleTime() {
      return m_idleTime;
    }

    public final String getProjDir() {
      return m_projDir;
    }

    public final void setCentury(int century) {
      m_century = century;
    }

    public final void setUpdateInQuery(boolean b) {
      m_updateInQuery = b;
    }

    public final void setIdleTime(int idleTime) {
      m_idleTime = idleTime;
    }

    public final void setCreateInModify(boolean b) {
      m_createInModify = b;
    }

    public final boolean isUpdateInQuery() {
      return m_updateInQuery;
    }

    public final void setProjDir(String projDir) {
      m_projDir = projDir;
    }

    public final boolean isCreateInModify() {
      return m_createInModify;
    }

    private char m_dateMode;
    private int  m_component;
    private int  m_century;
    private int  m_idleTime;
    private boolean m_updateInQuery;
    private String  m_projDir;
    private boolean m_createInModify;
  }

  /**
   * Stays true until an env tag carries a lowhigh attribute.
   */
  private boolean lowHigh = true;
  private int debug = 0;

  private String dropUserFormats;
  private boolean as400Set;

  // XML parsing constants
  public static final String Env_Thousands      = "thousands";
  public static final String Env_Decimalseparator = "decimalseparator";
  public static final String Env_Date           = "date";
  public static final String Env_Time           = "time";
  public static final String Env_Owner          = "owner";
  public static final String Env_SignificantNumSize = "significant_num_size";
  public static final String Env_Debug          = "debug";
  public static final String Env_ChangePoint    = "changePoint";
  public static final String Env_SpecialExit    = "specialExitCtrl";
  public static final String Env_UseWindowsXPThemes = "UseWindowsXPThemes";
  public static final String Env_LowHigh        = "lowhigh";
  public static final String Env_AccessTest     = "AccessTest";
  public static final String Env_Encoding       = "encoding";
  public static final String Env_System         = "system";
  public static final String Env_Component      = "component";
  public static final String Env_DateMode       = "datemode";
  public static final String Env_Century        = "century";
  public static final String Env_IdleTime       = "idletime";
  public static final String Env_UpdateInQuery  = "updateInQuery";
  public static final String Env_CreateInModify = "createInModify";
  public static final String Env_DefaultColor   = "defaultColor";
  public static final String Env_ContextInactivityTimeout = "ContextInactivityTimeout";
  public static final String Env_TooltipTimeout           = "TooltipTimeout";
  public static final String Env_ContextUnloadTimeout     = "ContextUnloadTimeout";
  public static final String Env_Local_As400set  = "local_as400set";
  public static final String Env_Local_ExtraGengo = "local_extraGengo";
  public static final String Env_Local_Flags       = "local_flags";
  public static final String Env_SpecialAnsiExpression = "SpecialAnsiExpression";
  public static final String Env_SpecialExpReturnNull  = "SpecialExpReturnNull";
  public static final String Env_SpecialValNewPolicy   = "SpecialValNewPolicy";
  public static final String Env_Language = "language";
  public static final String Env_UserId = "userId";
  public static final String Env_UserName = "userName";
  public static final String Env_DropUserFormats = "dropuserformats";

  public static final String Env_Terminal = "terminal";
  public static final String Env_UserInfo = "userInfo";

  public static final String Env_GUID = "GUID";
  public static final String Env_ProjDir = "projdir";
  public static final String Env_CloseTasksOnParentActivate = "closeTasksOnParentActivate";

  /**
   * Maps the component number, boxed as an Integer, to its EnvDetail; applySettings puts a fresh
   * EnvDetail each time, so a second env tag for the same component replaces every per-component
   * value, resetting any it does not repeat.
   */
  private final Hashtable envDetails = new  Hashtable();

  /**
   * Reported by getClientType as "web" until setClientType is called.
   */
  private String clientType = "web";
  // the ForwardSlash execution property, as the session sends it
  private String forwardSlash;

  private int defaultColor;
  private long contextInactivityTimeout;
  private long contextUnloadTimeout;
  private boolean specialAnsiExpression;
  private boolean specialExit;
  private boolean specialExpReturnNull;
  private boolean specialValNewPolicy;
  private boolean accessTest;
  private boolean closeTasksOnParentActivate;

  /*
   * fields of GlyphInfo
   */
  private char dateSeparator;
  private char decimalSeparator;
  private char thousandsSeparator;
  private char timeSeparator;
  private int significantNumSize;
  private String localFlags;
  private String localExtraGengo;
  private char language;

  private String userId;
  private String userInfo;
  private int terminal;
  private String guid;
  private String owner;
  private String system;

  /**
   * Returns null and logs an error when no env tag has been applied for componentID; getEnvCount
   * is the only caller here that turns null into a default.
   */
  private EnvDetail getEnvDetail(int componentID) {
    EnvDetail envDetail = (EnvDetail) envDetails.get(componentID);
    if (envDetail == null)
      Logger.getInstance().logErrorDetailed("in Environment.getEnvDet() there is no env");
    return envDetail;
  }

  /**
   * The list alternates names and values: even indexes hold names, odd indexes hold values, and
   * each value is unescaped before use. Example: ["component", "2", "idletime", "0"] gives an
   * EnvDetail with component 2 and idle time 1, stored under key 2. Global settings are written to
   * fields as soon as they are met, and unknown names are skipped.
   */
  private void applySettings(ArrayList list) {
    EnvDetail envDetail = new EnvDetail();

    // An odd-length list makes list.get(i + 1) throw on the last name; fields set before that
    // point stay set, and the EnvDetail is not stored.
    for (int i = 0; i < list.size(); i += 2) {
      String name = (String) list.get(i);
      String value = XmlParser.unescape((String) list.get(i + 1));

      if (name.equals(Env_Thousands)) {
        // Only the first character is kept; an empty value throws StringIndexOutOfBoundsException.
        thousandsSeparator = value.charAt(0);
      } else if (name.equals(Env_Decimalseparator)) {
        decimalSeparator = value.charAt(0);
      } else if (name.equals(Env_Date)) {
        dateSeparator = value.charAt(0);
        // The date separator is also passed to ValueFormatter.setPosition.
        ValueFormatter.getInstance().setPosition(dateSeparator);
      } else if (name.equals(Env_Time)) {
        timeSeparator = value.charAt(0);
      } else if (name.equals(Env_Owner)) {
        owner = value;
      } else if (name.equals(Env_SignificantNumSize)) {
        significantNumSize = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_Debug)) {
        debug = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_ChangePoint)) {
        // parsed, the value is not kept
        XmlParser.toBoolean(value);
      } else if (name.equals(Env_SpecialExit)) {
        specialExit = XmlParser.toBoolean(value);
      } else if (name.equals(Env_UseWindowsXPThemes)) {
        // parsed, the value is not kept
        XmlParser.toBoolean(value);
      } else if (name.equals(Env_LowHigh)) {
        lowHigh = XmlParser.toBoolean(value);
      } else if (name.equals(Env_AccessTest)) {
        accessTest = XmlParser.toBoolean(value);
      } else if (name.equals(Env_Encoding)) {
        if (!value.equals(" ")) {
          @SuppressWarnings("unused")
          int codePageMultiByte = XmlParser.parseIntTrimmed(value);
        }
      } else if (name.equals(Env_System)) {
        // The value goes through XmlParser.unescape twice, once at the top of the loop and once
        // here.
        system = XmlParser.unescape(value);
      } else if (name.equals(Env_Component)) {
        envDetail.setComponent(XmlParser.parseIntTrimmed(value));
      } else if (name.equals(Env_DateMode)) {
        envDetail.setDateMode(value.charAt(0));
      } else if (name.equals(Env_Century)) {
        envDetail.setCentury(XmlParser.parseIntTrimmed(value));
      } else if (name.equals(Env_IdleTime)) {
        envDetail.setIdleTime(XmlParser.parseIntTrimmed(value));
        // A zero idle time is raised to 1, so an entry parsed from XML reports at least 1 from
        // getEnvCount unless a value below zero was sent or setIdleTime later changes it.
        if (envDetail.getIdleTime() == 0)
          envDetail.setIdleTime(1);
      } else if (name.equals(Env_UpdateInQuery)) {
        envDetail.setUpdateInQuery(XmlParser.toBoolean(value));
      } else if (name.equals(Env_CreateInModify)) {
        envDetail.setCreateInModify(XmlParser.toBoolean(value));
      } else if (name.equals(Env_DefaultColor)) {
        defaultColor = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_ContextInactivityTimeout)) {
        // The int result is widened into the long field; the same applies to contextUnloadTimeout.
        contextInactivityTimeout = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_TooltipTimeout)) {
        // ignored
      } else if (name.equals(Env_ContextUnloadTimeout)) {
        contextUnloadTimeout = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_Local_As400set)) {
        // Any nonzero number counts as true, so "2" gives true and "0" gives false.
        as400Set = XmlParser.parseIntTrimmed(value) == 0 ? false : true;
      } else if (name.equals(Env_Local_ExtraGengo)) {
        localExtraGengo = value;
        // The value is stored and also passed to JapaneseCalendar.loadEras.
        JapaneseCalendar.loadEras(value);
      } else if (name.equals(Env_Local_Flags)) {
        localFlags = value;
      } else if (name.equals(Env_SpecialAnsiExpression)) {
        specialAnsiExpression = XmlParser.toBoolean(value);
      } else if (name.equals(Env_SpecialExpReturnNull)) {
        specialExpReturnNull = XmlParser.toBoolean(value);
      } else if (name.equals(Env_SpecialValNewPolicy)) {
        specialValNewPolicy = XmlParser.toBoolean(value);
      } else if (name.equals(Env_Language)) {
        language = value.charAt(0);
      } else if (name.equals(Env_UserId)) {
        userId = value;
      } else if (name.equals(Env_UserName)) {
        // The user name is not stored here; it is handed to ClientManager.
        ClientManager.getInstance().setUserName(value);
      } else if (name.equals(Env_Terminal)) {
        terminal = XmlParser.parseIntTrimmed(value);
      } else if (name.equals(Env_UserInfo)) {
        userInfo = value;
      } else if (name.equals(Env_GUID)) {
        guid = value;
      } else if (name.equals(Env_ProjDir)) {
        envDetail.setProjDir(value);
      } else if (name.equals(Env_CloseTasksOnParentActivate)) {
        closeTasksOnParentActivate = XmlParser.toBoolean(value);
      } else if (name.equals(Env_DropUserFormats)) {
        dropUserFormats = value;
      }
    }

    // The detail is stored only after the whole list has been read, so the component attribute may
    // appear anywhere among the pairs.
    int key = envDetail.getComponent();
    envDetails.put(key, envDetail);

    // accessTest is a field, so once an earlier tag has set it to true, every later applySettings
    // call sends the notification again even when its tag has no AccessTest attribute.
    if (accessTest)
      RuntimeFacade.notifyLayoutObject(GuiCommand.SET_ENV_ACCESS_TEST, null, 0, accessTest);
  }

  public final void setForwardSlash(String forwardSlash) {
    this.forwardSlash = forwardSlash;
  }

  public final void setClientType(String clientType) {
    this.clientType = clientType;
  }

  public final void setTimeSeparator(char timeSeparator) {
    this.timeSeparator = timeSeparator;
  }

  /*
   * getters and setters
   */
  @Override
  public final char getLanguage() {
    return language;
  }

  /**
   * Returns the component's idle time, or 0 when no env tag exists for componentID.
   */
  public final int getEnvCount(int componentID) {
    EnvDetail envDet = getEnvDetail(componentID);
    return envDet == null ? 0 : envDet.getIdleTime();
  }

  @Override
  public final int getDebugLevel() {
    return debug;
  }

  @Override
  public final char getDateSeparator() {
    return dateSeparator;
  }

  @Override
  public final boolean isAs400Set() {
    return as400Set;
  }

  @Override
  public final char getDecimalChar() {
    return decimalSeparator;
  }

  @Override
  public final boolean isSpecialValNewPolicy() {
    return specialValNewPolicy;
  }

  public final String getSystemInfo() {
    return system;
  }

  public final boolean isCloseTasksOnParentActivate() {
    return closeTasksOnParentActivate;
  }

  /*
   **************** Methods *****************
   */

  /**
   * Fill data from the env tag at the current position of the XML reader.
   */
  public final void fillData() {
    XmlParser xmlParser = ClientManager.getInstance().getXmlReader();

    // start looking for "/>" after the current position in the info
    int endTagPos = xmlParser.getXml().indexOf("/>", xmlParser.getPosition());

    // if endTagPos = -1 it means env isn't knows to read,
    if ((endTagPos == -1) || (endTagPos >= ClientManager.getInstance().getXmlReader().getXml().length())) {
      Logger.getInstance().logErrorDetailed("in Environment.FillData() out of string bounds");
      return;
    }
    // "skip" the prefix "<env"
    String envTag = ClientManager.getInstance().getXmlReader().readText(endTagPos);
    // skip advances the reader by the offset just past the first "env" in that text, so the
    // following read begins after the tag name.
    xmlParser.skip(envTag.indexOf("env") + 3);

    try {
      String infoString = xmlParser.readText(endTagPos);
      // Splits the attribute text at double quotes into the name/value list that applySettings
      // reads in pairs.
      ArrayList tokens = XmlParser.splitTokensDefault(infoString, "\"");

      applySettings(tokens);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // continue parsing after the end of the env string ("/>"
    xmlParser.setPosition(endTagPos + 2);
  }

  public final long getContextInactivityTimeout() {
    return contextInactivityTimeout;
  }

  /**
   * @return the contextUnloadedTimeout
   */
  public final long getContextUnloadTimeout() {
    return contextUnloadTimeout;
  }

  /**
   * @return the clientType
   */
  public final String getClientType() {
    return clientType;
  }

  public final boolean isLowHigh() {
    return lowHigh;
  }

  public final String getOwner() {
    return owner;
  }

  public final boolean isSpecialAnsiExpression() {
    return specialAnsiExpression;
  }

  public final boolean isSpecialExit() {
    return specialExit;
  }

  public final boolean isSpecialExpReturnNull() {
    return specialExpReturnNull;
  }

  public final int getTerminal() {
    return terminal;
  }

  public final void setDecimalSeparator(char decimalSeparator) {
    this.decimalSeparator = decimalSeparator;
  }

  @Override
  public final char getTimeSeparator() {
    return timeSeparator;
  }

  /**
   * Precondition for this and the other per-component accessors: an env tag for componentID must
   * already have been applied, since getEnvDetail returns null otherwise.
   */
  public final boolean isUpdateInQuery(int componentID) {
    return getEnvDetail(componentID).isUpdateInQuery();
  }

  /**
   * @param componentID
   *          component id
   * @return the project directory of the component
   */
  public final String getProjDir(int componentID) {
    return getEnvDetail(componentID).getProjDir();
  }

  /**
   * @param terminal
   *          the terminal to set
   */
  public final void setTerminal(int terminal) {
    this.terminal = terminal;
  }

  @Override
  public final int getDefaultColor() {
    return defaultColor;
  }

  /**
   * @param owner
   *          the owner to set
   */
  public final void setOwner(String owner) {
    this.owner = owner;
  }

  public final void setIdleTime(int componentID, int idleTime) {
    getEnvDetail(componentID).setIdleTime(idleTime);
  }

  @Override
  public final char getThousandsSeparator() {
    return thousandsSeparator;
  }

  public final void setUpdateInQuery(int componentID, boolean updateInQuery) {
    getEnvDetail(componentID).setUpdateInQuery(updateInQuery);
  }

  public final void setContextUnloadTimeout(long contextUnloadedTimeout) {
    this.contextUnloadTimeout = contextUnloadedTimeout;
  }

  @Override
  public final String getEncoding() {
    // Always ISO-8859-1, whatever the encoding attribute held.
    return Xml.Encoding.ISO_8859_1.toString();
  }

  @Override
  public final int getSignificantNumSize() {
    return significantNumSize;
  }

  public final void setCloseTasksOnParentActivate(boolean closeTasksOnParentActivate) {
    this.closeTasksOnParentActivate = closeTasksOnParentActivate;
  }

  public final void setDateMode(int componentId, char datechar) {
    getEnvDetail(componentId).setDateMode(datechar);
  }

  public final void setCentury(int componentId, int century) {
    getEnvDetail(componentId).setCentury(century);
  }

  public final void setCreateInModify(int componentID, boolean createInModify) {
    getEnvDetail(componentID).setCreateInModify(createInModify);
  }

  public final void setContextInactivityTimeout(long contextInactivityTimeout) {
    this.contextInactivityTimeout = contextInactivityTimeout;
  }

  @Override
  public final char getDateMode(int componentID) {
    return getEnvDetail(componentID).getDateMode();
  }

  /** The date mode under the name the field checks use, e.g. 'B' for the Buddhist calendar. */
  @Override
  public final char getCalendarType(int componentID) {
    return getDateMode(componentID);
  }

  @Override
  public final int getCentury(int componentID) {
    return getEnvDetail(componentID).getCentury();
  }

  public final boolean isCreateInModify(int componentID) {
    return getEnvDetail(componentID).isCreateInModify();
  }

  @Override
  public boolean hasLocalFlag(char flag) {
    boolean result;
    if ((localFlags != null) && (localFlags.indexOf(flag) >= 0))
      result = true;
    else
      result = false;
    return result;
  }

  /**
   * entryName selects the handler: "ColorTblurl", "fontTblurl", "kbdmapurl" or "envparamurl". The
   * tag's first attribute must be val, whose value is the URL. If no "/>" follows the reader
   * position, it returns without moving the reader.
   */
  final public void fillFromUrl(String entryName) {
    XmlParser position = ClientManager.getInstance().getXmlReader();
    String strPosFromEnv = position.getXml();

    int endTagPos = strPosFromEnv.indexOf("/>", position.getPosition());

    if ((endTagPos == -1) || (endTagPos >= strPosFromEnv.length()))
      return;

    String infoString = position.readText(endTagPos);

    // Moves the reader past entryName so the next read starts at the val attribute.
    position.skip(infoString.indexOf(entryName) + entryName.length());
    ArrayList tokens = XmlParser.splitTokensDefault(ClientManager.getInstance().getXmlReader().readText(endTagPos), "\"");
    CommonUtils.assertTrue(tokens.get(0).equals("val"));
    String url = (String) tokens.get(1);

    // A blank URL is only logged; nothing is loaded, but the reader still moves to the next tag
    // below.
    if (url.trim().isEmpty()) {
      Logger.getInstance().logError(String.format("Empty cached file URL: '%s'", infoString.trim()));
    } else {
      byte data[] = null;

      // Only "envparamurl" is fetched through ClientStarter.fetchData; every other name is read
      // through SourceManager.readSource.
      if (!entryName.equals("envparamurl")) {
        data = SourceManager.getInstance().readSource(url, true);
      } else {
        data = ClientStarter.fetchData(url, true);
      }

      try {
        if (entryName.equals("ColorTblurl")) {
          // The table is installed with setEnvTable only after load returns, so when load throws,
          // setEnvTable is not called.
          ColorTable eTable = new ColorTable(this);
          eTable.load(data);
          app.bridge.ClientManager.setEnvTable(eTable);
        } else if (entryName.equals("fontTblurl")) {
          app.bridge.ClientManager.getEnvironment().load(data);
        } else if (entryName.equals("kbdmapurl")) {
          ClientManager.getInstance().getKeyboardMap().parseKeyboardMap(data);
        } else if (entryName.equals("envparamurl")) {
          // The parameter file is decoded as UTF-8. Its tags are then fed to the environment settings
          // until handleTag returns false.
          String contentXML = new String(data, 0, data.length, Xml.Encoding.UTF_8.toString());
          XmlParser xmlParser = new XmlParser(contentXML);
          String tagName = xmlParser.readTagName();

          while (ClientManager.getInstance().getEnvironmentSettings().handleTag(tagName, xmlParser)) {
            tagName = xmlParser.readTagName();
          }
        }
      } // Logging the information
      catch (Exception e) {
        if (entryName.equals("ColorTblurl")) {
          Logger.getInstance().logErrorDetailed(String.format("Colors Table: '%s'%s%s", url, DeviceInfo.lineSeparator, e.getMessage()));
        } else if (entryName.equals("fontTblurl")) {
          Logger.getInstance().logErrorDetailed(String.format("Fonts Table: '%s'%s%s", url, DeviceInfo.lineSeparator, e.getMessage()));
        } else if (entryName.equals("kbdmapurl")) {
          Logger.getInstance().logErrorDetailed(String.format("Keyboard Mapping: '%s'%s%s", url, DeviceInfo.lineSeparator, e.getMessage()));
        }
      }
    }

    // The search starts at the '/' of "/>", so the '<' it finds belongs to the next tag.
    endTagPos = strPosFromEnv.indexOf("<", endTagPos);
    // if there is another ENVFILES after the current postiotion
    if (endTagPos != -1) {
      position.setPosition(endTagPos);
    }
  }

}
