package app.layout;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import app.common.Logger;
import app.data.query.FormControl;
import app.layout.Placement.Axis;
import app.layout.Placement.PlaceProperty;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.ControlView;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableCellView;
import com.torrazo.controls.TableControl;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventHandler;
import com.torrazo.unipaas.gui.low.EventHandler;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TabEventHandler;
import com.torrazo.unipaas.gui.low.LayoutDispatcher;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Performs the automatic placement of child controls.
 */
public class PlacementLayout
{
	private View container;
	private boolean windowSizeChanged;
	private int placementId;
	private Rect nextRect = new Rect();
	protected Rect prevRect = new Rect();
	private Rect windowRect = new Rect();
	
	private Point minSize;

	boolean secondPass;

	/**
	 * Construct a new layout for the given container using the given previous bounds.
	 *
	 * @param container the view that is the layout container
	 * @param prevRect the previous bounds
	 */
	public PlacementLayout(View container, Rect prevRect, boolean containerVisible)
	{
		this.container = container;
		if (container instanceof MyForm)
		{
			MyForm myForm = (MyForm) container;
			if (!myForm.isDialog())
			{
				// grow the previous bounds to the minimum size required by the content
				Point requiredSize = computeMinSize((ViewGroup) container,
						prevRect.width(), prevRect.height());
				// Only the size grows; the left and top of the previous bounds stay as they were.
				prevRect.right = prevRect.left + requiredSize.x;
				prevRect.bottom = prevRect.top + requiredSize.y;								
			}
		}

		Logger.getInstance().logDev("PlacementLayout::ctor  setting _prevRect=(%d,%d,%d,%d), this=%s", 
				prevRect.left, prevRect.top, prevRect.right, prevRect.bottom, container, this);

		this.prevRect = prevRect;
		this.prevRect.bottom += 0;
		this.prevRect.right += 0;		
		
		secondPass = false;
	}

	protected void measureGroup(ViewGroup group, Holder<Integer> width, Holder<Integer> height)
	{
		throw new NullPointerException();
	}

	protected ArrayList<TableCellView> getItems(TableControl table)
	{
		return getTableInfo(table).getItems().getItems();
	}

	protected PlacementHost getTableInfo(TableControl table)
	{
		throw new NullPointerException();
	}

	protected LayoutHelper getRowLayout(TableControl table)
	{
		PlacementHost layoutItem = getTableInfo(table);
		return (layoutItem != null) ? layoutItem.getLayout() : null;
	}

	protected ViewLayout getViewInfo(View view)
	{
		throw new NullPointerException();
	}

	protected Placement getItemInfo(Object item)
	{
		throw new NullPointerException();
	}

	protected boolean isItemPlaceable(Object item)
	{
		throw new NullPointerException();
	}
	
	protected Rect getItemRect(Object item)
	{
		Bounds b = ((DelegatingItem) item).getBounds();
		return new Rect(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight());		
	}
	
	/**
	 * Compute the minimum size required for the view to display the content
	 * using automatic placement.
	 * @param group the container
	 * @param fixedWidth any fixed width
	 * @param fixedHeight any fixed height
	 * @return the calculated minimal size
	 */
	public Point computeMinSize(ViewGroup group, int fixedWidth, int fixedHeight)
	{
		int requiredWidth = 0, requiredHeight = 0;
		Holder<Integer> width = new Holder<Integer>(0);
		Holder<Integer> height = new Holder<Integer>(0);
		
		if (group instanceof TableControl)
			return new Point(group.getWidth(), group.getHeight());
			
		measureGroup(group, width, height);
		requiredWidth = width.value;
		requiredHeight = height.value;

		// Apply any fixed size
		int actualWidth = Math.max(fixedWidth, requiredWidth);
		int actualHeight = Math.max(fixedHeight, requiredHeight);		

		// ensure the minimum size is not below the content size of the view
		Point2 lastMinSize = new Point2();
		ViewLayout lay = getViewInfo(group);
		if (lay != null)
			lastMinSize = lay.computeContentSize();
		
		// The result is never smaller than the fixed size, the measured content or the view's own
		// content size.
		actualWidth = Math.max(actualWidth, lastMinSize.getX());
		actualHeight = Math.max(actualHeight, lastMinSize.getY());
		return new Point(actualWidth, actualHeight);
	}

