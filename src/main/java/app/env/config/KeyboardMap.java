/*
 * Maps a key code plus modifier to the list of keyboard items bound to that pair. loadDefaultKeys
 * replaces the table with three fixed bindings. parseKeyboardMap runs an XML parser whose onResult
 * callback adds one KeyboardItem per kbditm element to the existing table. getKeyEntries looks
 * items up by the same combined key that makeKey builds for storing.
 */
package app.env.config;

import app.command3.XmlParser;
import app.common.Listener;
import app.common.Logger;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.ModifierKey;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/****************************************************************************
 * The object is used for getting the action assasiated with the given key
 ****************************************************************************
 */
public class KeyboardMap {
  
  /**
   * The constructor parses the whole document, so every onResult call, and every write to the
   * owner's keyMap, happens during construction.
   */
  public static class KeyboardMapParser implements Listener {

    private  KeyboardMap owner;
    
    public KeyboardMapParser(KeyboardMap keyboardMap, byte[] bytes) {
      owner = keyboardMap;
      XmlParser xmlParser = new XmlParser(this);
      xmlParser.parseDocument(bytes);
    }

    @Override
    public final void onResult(String tagName, String text, NamedValuesList attributes) {
      if (tagName.equals("kbditm")) {
        // Attributes that are missing keep 0 and MODIFIER_NONE. A non-numeric value makes
        // Integer.parseInt throw, which ends the parse; items added before that point stay in the
        // map.
        int actionId = 0, keyCode = 0, states = 0;
        ModifierKey modifier = ModifierKey.MODIFIER_NONE;
        Iterator it = attributes.iterator();
        while (it.hasNext()) {
          String name = ((NamedValues)it.next()).getName();
          if (name.equals("actionid")) {
            actionId = Integer.parseInt(attributes.getJoinedValues(name));
          }
          else if (name.equals("keycode")) {
            keyCode = Integer.parseInt(attributes.getJoinedValues(name));
          }
          else if (name.equals("modifier")) {
            modifier = ModifierKey.fromValue(attributes.getJoinedValues(name).charAt(0));
          }
          else if (name.equals("states")) {
            states = Integer.parseInt(attributes.getJoinedValues(name));
          }
          else
            Logger.getInstance().logErrorDetailed("There is no such tag in KeyboardItem class. Insert case to KeyboardItem.initElements() for: " + name);
        }
        KeyboardItem keyItm = new KeyboardItem(actionId, keyCode, modifier, states);
        int genKey = owner.makeKey(keyItm.getKeyCode(), keyItm.getModifier());
        // Several items may share one key, for example with different states; they are kept in
        // document order.
        ArrayList list = (ArrayList) owner.keyMap.get(genKey);
        if (list == null) {
          list = new ArrayList();
          owner.keyMap.put(genKey, list);  
        }
        list.add(keyItm);
      } else if (!tagName.equals("kbdmap")) {
        Logger.getInstance().logErrorDetailed("There is no such tag in FontTable.endElement(): " + tagName);
      }
    }
  }

  /**
   * Combines both parts into one int: keyCode 27 with a modifier value of 0 gives 27000. Distinct
   * pairs give distinct keys only while getValue() stays between 0 and 999.
   */
  private int makeKey(int keyCode, ModifierKey mod) {
    return keyCode * 1000 + mod.getValue();
  }

  /**
   * the keys are generated from keyCode and ModifierKey
   * the values are ArrayList of KeyboardItem
   */
  private Hashtable keyMap = new Hashtable();

  /**
   * Returns null when nothing is bound to the pair.
   */
  public final ArrayList<KeyboardItem> getKeyEntries(int keyCode, ModifierKey modifier) {

    return (ArrayList)keyMap.get(makeKey(keyCode, modifier));
  }

  /**
   * load the default hard coded key mapping into the hash table
   */
  public final void loadDefaultKeys() {
    // A new Hashtable discards every earlier binding; each default key gets its own single-item
    // list.
    ArrayList list = new ArrayList();
    keyMap = new Hashtable();

    KeyboardItem item = new KeyboardItem(60, 8, ModifierKey.MODIFIER_NONE, 0);
    list.add(item);
    int genKey = makeKey(item.getKeyCode(), item.getModifier());
    keyMap.put(genKey, list);

    item = new KeyboardItem(63, 9, ModifierKey.MODIFIER_NONE, 0);

    list = new ArrayList();
    list.add(item);
    genKey = makeKey(item.getKeyCode(), item.getModifier());
    keyMap.put(genKey, list);

    item = new KeyboardItem(14, 27, ModifierKey.MODIFIER_NONE, 0);

    list = new ArrayList();
    list.add(item);
    genKey = makeKey(item.getKeyCode(), item.getModifier());
    keyMap.put(genKey, list);
  }

  /**
   * parse bytes of Xml and build the hash table accordingly
   *
   * @param bytes the keyboard mapping XML
   */
  public final void parseKeyboardMap(byte[] bytes) {
    // Null bytes leave the map as it was; runtime errors during parsing are logged rather than
    // thrown.
    if (bytes != null) {
      try {
        @SuppressWarnings("unused")
        KeyboardMapParser parser = new KeyboardMapParser(this, bytes);
      } catch (RuntimeException e) {
        Logger.getInstance().logException(e);
      }
    }
  }
}
