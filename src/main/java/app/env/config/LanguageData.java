package app.env.config;

import android.util.Xml;

import app.client.ClientManager;
import app.client.ClientStarter;
import app.common.CommonUtils;
import app.common.Listener;
import app.common.Logger;
import app.common.MessageCatalog;
import app.common.TextWidth;
import app.device.xml.XmlParser;
import app.gui.subform.DataManager;
import app.gui.subform.Task;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.MenuCollection;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Holds the MLS translation table and the error-message texts. Both are loaded lazily from a URL
 * or from inline content taken from the environment XML.
 */
public class LanguageData {
  public class ErrorMessageParser implements Listener {
    private LanguageData owner;

    public ErrorMessageParser(LanguageData languageData, byte[] bytes) {
      owner = languageData;

      app.command3.XmlParser xmlParser = new app.command3.XmlParser(this);
      xmlParser.parseDocument(bytes);
    }

    public final LanguageData getOwner() {
      return owner;
    }

    @Override
    public final void onResult(String tagName, String text, NamedValuesList attributes) {
      if (tagName.equals("ErrorMessage")) {
        String id = attributes.getJoinedValues("id");

        // A repeated id overwrites the default text loaded for it, or an earlier entry.
        getOwner().errorMessages.put(id, text);
      }
    }
  }

  /**
   * A single static lock is shared by every instance for the lazy loads.
   */
  private static final Object lock = new Object();

  private Hashtable mlsTable;
  private String mlsFileUrl;
  private String mlsContent;

  private String constMessagesUrl;
  private String constMessagesContent;
  private Hashtable errorMessages;

  /***************************************************************************
   * refresh all the windows after MLS language applied
   ***************************************************************************/
  private void refreshWindows() {
    int lastIndex = 0;
    // Walks the task list by index. Each task's index is used to ask for the task after it, and
    // the walk stops at null.
    for (Task task = DataManager.getInstance().getTask(lastIndex); task != null; task = task.getTaskList().getNextTask(lastIndex)) {
      MenuCollection menuCollection = app.bridge.ClientManager.getClientFactory().getMenuSet(task);
      if (menuCollection != null) {
        menuCollection.registerAll();
      }
      lastIndex = task.getTaskIndex();
    }
  }

  /**
   * store the un-translated messages in hashtable
   */
  private void loadDefaultMessages() {
    errorMessages = new Hashtable();

    for (int i = 0; i <= MessageCatalog.messages.length - 1; i++) {
      errorMessages.put(MessageCatalog.messages[i].key, MessageCatalog.messages[i].text);
    }
  }

