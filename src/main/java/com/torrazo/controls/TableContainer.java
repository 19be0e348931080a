/*
 * A vertical layout holding a table's header row and a ListView of rows, both found by resource
 * id, that tracks scrolling and reports it to the owning table control. setup must run before
 * scrolling: it binds a TableAdapter over the items list, installs the scroll listener and
 * resolves the table from the list's grandparent. Shared flags coordinate the work. scrolled, set
 * by a trackball move or D-pad down, makes the next onScroll report the top row. scrollable, set
 * when a touch scroll starts, makes the next idle check row boundaries. touching stays true from a
 * touch scroll in an EmptyWindow until 500 ms after the list settles.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.client.ClientManager;
import app.common.Logger;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.ItemList;
import com.torrazo.unipaas.gui.low.TextBoxStyle;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.management.gui.ControlBase;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TableContainer extends LinearLayout {

	/**
	 * Set by trackball moves and D-pad down presses and cleared by every onScroll call, so only a
	 * scroll caused by these inputs reports the top row through calculateRow.
	 */
	boolean scrolled;
	public ArrayList<ItemList> items;
	TableAdapter adapter;
	/**
	 * Created on the first idle scroll state and then reused; its single thread runs
	 * resetTouching, so touching is written off the UI thread.
	 */
	private ScheduledThreadPoolExecutor executor;
	private ScheduledFuture<?> pendingTask;
	private TableControl table;
    private boolean touching = false;
	/**
	 * Ids of the header section and the row list inside this layout's children.
	 */
	static int headerId = R.id.headersection;
    static int listId = R.id.lstItems;
    TableHeaderLayout header = null;
    ListView listView = null;
    public boolean scrollable;

    public TableContainer(Context context) {
        super(context);
        init();
    }
	public TableContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		items = new ArrayList<>();
	}

	 public boolean isTouching() {
		 return touching ;
	 }

	 
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_MOVE){
			scrolled=true;
		}
		return super.dispatchTrackballEvent(ev);
	}
	
	public LinearLayout getTableHeaderLayout() {
		// Looked up once and cached; the cast requires the view with that id to be a
		// TableHeaderLayout.
		if(header == null){
			header = (TableHeaderLayout) findViewById(headerId);
		}
		return header;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View parent = (View) getParent();
		// Walks up through nested ControlView and scroll wrappers, asking each vertical scroll
		// ancestor not to intercept, so vertical drags reach the list instead of the outer view;
		// the walk stops at the first ancestor of any other type.
		while(parent instanceof ControlView || parent instanceof MgVerticalScroll || parent instanceof MgHorizontalScroll){
			if(parent instanceof MgVerticalScroll){
				MgVerticalScroll _parent=(MgVerticalScroll) parent;
                _parent.requestDisallowInterceptTouchEvent(true);
			}
			parent = (View) parent.getParent();
		}
		return super.onInterceptTouchEvent(ev);
	}

	Runnable resetTouching = new Runnable() {
		
		@Override
		public void run() {
			touching = false;
		}
	};

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			scrolled=true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility); 
		
		// The view tag must be a ViewTag here, or the cast fails. The header must already be
		// resolved, because it is used directly rather than through getTableHeaderLayout.
		boolean autoSize = ((ViewTag)getTag()).isAutoSize();
		switch(visibility){
		case View.VISIBLE:{
			
			header.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.VISIBLE);
		} break;
		case View.INVISIBLE:{
			// An auto-sized table keeps its header and list visible when it becomes invisible, and
			// GONE changes neither.
			if(!autoSize){
				header.setVisibility(View.INVISIBLE);
				getListView().setVisibility(View.INVISIBLE);
			}
		} break;
		case View.GONE:{
			 	
		} break;
		}
	}
	
	public void setSmoothScrollbarEnabled(boolean enabled){
		// Looks the list up by id on every call rather than using the cached listView.
		ListView list = (ListView)findViewById(listId);
		list.setSmoothScrollbarEnabled(enabled);
	}
	
	public ListView getListView(){
		if(listView == null)
			listView = (ListView)findViewById(listId);
		return listView;
	}
	public void removeItem(ItemList obj) {
		adapter.remove(obj);
	}
	public void refresh() {
	 
	}
	public void addHeaderView(View childView) {
		getTableHeaderLayout().addView(childView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}
	/**
	 * The view that holds the rows: the list's parent below the header.
	 */
	public View getContentView() {
		return (View) getListView().getParent();
	}

	public TableAdapter getTableAdapter() {
		return adapter;
	}

    public void setup(final TableControl control, Context context) {
		// The adapter is built over the items list, so it starts with the rows held there.
		adapter = new TableAdapter(getContext(), 0 ,items);
		adapter.setTable(control);
		getListView().setAdapter(adapter);

        // The owning table must be the list's grandparent and a TableControlUnlimitedItems, or the
        // cast throws.
        this.table = (TableControlUnlimitedItems) getListView().getParent().getParent();
        scrolled=false;
    
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            
        	@Override
            public void onScroll(final AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		if(getListView().getChildAt(0) != null) {
	            		// Pull-to-refresh is enabled only when the first row sits exactly at the
	            		// top and the adapter has nothing earlier to load.
	            		boolean enabled = getListView().getChildAt(0).getTop() == 0 && !adapter.canLoadPrevious();
	            		table.getSwipeRefreshLayout().setEnabled(enabled);
            	}
            	if(scrolled){
		            	// The row reported is the topmost visible child of the list.
		            	calculateRow((RelativeLayout)view.getChildAt(0));
            	}
		        scrolled = false;
		        
             }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            	  
            	   ((ViewGroup)getListView().getParent()).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS) ;
            	   
            	   // Once the list settles, the table scrolls to the first visible position and
            	   // records that row's top offset within the list, which is negative when the row
            	   // is partly scrolled off.
            	   table.scrollToRow(getListView().getFirstVisiblePosition(), false);
            	   // When the list is idle, the top offset is reported only if a first row exists.
            	   View firstChild = getListView().getChildAt(0);
            	   if(firstChild != null) {
            		   table.setTopIndexDistanceFromTop(firstChild.getTop());
            	   }
            	   
            	
            	   // An exception from the adapter is printed and swallowed so the rest of the
            	   // idle work still runs.
            	   try {
                       table.adapter2.onScrollStopped();
                   } catch (Exception e) {
					e.printStackTrace();
                   }
		   
            	   
            	   if(executor == null) {
            		   executor = new ScheduledThreadPoolExecutor(1);
            	   }
            	  
            	   // Resets touching 500 ms after the list settles; a later touch scroll cancels
            	   // this task.
            	   pendingTask = executor.schedule(resetTouching, 500, TimeUnit.MILLISECONDS);
			
            	   Logger.getInstance().logDev("MyList::onScrollStateChanged  SCROLL_STATE_IDLE", new Object[0]);

            	   ListAdapter adapter = getListView().getAdapter();
            	   if (adapter instanceof TableAdapter){
					   int firstVisibleItem = getListView().getFirstVisiblePosition();
					   // This is the count of visible child views, so the second boundary check is
					   // at the first visible position plus that count; for example, 10 and 8 give
					   // 18.
					   int lastVisibleItem = getListView().getChildCount();
					   if(scrollable){
						   TableAdapter a =  ((TableAdapter)adapter);
						   a.checkRowBoundary(firstVisibleItem);
						   a.checkRowBoundary(firstVisibleItem + lastVisibleItem);
					   }
				   }
				   // Cleared on every idle state, so boundaries are checked only once per touch
				   // scroll.
				   scrollable = false;

            	   if(CoreApplication.getInstance().currentActivity instanceof EmptyWindow){
            		   ((EmptyWindow)CoreApplication.getInstance().currentActivity).reserved=true;
            	
            	   }
             }
              	// Touch-scroll handling runs only while the current activity is an EmptyWindow;
              	// elsewhere touching, scrollable and the keyboard are left unchanged.
              	if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && CoreApplication.getInstance().currentActivity instanceof EmptyWindow){
            	   
            		   ((ViewGroup)getListView().getParent()).setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS) ;
	        		   ((EmptyWindow)CoreApplication.getInstance().currentActivity).reserved=false;
	        		   
	        		   // Before rows move, text typed in a focused MgTextBox is copied into the
	        		   // focused TextBoxStyle control of this table, and focus moves to the
	        		   // current form.
	        		   if(CoreApplication.getInstance().currentActivity.getCurrentFocus() instanceof MgTextBox){
							String newValue = ((MgTextBox)CoreApplication.getInstance().currentActivity.getCurrentFocus()).getText().toString();
							GuiControl c = (GuiControl) table.adapter2.getFocusedControl();
							if(c!=null && c instanceof TextBoxStyle && c.isSelectable().view == table){
								((TextBoxStyle)c).setName(newValue);
								
								CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
							}
						}
            	   
            	   
            	   touching =true;
            	   // Cancelling the pending reset keeps touching true for the whole new gesture.
            	   if(pendingTask != null){
            		   pendingTask.cancel(true);
            	   }
            	   Logger.getInstance().logDev("MyList::onScrollStateChanged  SCROLL_STATE_TOUCH_SCROLL", new Object[0]);
                   scrollable = true;
            	   
            	   ((InputMethodManager) CoreApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE))
            	   				.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
               }
            }
        });
	}

	// Reports the row shown at the top of the list to the runtime
	private void calculateRow(RelativeLayout rl) {
    	
    	// A missing row, or a row whose tag is not set to an Integer page, is skipped.
    	if(rl == null) return;
    	
    	Integer page = (Integer) rl.getTag();
    	
    	if(page == null) return;
    	
    	// The row's first child carries the ViewTag whose header row screen is the event target;
    	// event 2001 is queued with the page number, and any failure is printed and ignored.
    	View hiddenView = rl.getChildAt(0);
    	
    	if (hiddenView != null) {
	    	ViewTag viewState = (ViewTag) hiddenView.getTag();
	    	
			try{
				ClientManager.getInstance().getEventPump().addEvent((ControlBase) viewState.getHeaderRow().getScreen(), page.intValue(), 2001, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
}
