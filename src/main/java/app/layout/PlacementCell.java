package app.layout;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.TableCellView;

/**
 * Places one table cell: its position in a row comes from the item's percentage bounds scaled by
 * the column and table sizes.
 */
public class PlacementCell implements Placeable, Freezable
{
	protected DelegatingItem layoutItem;
	protected PlacementHost tableInfo;
	public int itemIndex;
	private int rowIndex;
	
	private int viewportOffset, span, contentOffset, baseOffset, extraSize;

	/**
	 * Construct an adapter for a placement item
	 *
	 * @param col  the column information
	 * @param item the item to adapt
	 * @param itemIndex the index of the item inside the PlacementHost
	 */
	public PlacementCell(PlacementHost col, DelegatingItem item, int itemIndex)
	{
		this.tableInfo = col;
		this.layoutItem = item;
		setItemIndex(itemIndex);
		setRowIndex(item.getCtrlType());
	}
	
	private void setItemIndex(int idx)
	{
		itemIndex = idx;
	}
	
	public int getItemIndex()
	{
		return itemIndex;
	}
	
	public int getRowIndex()
	{
		return rowIndex;
	}
	
	public void setRowIndex(int idx)
	{
		rowIndex = idx;
	}
	
	
	@Override
	public void setWidth(int val)
	{
		viewportOffset = val;			
		// When the host is right-to-left, the content offset is measured from the end of the cell, so it
		// has to be updated when the width changes.
		if (tableInfo.isRightToLeft())
			updateContentOffset();
		onLayoutChanged(true);
	}
	
	public int computeOffsetFromEnd(int val)
	{
		TableCellView cw = tableInfo.getItems().getItemAt(getItemIndex());
		int v;
		
		if (tableInfo.isRightToLeft())
		{
			// Right-to-left hosts measure the offset back from the right of the cell, e.g. cell width
			// 120, val 10, width 30 gives 80.
			v = val + isRadioButton();
			v = cw.getWidth() - v;
		}
		else
		{
			v = val - cw.getStartRow();
		}
		
		return v;
	}

	@Override
	public void setHeight(int val)
	{
		span = val;
	}
	
	@Override
	public int isRadioButton()
	{
		return viewportOffset;
	}
		
	@Override
	public Bounds getBounds()
	{
		Bounds r = createRect(getItemIndex(), getRowIndex());
		return layoutRect(r);
	}
	
	@Override
	public int getTop()
	{
		return extraSize;
	}


	@Override
	public int getLeft()
	{
		return baseOffset;
	}
	
	@Override
	public void setFrozen(boolean val)
	{
		if (val)
			onLayoutChanged(true);
	}

	@Override
	public void setLeft(int val)
	{
		baseOffset = val;
		updateContentOffset();			
		onLayoutChanged(true);
	}

	@Override
	public void onLayoutChanged(boolean hasTableServerHandleSize)
	{
		if (hasTableServerHandleSize && tableInfo != null)
			tableInfo.invalidateRow(this.getRowIndex());
	}

	@Override
	public void setTop(int val)
	{
		// The top is stored relative to the host's header.
		extraSize = val - tableInfo.getHeaderHeight();
	}

	@Override
	public int computePlacement(Placement.PlaceProperty property)
	{
		int result = 0;		
		
		switch (property)
		{
		case PLACE_X:
		case PLACE_DX:
			// Only horizontal properties are scaled here, by the cell's row value; every other
			// property gives 0.
			result = tableInfo.getItems().getItemAt(getItemIndex()).getRow() * layoutItem.placement.resolveValue(property, false) / 100;
			break;
		}

		return result;
	}	
	
	@Override
	public int getHeight()
	{
		return span;
	}

	private void updateContentOffset()
	{
		int v = computeOffsetFromEnd(getLeft());

		this.contentOffset = v;
	}

	public int computeBottom(Bounds bounds)
	{
		return bounds.getY() + getTop();		
	}
	
	public Bounds layoutRect(Bounds parentBounds)
	{
		Bounds cellBounds = new Bounds(0, 0, 0, 0);
		
		int scale1;

		// get the top value
		cellBounds.setY(parentBounds.getY() + this.getTop());
		
		cellBounds.setHeight(span);
		cellBounds.setWidth(isRadioButton());

		// Position the bounds
		Bounds b = layoutItem.placement.bounds;
		TableCellView cw = tableInfo.getItems().getItemAt(getItemIndex());
		
		scale1 = cw.getRow();
		
		// When the host is right-to-left, x is counted back from the parent's right edge, so the cell's
		// width is taken off its left side.
		if (tableInfo.isRightToLeft())
		{
			int x = parentBounds.getRight() - contentOffset;
			x = x - (scale1 * b.getX()) / 100;
			cellBounds.setWidth(cellBounds.getWidth() + (scale1 * b.getWidth()) / 100);
			cellBounds.setX(x - cellBounds.getWidth());
		}
		else
		{
			cellBounds.setX(parentBounds.getX() + contentOffset);
			cellBounds.setX(cellBounds.getX() + (scale1 * b.getX()) / 100);
			cellBounds.setWidth(cellBounds.getWidth() + (scale1 * b.getWidth()) / 100);
		}
	
		// Now compute the placement in the vertical direction				
		scale1 = tableInfo.getIndex();
				
		// The vertical position starts from the parent's top plus the stored top offset, then adds
		// the percentage of the host's index.
		cellBounds.setY(computeBottom(parentBounds));
		cellBounds.setY(cellBounds.getY() + scale1 * b.getY() / 100);
		
		cellBounds.setHeight(cellBounds.getHeight() + (scale1 * b.getHeight()) / 100);
		
		return cellBounds;
	}
	
	/**
	 * To be implemented by placement host
	 */
	protected Bounds createRect(int col, int row)
	{
		throw new NullPointerException();
	}


}