  /**
   * parse the error messages xml file
   */
  private void parseErrorCodesFromSource() {
    if (constMessagesUrl == null && constMessagesContent == null) {
      Logger.getInstance().logDev("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
      return;
    }

    String content = null;
    String errorMessage;

    if (constMessagesUrl != null) {
      byte[] contentBytes = null;

      try {
        contentBytes = ClientStarter.fetchData(constMessagesUrl, false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      try {
        // If the fetch failed, contentBytes is null. The NullPointerException from that is caught
        // here as a RuntimeException and logged as an unknown file.
        content = new String(contentBytes, 0, contentBytes.length, Xml.Encoding.UTF_8.toString());
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      } catch (RuntimeException e) {
        errorMessage = String.format("Unknown message file: \"%s\"", constMessagesUrl);
        Logger.getInstance().logErrorDetailed(errorMessage);
      }
    } else {
      content = constMessagesContent;
    }

    if (content == null)
      return;

    String errorMessagesXML;
    // When either tag is missing, indexOf returns -1, the substring bounds are off, and substring
    // throws. That exception is caught and logged below.
    int start = content.indexOf("<ErrorCodes>");
    int length = content.indexOf("</ErrorCodes>") + "</ErrorCodes>".length() - start;

    try {
      errorMessagesXML = content.substring(start, start + length);
      parseErrorMessages(errorMessagesXML.getBytes(Xml.Encoding.UTF_8.toString()));
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    } catch (RuntimeException e) {
      Logger.getInstance().logException(e);
    }

  }

  /**
   * get and parse all the error messages
   */
  private void parseErrorCodes() {
    final String errMsg = "Unknown message file: \"%1$s\"";
    String content = null;
    byte data[];

    // Every failure here, including a substring error from missing tags, ends in the outer catch
    // and is logged.
    try {
      if (constMessagesUrl == null && constMessagesContent == null) {
        Logger.getInstance().logDev("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
        return;
      }

      if (constMessagesUrl != null) {
        try {
          data = ClientStarter.fetchData(constMessagesUrl, false);
          content = new String(data, 0, data.length, Xml.Encoding.UTF_8.toString());
        } catch (Exception ex) {
          Logger.getInstance().logErrorDetailed(String.format(errMsg, constMessagesUrl));
        }

      } else
        content = constMessagesContent;

      if (content != null) {
        int start = content.indexOf("<ErrorCodes>");
        int length = content.indexOf("</ErrorCodes>") + "</ErrorCodes>".length() - start;
        String retVal = content.substring(start, start + length);

        parseErrorMessages(retVal.getBytes(Xml.Encoding.UTF_8.toString()));
      }
    } catch (Exception ex) {
      Logger.getInstance().logException(ex);
    }
  }

  /**
   * translate the use message according to the language file
   * 
   * @param message
   * @return the translation, the message itself when it has none
   */
  public final String translate(String message) {
    // With neither a URL nor inline content configured, the message is returned untranslated.
    try {
      if ((mlsFileUrl == null) && (mlsContent == null))
        return message;

      String translation = message;
      // Double-checked lazy load: the table is loaded once, under the shared lock. If the load
      // leaves the table null, the message itself is returned.
      if (mlsTable == null) {
        synchronized (lock) {
          if (mlsTable == null) {
            loadMlsTable();
          }
        }
      }

      if (mlsTable != null) {
        translation = (String) (mlsTable.get(message));
        if (translation == null)
          translation = message;
      }
      // An empty string is returned when any runtime error occurs.
      return translation;
    } catch (RuntimeException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Load messages & language information from Environment.
   */
  public final void loadFromEnvironment() {
    XmlParser p = ClientManager.getInstance().getXmlReader();
    String tagName = p.readTagName();

    // Keeps parsing tags until "/language", an unknown tag, or the end of input. After that, error
    // codes are always loaded.
    while (parseTag(p, tagName)) {
      tagName = p.readTagName();
    }
    parseErrorCodes();
  }

  /**
   * parses xml tag from environment
   * 
   * @param tagName
   * @return true if parsing should go on, false otherwise.
   */
  private boolean parseTag(XmlParser p, String tagName) {
    int idxEnd;

    if (tagName == null)
      return false;

    if (tagName.equals("language")) {
      p.setPosition(p.getXml().indexOf(">", p.getPosition()) + 1);
    }

    else if (tagName.equals("ConstMessages")) {
      p.setPosition(p.getXml().indexOf(">", p.getPosition()) + 1);
      idxEnd = p.getXml().indexOf("<", p.getPosition());
      constMessagesUrl = p.readText(idxEnd);
      p.setPosition(idxEnd);
    } else if (tagName.equals("ConstLangFileContent")) {
      p.setPosition(p.getXml().indexOf(">", p.getPosition()) + 1);
      // The end index is two characters before the closing tag name, which skips the "</" in front
      // of it.
      idxEnd = p.getXml().indexOf("ConstLangFileContent", p.getPosition()) - 2;
      constMessagesContent = p.readText(idxEnd);
      p.setPosition(idxEnd);
    } else if (tagName.equals("MlsContent")) {
      p.setPosition(p.getXml().indexOf(">", p.getPosition()) + 1);
      idxEnd = p.getXml().indexOf("MlsContent", p.getPosition()) - 2;
      mlsContent = p.readText(idxEnd);
      p.setPosition(idxEnd);

      // Clear the Mls table (it will be re-loaded) if the string is not empty
      if (!TextUtils.isNullOrEmpty(mlsContent)) {
        if (mlsTable != null) {
          mlsTable.clear();
          mlsTable = null;
        }
        // Reset gui of tasks
        refreshWindows();
      }
      // If the content is empty but not null, clear all
      if (TextUtils.isNullOrEmpty(mlsContent) && mlsContent != null) {
        mlsContent = null;
        if (mlsTable != null) {
          mlsTable.clear();
          mlsTable = null;
          // Reset gui of tasks
          refreshWindows();
        }
      }
    } else if (tagName.equals("MlsFileUrl")) {
      p.setPosition(p.getXml().indexOf(">", p.getPosition()) + 1);
      idxEnd = p.getXml().indexOf("<", p.getPosition());
      mlsFileUrl = p.readText(idxEnd).trim();

      // A new URL always makes the table reload, and the windows are refreshed even if no table
      // had been loaded yet.
      if (!TextUtils.isNullOrEmpty(mlsFileUrl)) {
        if (mlsTable != null) {
          mlsTable.clear();
          mlsTable = null;
        }
        // Reset gui of tasks
        refreshWindows();
      }

      // If the string was empty and we had Mls File Url, clear all
      if (TextUtils.isNullOrEmpty(mlsFileUrl) && mlsFileUrl != null) {
        mlsFileUrl = null;
        if (mlsTable != null) {
          mlsTable.clear();
          mlsTable = null;

          // Reset gui of tasks
          refreshWindows();
        }
      }

      // The reader is put back at the "<" of the closing tag, which the "/MlsFileUrl" branch then
      // skips.
      p.setPosition(idxEnd);
    }

    else if (tagName.equals("/ConstMessages") || tagName.equals("/MlsFileUrl") || tagName.equals("/ConstLangFileContent") || tagName.equals("/MlsContent")) {
      p.skipTagEnd();
    } else if (tagName.equals("/language")) {
      p.skipTagEnd();
      return false;
    }

    else {
      // An unknown tag stops the language parsing, leaving the reader at that tag.
      Logger.getInstance().logErrorDetailed("There is no such tag in LanguageData.initInnerObjects(): " + tagName);
      return false;
    }
    return true;
  }

  /**
   * read the MLS content from byte data and store the language pairs into
   * hashtable
   */
  public final void loadMlsTable() {
    try {
      if (mlsContent != null) {
        if (mlsContent.length() > 0) {
          // the content is split with a "3" appended
          String content = mlsContent + "3";
          mlsTable = new Hashtable();
          String sNoOfentries = mlsContent.substring(mlsContent.length() - 10);
          int noOfentries = TextUtils.parseInt(sNoOfentries, 16);
          String strArray[] = app.common.TextUtils.splitBy(content, "\n");

          for (int i = 0; i < (noOfentries * 2); i += 2)
            mlsTable.put(strArray[i], strArray[i + 1]);
        }
        return;
      }

      // Inline content takes precedence over the file URL.
      byte[] data = ClientStarter.fetchData(mlsFileUrl, false);

      if (data == null)
        return;

      int dataStart = 2, rIndex, len = data.length;
      if (len <= 0)
        return;

      mlsTable = new Hashtable();

      try {
        Holder h = new Holder(0); // receives the position following each read string

        // The entry count is stored as a UTF-16 string located 20 bytes before the end of the
        // data. The entries themselves start after the first 2 bytes.
        String sNoOfentries = TextUtils.readUtf16String(data, len - 20, data.length, h);
        rIndex = (Integer) h.value;

        int noOfentries = TextUtils.parseInt(sNoOfentries, 16);

        for (int i = 0; i < noOfentries; i++) {
          String originalText = TextUtils.readUtf16String(data, dataStart, data.length, h);
          dataStart = (Integer) h.value;
          String translation = TextUtils.readUtf16String(data, dataStart, data.length, h);
          dataStart = (Integer) h.value;
          // A pair where either string comes back null is skipped, but it still counts toward the
          // number of entries.
          if ((originalText != null) && (translation != null))
            mlsTable.put(originalText, translation);
        }
      } // Logging the information
      catch (Exception e) {
        e.printStackTrace();
      }
    } catch (RuntimeException e) {
      CommonUtils.printException(e, System.err);
    }

  }

  /***************************************************************************
   * get error message according to the given message ID
   * 
   * @param errCode
   * @return the error message
   ***************************************************************************/
  public final String getErrorMessage(String errCode) {
    // The defaults are loaded first, and entries from the message file then override them by id.
    // The null check is made outside the lock, so two threads can both load the messages.
    if (errorMessages == null) {
      loadDefaultMessages();
      synchronized (lock) {
        parseErrorCodesFromSource();
      }
    }
    return (String) (errorMessages.get(errCode));
  }

  /**
   * The alpha text as unicode: on a multibyte device an alpha text whose characters are the bytes
   * of the device encoding is decoded with that encoding; other texts are unicode already.
   */
  public final String convertToUnicode(String text) {
    if (text == null || !TextWidth.isMultibyte())
      return text;
    for (int i = 0; i < text.length(); i++)
      if (text.charAt(i) > 0xFF)
        return text;
    try {
      return new String(text.getBytes(Xml.Encoding.ISO_8859_1.toString()), TextWidth.getEncoding());
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }

  /**
   * get the relevant error messages as a byte array and call the parser to
   * store it
   * 
   * @param bytes the error messages XML
   */
  private void parseErrorMessages(byte[] bytes) {
    if (bytes != null)
      try {
        @SuppressWarnings("unused")
        LanguageData.ErrorMessageParser parser = new ErrorMessageParser(this, bytes);
      } catch (RuntimeException e) {
        Logger.getInstance().logException(e);
      }
  }

}
