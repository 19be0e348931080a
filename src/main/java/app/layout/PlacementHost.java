package app.layout;

/**
 * Host exposing size, items, index and layout helper.
 */
public interface PlacementHost
{

  int getSize();

  void setSize(int size);

  ItemList getItems();

  boolean isEnabled();

  int getIndex();

  LayoutHelper getLayout();

}