	protected void resetItem(Object item)
	{
		PlacedItem placementItem = (PlacedItem) (((DelegatingItem) item).getDelegate());
		placementItem.updateBounds();
	}

	void shiftOverflow(View group)
	{
		//	 Compute the overflow from the items in client coords

		ArrayList<Object> children = getChildrenAndItems((ViewGroup) group);
		int overflowX = 0;

		for (Object curItem : children)
		{
			if (!isItemPlaceable(curItem))
				continue;

			Rect itemRect = getItemRect(curItem);
			overflowX = Math.min(itemRect.left, overflowX);
		}

		if (overflowX < 0)
		{
			// The negative overflow is stored in the view's flags.
			getViewInfo(group).flags = overflowX;

			//	Now actually shift the overflowing items

			for (Object curItem : children)
			{
				if (!isItemPlaceable(curItem))
					continue;

				View vw = null;
				if (curItem instanceof View)
					vw = (View) curItem;				
				if (vw != null)
				{
					Rect curItemRect = getItemRect(vw);

					// ensure the width and height are the real view size, not the MF size 
					Rect originalSize = ViewUtils.getTagBounds(vw);
					if (originalSize != null)
					{
						curItemRect.right = curItemRect.left + originalSize.width();
						curItemRect.bottom = curItemRect.top + originalSize.height();								
					}
					
			        // Moving only the left edge by the negative overflow shifts the item to the
			        // right, adding the overflow to its width.
			        curItemRect.left -= overflowX;
					ViewUtils.setBounds(vw, curItemRect, true);
				}
				else
				{
					resetItem(curItem);							
				}
			}
		}		
	}

	public void placeView(View view)
	{
		int fixedWidth = prevRect.width();
		int fixedHeight = prevRect.height();

		minSize = computeMinSize((ViewGroup) view, fixedWidth,	fixedHeight);
		applySizeChange(view, new Point2(prevRect.width(), prevRect.height()), new Point2(minSize.x, minSize.y));		
	}
	
	void applySizeChange(View control, Point2 currentSize, Point2 newSize)
	{
		if (control instanceof ControlView)
		{
			// ensure only one extra layout pass if it resulted in size changed (only size change will cause additional pass)
			if (secondPass || (currentSize.getX() == newSize.getX() && currentSize.getY() == newSize.getY()))
			{
				secondPass = false;

				if (control instanceof MyForm )
				{
					MyForm myForm = ((MyForm) control);

					View oldView = myForm.getContainerView();
					// A form container view with no parent has not been shown yet, so this first
					// finished pass attaches it to the window.
					if (oldView.getParent() == null)
					{
						Logger.getInstance().logDev("PlacementLayout::updateAutoScrollMinSize  finished placement on myForm, id:%d " + String.valueOf(placementId));

						EmptyWindow window = (EmptyWindow) myForm.getContext();
						MgNavigationDrawer nd = window.getNavigationDrawer();
						if (nd != null)
						{
							//	Get the drawer list
							ListView drawerList = (ListView) nd.findViewById(R.id.left_drawer);
							//	Re-add the drawer list after the form's container view
							nd.removeView(drawerList);
							nd.addView(myForm.getContainerView());
							nd.addView(drawerList);
							//	Now display it
							((EmptyWindow) myForm.getContext()).setContentView(((EmptyWindow) myForm.getContext()).getNavigationDrawer());
							//	Give the drawer a handle to the form
							nd.setForm(myForm);
						}
						else
						{
							((EmptyWindow) myForm.getContext()).setContentView(myForm.getContainerView());
						}
						ViewUtils.setAutoScrollMinSize(myForm, nextRect);

						// restore focus
						View oldRootView = ((ViewTag) myForm.getTag()).getView();
						FormControl panel = (FormControl) app.common.ViewUtils.findPanel(oldRootView);
						// Focus is not restored for a panel that has a URL applied.
						boolean notTabbedForm = (panel != null && panel.getParentFormControl() != null); 
						if (oldRootView != null && !notTabbedForm)
						{
							oldRootView.requestFocus();
						}
						((EmptyWindow) myForm.getContext()).setVisible(true);						

						// The form case returns after setting the minimum scroll size itself, so
						// the general call below is skipped.
						return;
					}
				}

				ViewUtils.setAutoScrollMinSize(control, nextRect);				
			}

			else // require an additional extra layout pass if it resulted in size changed
			{
				// Setting secondPass makes the do-while in layout run once more, using nextRect as
				// the new target size.
				secondPass = true;
				ControlView containerControlView = ((ControlView) control);
				
				// The focused child is remembered before the data refresh so focus can be given
				// back to it afterwards.
				View currFocused = containerControlView.getFocusedChild();
				
				if (containerControlView instanceof MyForm)
				{
					MyForm myForm = (MyForm) containerControlView;
					myForm.prepareSecondPass();
				}
				
				containerControlView.onDataChanged();
				
				// height has increased
				if (newSize.getY() > currentSize.getY())
				{
					((ControlView) control).onDetach();
				}
				
				// width has increased
				if (newSize.getX() > currentSize.getX())
				{
					((ControlView) control).onAttach();
				}

				if (currFocused != null)
				{
					currFocused.requestFocus();
				}
						
				// save the new size, and perform another extra layout pass
				nextRect.set(0, 0, newSize.getX(), newSize.getY());
			}

		}
	}
	
