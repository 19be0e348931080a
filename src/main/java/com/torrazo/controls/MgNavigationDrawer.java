package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.MgMenuItem;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MgNavigationDrawer extends DrawerLayout {
  /**
   * Maps a drawer list position to its menu entry id; positions count only visible items.
   */
  SparseIntArray positionToId = new  SparseIntArray();
  /**
   * Icon paths keyed by drawer position; positions without an icon have no entry.
   */
  SparseArray<String> itemIcons = new  SparseArray<String>();
  private MyForm form;
  MgNavigationDrawer drawerView = null;
  ListView drawerList = null;

  ArrayList<String> itemLabels = new ArrayList<String>(); // the list of the options' title

  private ActionBarDrawerToggle drawerToggle = null;

  MgMenu menu = null;

  EmptyWindow window = null;
  /**
   * True when any item has an icon, so icon-less rows are indented to line up their text.
   */
  boolean hasIcons = false;
  /**
   * Set by a click and cleared on open; the menu event is dispatched only after the drawer closes.
   */
  boolean itemSelected = false;
  
  // Constructor receiving params
  public MgNavigationDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The context must be an EmptyWindow, since the toggle and action bar come from it.
    window = ((EmptyWindow) context);
    ViewUtils.initViewTag(this);
    // get the drawer toggle element
    setupDrawerToggle();
    drawerView = this;
  }

  public MyForm getForm() {
    return form;
  }

  public MgMenu getMenu() {
    return menu;
  }

  public ActionBarDrawerToggle getToggle() {
    return drawerToggle;
  }

  // receive the left drawer's form
  public void setForm(MyForm form) {
    this.form = form;
  }

  /**
   * Labels, ids and icons are appended, not reset, so calling this twice duplicates entries.
   */
  public void setNavigationDrawerMenu(MgMenu menu) {
    this.menu = menu;
    // iterate over the menu items
    Iterator<MgMenuItem> iterator = menu.iterateItems();
    int drawerPos = 0;
    while (iterator.hasNext()) {
      MgMenuItem item = iterator.next();
      // only visible items that are neither separators nor menus are included in the navigation drawer
      if (!isVisibleItem(item)) {
        continue;
      }
      String temp = item.getText();
      itemLabels.add(ViewUtils.stripAmpersand(temp));
      positionToId.append(drawerPos, item.getMenuId());
      if (item.getLabel()!= null && !item.getLabel().isEmpty()){
        itemIcons.append(drawerPos, item.getLabel());
        hasIcons = true;
      }
      // Advanced only for visible items so positions match the adapter's indices.
      ++drawerPos;
    }

    // receive the left drawer's elements
    drawerList = (ListView) this.findViewById(R.id.left_drawer);

    // the listener for the event when an option is selected in the left drawer
    drawerList.setOnItemClickListener(new DrawerItemClickListener());

    // Set the adapter for the list view
    drawerList.setAdapter(new DrawerListAdapter(window, R.layout.drawer_list_item, itemLabels));
  }

  
  public void setupDrawerToggle() {
    // Same empty string for the open and close accessibility descriptions.
    int empty = R.string.empty;
    drawerToggle = new ActionBarDrawerToggle(window, this, empty, empty) {

      @Override
      public void onDrawerClosed(View v) {

        // return the focus to the form's root view after closing the side bar
        if (GuiUtils.getFormRootView() != null) {
          GuiUtils.getFormRootView().requestFocus();
        }

        // reserved is false while the drawer is open and set back on close before any selected
        // item is dispatched.
        window.reserved = true;
        if (itemSelected) {
          try {
            MenuEventHandler.getInstance().dispatch(EventHandler.EventType.MENU_ITEM_SELECTED, drawerView, null);
          } catch (Exception e) { 
            e.printStackTrace();
          }
        }
        super.onDrawerClosed(v);
      }

      @Override
      public void onDrawerOpened(View v) {
        itemSelected = false;
        window.reserved = false;
        super.onDrawerOpened(v);
      }

      @Override
      public void onDrawerStateChanged(int state) {
        GuiUtils.hideKeyboard(form);
        super.onDrawerStateChanged(state);
      }
    };

    window.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    window.getSupportActionBar().setHomeButtonEnabled(true);

    // add the event listener for the home button
    this.addDrawerListener(drawerToggle);
  }

  // the listener for the events of selecting on of the drawers options
  private class DrawerItemClickListener implements ListView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView parent, final View view, final int position, long id) {
      // set the path to activate this option
      Iterator<MgMenuItem> iterator = getMenu().iterateItems();
      ((ViewTag) drawerView.getTag()).setEventSource((MenuHolder) null);
      while (iterator.hasNext()) {
        MenuHolder item =
            iterator.next();
        if (item.getMenuId() == positionToId.get(position)) {
          ((ViewTag) drawerView.getTag()).setEventSource(item);
          break;
        }
      }
      // close the drawer panel
      itemSelected = true;
      drawerView.closeDrawers();
    }
  }

  // whether a menu entry is shown in the left drawer
  private boolean isVisibleItem(MgMenuItem item) {
    // Separators, submenus, hidden and disabled entries are left out of the drawer.
    return ((item.getKind() != MenuHolder.MenuItemKind.SEPARATOR) && (item.getKind() != MenuHolder.MenuItemKind.MENU)
        && item.isEnabled());
  }
  
  // the adapter class for the DrawerListAdapter
  private class DrawerListAdapter extends ArrayAdapter<String> {
    public DrawerListAdapter(Context context,
        int resource, List<String> objects) {
      super(context, resource, objects);
    }
    // customize the view of the options in the drawer - in order to add the images
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row;
      // Passing null skips view recycling, so padding added to an icon-less row never carries over
      // to another row.
      row = super.getView(position, null, parent);
      String imagePath = itemIcons.get(position);
      // Icons are drawn as 30dp squares; the same size is used as indentation for rows without
      // one.
      int size = ImageUtils.dpToPx(30);
      if (imagePath != null) {
        Drawable icon = ImageUtils.getImage(imagePath, true, size, size,
            ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, true);
        icon.setBounds(0, 0, size, size);
        ((TextView) row).setCompoundDrawables(icon, null, null, null);
      } else if(hasIcons) {
        int left = row.getPaddingLeft();
        // Indent by icon size plus drawable padding, e.g. 10 + 30dp + 4 so text lines up with rows
        // that have icons.
        left = left  + size + ((TextView) row).getCompoundDrawablePadding();
        int top = row.getPaddingTop();
        int right = row.getPaddingRight();
        int bottom = row.getPaddingBottom();
        ((TextView) row).setPadding(left, top, right, bottom);
      }
      return row;
    }
  }
}
