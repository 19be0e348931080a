package com.torrazo.unipaas.gui.low;

import app.layout.DelegatingItem;

import java.util.ArrayList;

/**
 * The controls of one table row, with the row's index, whether its controls are loaded, and
 * whether the row is selected.
 */
public class ItemList extends ArrayList<DelegatingItem>
{
  public boolean populated;

  public int index;

  public boolean selected;


}