	/**
	 * Compute the delta to apply to the control to resize/translate it
	 *
	 * @param info        the placement information
	 * @param parentSize      the parent measurement that value is relative to
	 * @param property        the property to resolve
	 */
	int computeDelta(Placement info, int parentSize,
					  Placement.PlaceProperty property, int contentSize, boolean ignoreXLegacy)
	{
		// the whole parent size applies unless a partial percentage or 0 is stored
		int delta = parentSize;

		int legacyDelta = info.resolveValue(property, ignoreXLegacy);
		// current value as stored in the item placement. Can be 0.5 % for example.
		float floatValue = info.getValue(property);

		// is relative size or relative translation
		if (legacyDelta > 0 && legacyDelta < 100)
		{
			delta = (int) (parentSize * legacyDelta / 100);

			// accumulate the decimal part lost by the integer division
			floatValue += parentSize * legacyDelta / 100.0f - delta;
			// adjust delta and floating point value if floating point number reaches 1.

			boolean floatingPointNumberReaches1 = floatValue >= 1 || floatValue <= -1;
			// Once the carried fraction reaches a whole unit in either direction, it is moved into
			// delta so the stored remainder stays within the range -1 to 1.
			if (floatingPointNumberReaches1)
			{
				delta += (int) floatValue; // add the integer part of the accumulated value to delta

				// The sign of the remainder picks the direction: a positive remainder is reduced,
				// a negative one is raised.
				if (floatValue > 0) // for stretched/right shifted controls
				{
					floatValue--;
				}
				else				  	   // for left shifted controls
				{
					floatValue++;
				}
			}
		} else if (legacyDelta == 0)
		{
			// if stored value is non floating and is 0, no adjustment is needed.
			delta = 0;
		}

		// update the floating point value in the placement info
		info.setValue(property, floatValue);
		return delta;
	}

