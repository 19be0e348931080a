package com.torrazo.unipaas.gui.low;

import app.layout.DelegatingItem;

import java.util.ArrayList;

/**
 * Item list with a modified flag and a position kept beside the items.
 */
public class ItemList extends ArrayList<DelegatingItem>
{
  public boolean modified;

  public int position;


}
