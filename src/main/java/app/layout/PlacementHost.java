/*
 * Host callbacks for size, header height, row invalidation, items, text direction and layout.
 */
package app.layout;

public interface PlacementHost
{

  int getSize();

  void setSize(int size);

  int getHeaderHeight();

  void invalidateRow(int row);

  ItemList getItems();

  boolean isRightToLeft();

  int getIndex();

  LayoutHelper getLayout();

}