	/**
	 * Place the given item (probably a control) offset by the offset
	 *
	 * @param item	the item to offset
	 * @param offset  the offset to apply
	 */
	private void placeItem(Object item, Point offset)
	{
		Object target = item;

		// control items
		if (item instanceof View)
		{
			// descend through scroll views to the scrolled content
			while (target instanceof ScrollView || target instanceof HorizontalScrollView)
				target = ((ViewGroup) target).getChildAt(0);

			View control = (View) target;
			if (!isItemPlaceable(control) || control instanceof MyForm)
				return;
			
			boolean isSubform = false;
			isSubform = (control instanceof Subform);
				
			View view; 

			// A subform is measured by its container view, and that is also the view whose bounds
			// are set below.
			Rect rect = isSubform ? getItemRect(((Subform) control).getContainerView()) :  getItemRect(control);

			Placement placement = getItemInfo(control);

			if (control instanceof MgTabControl)
			{
				// Handle the case whereby the tab container needs to be resized
				TabEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, control, null);
				return;
			}

			view = control;

			if (placement == null)
			{
				// the control is not handled by PlacementLayout, but its children may be
				if (isSubform)
				{ 
					// forms within subform should also be placed
					ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, control, null);
				}
				
				// let the group box place its own children
				if (control instanceof MgGroupBox)
				{
					LayoutDispatcher.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, control, null);
				}
				return;  
			}

			// Calculate the new left side
			int dx = computeDelta(placement, offset.x, PlaceProperty.PLACE_X, 0, false);
			rect.left += dx;
			rect.right += dx;

			// Calculate the position of the top
			int dy = computeDelta(placement, offset.y, PlaceProperty.PLACE_Y, 0, false);
			rect.top += dy;
			rect.bottom += dy;

			// Compute the deltas to apply
			int width = computeDelta(placement, offset.x, PlaceProperty.PLACE_DX, dx, false);
			int height = computeDelta(placement, offset.y, PlaceProperty.PLACE_DY, dy, false);

			// Now adjust the deltas for rounding errors. If the item has a total
			// resize of 100% then the new width and height must not exceed that of the
			// container
			height = adjustDelta(dy, height, offset.y, Axis.Y, placement, false);
			width = adjustDelta(dx, width, offset.x, Axis.X, placement, false);

			// handle the view resizing
			if (view instanceof TableControl)
			{
				TableControl table = (TableControl) view;
				
				// make sure to keep the header's height constant
				int baseHeight = ViewUtils.getTableManager(table).getHeaderHeight();			
				// A table never shrinks below its header height.
				rect.bottom = rect.top + Math.max(rect.height() + height, baseHeight);
				
				// Handle the expansion of table columns
				int prevWidth = rect.width();
				// The extra width is shared out over the columns, and the table only grows by the
				// amount that was actually given out.
				int widthIncrease = getRowLayout(table).distributeWidth(width, getItems(table));
				rect.right += widthIncrease;
				
				ViewUtils.getTableManager(table).resizeColumns(prevWidth, widthIncrease, rect);
			}
			else
			{
				rect.right += width;
				rect.bottom += height;

				if (isSubform)
				{
					Subform subform = (Subform) control;
					ViewUtils.setBounds(subform.getContainerView(), rect, true);
					// bounds records where the subform was put so that its own layout can use
					// it.
					subform.bounds.set(rect);					
				} 
				else 
				{
					ViewUtils.setBounds(control, rect, true);
				}
				
				if (isSubform) 
				{
					ControlEventHandler.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, control, null);
				}

				// let the group box place its own children
				if (control instanceof MgGroupBox)
				{
					LayoutDispatcher.getInstance().dispatch(EventHandler.EventType.PLACEMENT_LAYOUT, control, null);
				}
			}
		}
		else
		{
			// reset the layout stuff for items that are GUI controls with no
			// view

			if (item instanceof GuiControl)
			{
				resetItem(item);
			}
		}
	}	

	/**
	 * Adjust the delta to ensure the result is at exactly 100% width.
	 *
	 * @param item        the item containing the placement information
	 * @param delta       the delta to apply
	 * @param measurement the measurement to resize
	 * @param axis        the axis
	 */
	int adjustDelta(int position, int delta, int measurement, Axis axis,	Placement item, boolean ignoreXLegacy)
	{
		PlaceProperty positionProperty = (axis == Axis.X) ? PlaceProperty.PLACE_X : PlaceProperty.PLACE_Y;
		PlaceProperty deltaProperty = (axis == Axis.X) ? PlaceProperty.PLACE_DX : PlaceProperty.PLACE_DY;
		int sumPositionAndDelta = (item.resolveValue(positionProperty, ignoreXLegacy) + item.resolveValue(deltaProperty, ignoreXLegacy));
		
		// Adjust if the item is supposed to be located at the far most right/bottom position
		// resulting is smaller or bigger than the row/column size because of rounding errors
		// In this case, include the adjustment delta into the DELTA_X/Y factor for subsequent delta calculations.
		if ((sumPositionAndDelta == 100) && (Math.abs(position + delta) != Math.abs(measurement)))
		{
			int adjust = measurement - (position + delta);
			float deltaValue = item.getValue(deltaProperty);
			delta += adjust;
			// The correction is also kept in the stored delta value, so later calls see the
			// adjusted total.
			deltaValue += adjust;
			item.setValue(deltaProperty, deltaValue);
		}
		
		return delta;
	}

	/**
	 * Compute a factor that can be added to the overall offset to fix overflow
	 * problems
	 *
	 * @param container the view to layout
	 * @param deltaX	the size change in the x direction
	 * @param deltaY	the size change in the y direction
	 * @param rect	the new bounds of the container
	 * @return a delta point to fix any overflow problems
	 */
	private Point computeOverflowOffset(View container, int deltaX, int deltaY,
										 Rect rect)
	{
		int dx = deltaX;
		int dy = deltaY;
		Rect grow = new Rect(0, 0, 0, 0);

		boolean placeable = shouldPlace(container);

		// only multiline view containers should lose position on outer view expanding
		ViewTag vs = (ViewTag) container.getTag();
		// Only multiline containers limit shrinking, and only when at least one axis is getting
		// smaller.
		if (vs.isMultiLine() && (dx < 0 || dy < 0))
		{

			ArrayList<Object> children = getChildrenAndItems((ViewGroup) container);

			for (Object curItem : children)
			{
				// ignore dynamically added (therefore relatively placed) children
				View vw = null;
				if (curItem instanceof View)
					vw = (View) curItem;				
				// Children whose ViewTag is active are skipped, so they never limit the overflow
				// offset.
				boolean isDynamic = ((vw != null) && (vw.getTag() instanceof ViewTag) && ((ViewTag) vw.getTag()).isActive());
				if (isDynamic) 
				{
					continue;
				}				
				
				Rect itemRect = getItemRect(curItem);
				Placement placement = getItemInfo(curItem);
				
				//  Find the deltas to apply to the size and offset
				int xv;
				Rect itemPlacement;
				if (placement != null)
				{
					itemPlacement = placement.bounds.toRect();
				}
				else 
				{
					itemPlacement = new Rect(0, 0, 0, 0);
				}
	            				
	            if (placeable) 
	            {
	            	int dv = itemPlacement.right - itemPlacement.left;
	            	// With placeable containers the percentage still left for the item is 100
	            	// minus its left position, plus its width.
	            	xv = 100 - itemPlacement.left + dv;
	            } else
	            {
	            	xv = itemPlacement.left + itemPlacement.width();
	            }
	            
	            int itemTop = itemPlacement.top + itemPlacement.height();
				int itemRight = itemRect.right;
				int itemBottom = itemRect.bottom;
				
				int remainingWidth = prevRect.width() - itemRight;
				int remainingHeight = prevRect.height() - itemBottom;			

				//  Compute the amount we can shrink the object by without getting
				//  it to shrink below zero, go past the left edge
				
				if (dx < 0)
				{
					// A shrink is limited by the free space right of the item, scaled by the
					// percentage that moves; e.g. 20 px free with xv 60 allows at most -50. xv
					// below 100 avoids dividing by zero.
					if (xv < 100 && remainingWidth >= 0 && rect.width() < itemRight)
						dx = Math.max(dx, -1 * (remainingWidth * 100 / (100 - xv)));	
				}

				if (dy < 0)
				{
					// Same limit applied vertically, using the item's top plus height as the
					// percentage.
					if (itemTop < 100 && remainingHeight >= 0 && rect.height() < itemBottom)
					dy = Math.max(dy, -1 * (remainingHeight * 100 / (100 - itemTop)));
				}
			}
		}

		return new Point(dx, dy);
	}	
	
	/**
	 * Get the children and items associated with this container so that they can be treated uniformly
	 *
	 * @param group the container to examine
	 */
	private ArrayList<Object> getChildrenAndItems(ViewGroup group)
	{
		// create a list of all child views followed by the cached items of the view
		ArrayList<Object> children = new ArrayList<Object>();
		int i,j;
		
		for (i = 0; i < group.getChildCount(); ++i)
		{
			children.add(group.getChildAt(i));
		}

		ArrayList<DelegatingItem> items = null;
		
		if (getViewInfo(group) != null)
		{
			items = getViewInfo(group).getChildren();
		}
						
		if (items != null)
		{
			for (j = 0; j < items.size(); ++j)
				children.add(items.get(j));
		}
		return children;
	}

	/**
	 * Layout the given view
	 *
	 * @param container the container 
	 * @param view the actual view, can be ControlView or MyForm/TabPage
	 */
	public void layout(Object container, Object view)
	{
		secondPass = false;

		// The random id only tags log lines so that the passes of one layout call can be matched.
		placementId = new Random().nextInt(100000);
		Logger.getInstance().logDev("PlacementLayout::layout  Strarting placement on view=%s, id=%d", container, placementId);
		
		do
		{
			if (secondPass)
			{
				Logger.getInstance().logDev("PlacementLayout::layout  Entering second placement, id=%d", placementId);
			}
	
			// The cast below requires a ViewGroup; any other container is rejected on every pass.
			if (!(container instanceof ViewGroup))
				throw new IllegalStateException("PlacementLayout::layout  placement layout called for non ViewGroup control!");
	
			ViewGroup parent = (ViewGroup) container;
	
			// The target size is worked out only on the first pass; the second pass reuses
			// nextRect as set by applySizeChange.
			if (!secondPass)
			{
				int client_w = GuiUtils.getContentFrame(this.container).getWidth();
				int client_h = GuiUtils.getContentFrame(this.container).getHeight();
	
				// save the screen client size to be use in calculating the minimal size
				((EmptyWindow)this.container.getContext()).lastLayoutSize = new Point2(client_w, client_h);
	
				if (this.container instanceof MyForm)
				{
					MyForm myForm = ((MyForm) this.container);
					if (myForm.isDialog())
					{
						// Get the height of the status bar
						EmptyWindow context = ((EmptyWindow) this.container.getContext());
						Rect rect = new Rect();
	
						Window window = context.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(rect);
						
						int statusBarHeight = rect.top;
						// the client area lies below the status bar
						client_h -= statusBarHeight;
		
						// Get previous position of the window
						prevRect = ViewUtils.getLayoutBounds(this.container);
		
						// A width or height of -1 from the layout bounds is taken to mean the
						// whole client area.
						if (prevRect.width() == -1)
							prevRect.right = prevRect.left + client_w;
		
						if (prevRect.height() == -1)
							prevRect.bottom = prevRect.top + client_h;
		
						// The dialog window is resized only when its previous bounds are smaller
						// than the client area on either axis.
						if (prevRect.width() < client_w || prevRect.height() < client_h)
						{
							windowSizeChanged = true;
							sizeWindow(context, client_w, client_h, statusBarHeight);
						}					
					}
	
					// reset size of nextRect if window size have not changed (otherwise nextRect was updated in sizeWindow function)
					if (!windowSizeChanged)
					{
						nextRect.set(0, 0, client_w, client_h);
					}
				}
				else if (this.container instanceof Subform)
				{
					nextRect = ViewUtils.getBoundsInWindow((View)this.container);
					ViewGroup subformRoot = ((Subform) this.container).getContainerView();
					if (subformRoot == this.container)
						((Subform) this.container).bounds.set(nextRect);
				}
				else if (this.container instanceof TabPage)
				{
					// A tab page gets the client height minus the height of its sliding tab strip.
					int client_h1 = client_h - ((TabPage) this.container).getTabControl().getSlidingTabLayout().getHeight();
					nextRect.set(0, 0, client_w, client_h1);
				}		
	
				else // any other container: use its bounds in the window
				{
					nextRect = ViewUtils.getBoundsInWindow((View)this.container);
				}
			}
		
			Logger.getInstance().logDev("PlacementLayout::layout  _nextRect(%d,%d) _prevRect(%d,%d), id=%d", 
					nextRect.width(), nextRect.height(), prevRect.width(), prevRect.height(), placementId);
			
			// Initial state
			Point overflowOffset = new Point(0, 0);
			boolean firstPass = true;
			int deltaX = 0, deltaY = 0;
	
			// the second pass on a form does not require a placement of its children
			boolean isFirstPass = !(this.container instanceof MyForm) || !secondPass;
			
			// Now shuffle the view so that it fits in the new rectangle.			
			boolean noSizeChange =
					((nextRect.width() - prevRect.width()) == 0) && 
					((nextRect.height() - prevRect.height()) == 0);

			// Nothing moves when neither the container nor the window changed size.
			if (noSizeChange && !windowSizeChanged)
				firstPass = false;
	
			// If a layout pass is required...
			if (firstPass || isFirstPass)
			{
				deltaX = nextRect.width() - prevRect.width();
				deltaY = nextRect.height() - prevRect.height();
	
				Logger.getInstance().logDev("PlacementLayout::layout  deltaX=%d deltaY=%d, id=%d", deltaX, deltaY, placementId);
	
				// compute the change in the components
				if (deltaX != 0 || deltaY != 0)
				{
					// Compute the amount of overflow
					overflowOffset = computeOverflowOffset(parent, deltaX,
							deltaY, nextRect);
				}
					
				// controls inside a table are not placed here
				if (!(parent instanceof TableControl))
				{
					// Adjust the position and the size of each component
					ArrayList<Object> children = getChildrenAndItems(parent);
					
					ViewLayout parentInfo = getViewInfo(parent);
					
					if (parentInfo != null)
					{
						// The parent is shifted by the overflow before its children are placed
						// with the same offset.
						parentInfo.shiftOffset(overflowOffset);
					}
	
					for (Object child : children)
					{
						placeItem(child, overflowOffset);
					}
					
					// Force the parent to be updated AFTER all the children are moved
					// if it has children
					if (parentInfo != null && parentInfo.getChildren() != null)
						parent.invalidate();
				}
			}		
				
			// The new size becomes the base for the next layout, so deltas are always relative to
			// the last placed size.
			prevRect.set(nextRect);
	
			if (shouldPlace(parent))
			{
				shiftOverflow(parent);
			}
	
			// set the min size only if the size of the container or of the window changed, or
			// the form is not in its window yet (placeView puts it there)
			if (firstPass || (parent instanceof MyForm && ((MyForm) parent).getContainerView().getParent() == null))
				placeView((View)parent);
			
		} while (secondPass);
	}

	private void sizeWindow(EmptyWindow win, int client_w, int client_h, int statusBarHeight)
	{
		// set the window as dimmable
		win.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// A dialog is never larger than the client area; it gets the smaller of its previous size
		// and the client size on each axis.
		int w = Math.min(client_w, prevRect.width());
		int h = Math.min(client_h, prevRect.height());
		nextRect.set(0, 0, w, h);
		
		if (((EmptyWindow) container.getContext()).isTitleBarVisible())
		{
			int actionBarHeight = ((EmptyWindow) container.getContext()).getSupportActionBar().getHeight();
			// With a visible title bar the window height also includes the action bar, which lies
			// outside the form's own area.
			windowRect.set(prevRect.left, prevRect.top, prevRect.left + nextRect.width(), prevRect.top + nextRect.height() + actionBarHeight);
		}
		else
			windowRect.set(prevRect.left, prevRect.top, prevRect.left + nextRect.width(), prevRect.top + nextRect.height());
			
		WindowManager.LayoutParams layoutParams = win.getWindow().getAttributes();
		layoutParams.height = windowRect.height(); 
		layoutParams.width = windowRect.width();
		layoutParams.alpha = 1.0f;
		layoutParams.dimAmount = 0.5f;
		
		if (win.getForm().getStartupPosistion() == GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED)
		{
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.x = windowRect.left;
			// A customized position is measured from the top-left below the status bar; the offset
			// replaces any y already set.
			layoutParams.y = windowRect.top + statusBarHeight;
		}
		else
		{
			layoutParams.gravity = Gravity.CENTER;
			// A centered window moves down by half the status bar so it stays centered in the area
			// below it.
			layoutParams.y = statusBarHeight / 2;
		}
							
		win.getWindow().setAttributes(layoutParams);
	}	
	
	/**
	 * Return true if the overflow of the container should be shifted
	 *
	 * @param container the container
	 * @return always false
	 */
	private boolean shouldPlace(View container)
	{
		// Because this always returns false, shiftOverflow is never called from layout, and
		// computeOverflowOffset always takes the non-placeable branch.
		return false;
	}
}
