/*
 * Holds the controls of one form in a PaddedList, in the order they are read or placed. load reads
 * tag names from the client's style provider. For each control tag it has the owner form create a
 * root control, fills that control using its position as the index, and appends it. Loading stops
 * at the closing tag or any other tag. Callers then look controls up by position, by
 * case-insensitive name (optionally also by type) or by predicate, and can place or clear a
 * control at a given slot.
 */
package com.torrazo.unipaas.management.gui;

import app.PaddedList;
import app.data.query.Control;
import app.bridge.ClientManager;
import app.common.Filter2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.ControlType;

import java.util.ArrayList;

/*
 * Control list - all the controls in the form.
 */
public class ControlList
{
  /**
   * Form whose createRootControl builds each loaded control; load sets it before any tag is
   * handled.
   */
  private Form owner;
   private PaddedList items = new PaddedList();

  /**
   * Returns true only after appending a control, so load keeps reading; a null, closing or
   * unrecognised tag returns false and ends the loop.
   */
  private boolean handleTag(String tag)
  {
    if (tag == null) return false;

    if (tag.equals("control"))
    {
      ControlBase control = owner.createRootControl();
      // The current size is the index the control will occupy once appended, e.g. the third
      // control read gets 2.
      control.fillData(owner, items.size());
      items.add(control);
      return true;

    }
    else if (tag.equals("/control"))
    {
        // The rest of the closing tag is consumed so the provider is left after it.
        ClientManager.getStyleProvider().skipTagEnd();
        return false;
    }
    return false;
    
  }

  public static boolean isReady(ControlBase control)
  {
    return control.isDataCtrl();
  }

  public void load(Form owner)
  {
    this.owner = owner;

    while (handleTag(ClientManager.getStyleProvider().readTagName()));

  }

  /**
   * Removes one occurrence and returns whether the control is still present, so the result is true
   * only when the list held it more than once.
   */
  public boolean remove(ControlBase control)
  {
     items.remove(control);
   
    return items.contains(control);
  }

  public int size()
  {
    return items.size();
  }

  public ArrayList<ControlBase> filter(Filter2<ControlBase> filter)
  {
    ArrayList<ControlBase> filteredControl = new ArrayList<ControlBase>();

    for (ControlBase control : (Iterable<ControlBase>) items)
    {
      if (filter.accept(control))
        filteredControl.add(control);
    }
    return filteredControl;
  }

 
  public ControlBase getAt(int index)
  {
    // Indexes at or beyond size give null instead of reaching the list.
    return (index < size()) ? (ControlBase) items.get(index) : (null); 
  }

  public ControlBase findByName(String name)
  {
    if (!TextUtils.isNullOrEmpty(name))
    {
      for (int i = 0; i < items.size(); i++)
      {
        ControlBase control = (ControlBase) items.get(i);

        if (name.equalsIgnoreCase(control.getName()) || name.equalsIgnoreCase(control.getName()))
          return control;
      }
    }
    
    return null; 
  }
  
  public boolean contains(ControlBase control)
  {
    return (control != null)?items.contains(control):false;
  }

  /*
  * <summary> Get the control with the specified name and type.</summary>
  * <returns>null  - if either name or type does not match.</returns>
  */
  public ControlBase findByNameAndType(String name, ControlType controlType)
     {
         if (!TextUtils.isNullOrEmpty(name))
       {
         ControlBase controlBase;

         for (int i = 0; i < items.size(); i++)
         {
          controlBase = (ControlBase)items.get(i); 

          if (controlBase.getCtrlType() == controlType && (name.equalsIgnoreCase(controlBase.getName()) || name.equalsIgnoreCase(controlBase.getName())))
            return controlBase;
         }
       }
         return null; 
     }
 
     public void add(ControlBase control)
     {
       items.add(control);
     }
 
     public void setAt(ControlBase control,int index)
     {
      // Setting past the end first grows the list to index+1 entries, so setAt(c, 5) on a 3-entry
      // list resizes it to 6 before the set.
      if (items.size() <= index)
      {
        items.setSize(index+1);
      }

      items.set(index, control);
     }
 
     public void clearAt(int index)
     {
         // The slot is left holding null, so size is unchanged and later controls keep their
         // indexes.
         setAt(null, index);
     }

  
  /*
  * <summary> Returns the index of the control in the internal list of controls </summary>
  * <param name="control"> Control to get the index for </param>
  * <param name="fullIndex"> If true should get absolute index. Else get absolute index and decrease sub-form controls.</param>
  * <returns>Found index.</returns>
  */
  public int indexOf(ControlBase control, boolean fullIndex)
  {
    // With fullIndex false, sub-form controls before the match are not counted: for [a, subform s,
    // b], b gets 1 instead of 2. A sub-form control itself still gets the count reached so far. -1
    // means the control is not in the list.
    int newIndex = 0;
    for (int i = 0; i < items.size(); i++)
    {
      Control tmp = (ControlBase)items.get(i);

      if (control == tmp)
        return newIndex;
      else if (fullIndex || !tmp.isSubform())
        newIndex++;
    }

    return -1;
  }

}
