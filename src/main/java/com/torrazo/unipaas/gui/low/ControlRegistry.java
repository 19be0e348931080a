/*
 * Keeps one shared table from a control key (a ControlData form or a Control) to an ArrayList of
 * slot values, usually views. Slot 0 serves the plain get and set calls, and higher indexes hold
 * values per position. setAt grows the list with null slots up to the index, stores the value and
 * then writes a ControlRef back into the value's ViewTag. That lets getControlFor and
 * getControlForView go from a view to its control without searching the table. clearSlot and
 * removeKey undo entries, and a key is dropped once its list is empty.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import app.common.CommonUtils;
import app.data.query.Control;
import com.torrazo.unipaas.management.gui.ControlBase;
import app.data.query.ControlData;

import com.torrazo.controls.MyForm;

import java.util.ArrayList;
import java.util.Hashtable;

public class ControlRegistry implements Cloneable
{
  private Hashtable table;
  private static ControlRegistry instance=null;


  private ControlRegistry() {

    table = new Hashtable();
  }

  public static ControlRegistry getInstance() {
    if (instance == null) {
      instance = new ControlRegistry();
    }
    return instance;
  }

  
  public Object get(Object key) {
    return getAt(key, 0);
  }

  public void clearSlot(Object key, int index) {
    ArrayList list = (ArrayList) table.get(key);

    int oldSize = list.size();
    CommonUtils.assertTrue(list != null &&
               oldSize > index);

    // Trimming happens only when the last slot is cleared. For example, [a, null, c] cleared at
    // index 2 becomes [a], while [a, b] cleared at index 0 stays [null, b].
    list.set(index, null);

    // drop trailing empty slots
    if (index == oldSize-1) {
      for (int i=oldSize-1; i>=0 && list.get(i)==null; i--)
        list.remove(i);
    }


    // Once the list is empty the key is removed, so getAt returns null for it.
    if (list.size() == 0) {
      table.remove(key);
    }
  }

  @Override
  public String toString() {
    return CommonUtils.describeCollection(table.values());
  }


  @SuppressWarnings("unchecked")
  public ArrayList<Object> getItems(Object key, int index) {
    ArrayList<Object> subset;

    // index = -1 ==> all items
    if (index == -1) {
      // An index of -1 returns the stored list itself, so callers share it with the table; the
      // result is null when the key is absent.
      subset = (ArrayList<Object>) table.get(key);
    }
    else {
      // get only items according index
      subset = new ArrayList<Object>();
      // Any other index gives a one-element list, which holds null when the slot is missing or
      // past the end.
      subset.add(getAt(key, index));
    }

    return subset;
  }


  public Object getAt(Object key, int index) {
    ArrayList list = (ArrayList) table.get(key);
    if (list!=null && list.size()>index)
      return list.get(index);
    else
      return null;
  }


  
  /**
   * A ControlData key casts the value to MyForm, and a Control key needs a View. Both branches
   * assume the tag is a ViewTag, and any other pairing leaves the tag untouched.
   */
  public void notifyTagged(Object key, int index, Object value) {
    // tag object back to original object
    if (key instanceof ControlData) {
      ((ViewTag)((MyForm)value).getTag()).setHeaderRow(new ControlRef((ControlData)key));
    }
    else if (key instanceof Control && value instanceof View) {

      ((ViewTag)((View)value).getTag()).setHeaderRow(new ControlRef((ControlBase)key, index));
    }
  }

  public void setAt(Object key, int index, Object value) {
    CommonUtils.assertTrue(key instanceof ControlData ||
               key instanceof Control);
    ArrayList list = (ArrayList) table.get(key);

    if (list == null) {
      list = new ArrayList();
      table.put(key, list);
    }

    int oldSize = list.size();
    // For example, index 2 on an empty list appends three nulls (slots 0 to 2) before slot 2 is
    // replaced.
    if (index >= oldSize) {
      for (int i=oldSize; i<=index; i++)
        list.add(null);
    }

    list.set(index, value);

    notifyTagged(key, index, value);
  }
  
  public void clearView(View view) {
  
    ((ViewTag)view.getTag()).setHeaderRow(null);
  }


  
  public void removeKey(Object key) {
    CommonUtils.assertTrue(table.get(key) != null);

    table.remove(key);
  }

  public void set(Object key, Object value) {
    setAt(key, 0, value);
  }


  public ControlRef getControlFor(Object value) {
    ViewTag tag = null;
    if (value instanceof View) {
      View view = (View)value;
    	tag = (view.getTag() instanceof ViewTag) ?
              (ViewTag)view.getTag() :
              null;
    }
    // Values that are not Views, and views whose tag is not a ViewTag, give null.
    return tag != null ? tag.getHeaderRow() : null;

  }

  
  public ControlRef getControlForView(View view) {
    
    ViewTag tag = (view.getTag() instanceof ViewTag) ?
                   (ViewTag)view.getTag() :
                 null;
    
    if (tag != null) 
      return tag.getHeaderRow();
    else
      return null;
  }

}
