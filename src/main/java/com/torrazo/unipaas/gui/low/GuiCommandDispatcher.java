/*
 * Turns GUI requests from the engine into Command objects and replays them on the Android UI
 * thread. Each enqueue overload copies its arguments into the Command fields that the matching
 * handler reads, sometimes choosing the field by command type, and hands the command to
 * enqueueCommand, which throttles busy non-UI callers. startQueueProcessing posts queueRunner to
 * the UI thread, where it drains the queue, filters each command through isCommandBlocked and
 * isCommandAllowed, and switches on the type to one handler. Most handlers resolve the live object
 * with ControlRegistry from the command's target and viewId, then update either an Android View or
 * a GuiControl model. Subclasses fill in the abstract handlers and may override the hooks for
 * blocking, allowing and target checks; init must run before the first enqueue because it creates
 * the queue.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.Activatable;
import Controls.com.torrazo.support.BackgroundProvider;
import com.torrazo.controls.ColorConsumer;
import Controls.com.torrazo.support.ColorTarget;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bridge.CallbackHub;
import app.client.ClientManager;
import app.task.schedule.PeriodicTask;
import app.common.CommonUtils;
import app.common.Logger;
import app.common.TextWidth;
import app.data.query.Control;
import app.data.query.ControlData;
import app.data.query.FormControl;
import app.data.query.TableForm;
import app.command3.SyncQueue;

import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.Size;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.AccessibleControl;
import com.torrazo.controls.ControlView;
import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableContainer;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.core.SplashScreenActivity;
import com.torrazo.richclient.SegmentedControl.MgRadioPanel;
import com.torrazo.unipaas.env.Font2;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.RowDisplayMode;
import com.torrazo.unipaas.gui.CheckState2;
import com.torrazo.unipaas.gui.ControlDimension;
import com.torrazo.unipaas.gui.DockSide;
import com.torrazo.unipaas.gui.FormBorderStyle;
import com.torrazo.unipaas.gui.GradientStyle;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.HighlightMode;
import com.torrazo.unipaas.gui.HorizontalAlignment;
import com.torrazo.unipaas.gui.ImageStyle;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.ScreenOrientation;
import com.torrazo.unipaas.gui.SelectionMode;
import com.torrazo.unipaas.gui.StyleProperty;
import com.torrazo.unipaas.gui.VerticalAlignment;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import app.layout.Placement;

/**
 * The class used for queuing GUI commands from the engine, running on a
 * separate thread, to be executed on the UI thread.
 */
public abstract class GuiCommandDispatcher
{

	/*
	 * A command from the engine, which manipulates the UI. The command is
	 * queued and later executed on the UI thread, because UI components are
	 * not thread safe and must be manipulated only on the UI thread in Android.
	 */
	public class Command
	{
		/**
		 * Read as an ImageStyle by the image handlers, as a GradientStyle by the gradient case of
		 * applyStyleProperty, and as a raw index by applyAlpha; enqueueWithStyle and the
		 * file-name, byte and style overloads fill it.
		 */
		public int styleIndex;			  //index of image style enum, or a style value
		/**
		 * Passed unchanged to GuiUtils.createControl; only the full create overload sets it.
		 */
		public Type objectType;
		public int width;				  //values used for bounds commands, if -999999 then the value is ignored
		public int left;				  //^
		public int top;				  //^
		/**
		 * Only createControl reads these two flags, asking for animation when both are false; no
		 * enqueue overload shown sets them, so they stay false.
		 */
		public boolean skipLayout;
		public boolean skipAnimation;
		public SelectionMode selectionMode;
		/**
		 * Second boolean argument, passed to GuiUtils.createControl and stored by the create,
		 * bounds and menu overloads.
		 */
		public boolean flagValue;
		public boolean boolValue;
		public byte[] imageData;
		/**
		 * Passed unchanged to GuiUtils.createControl.
		 */
		public ArrayList<Control> itemList;
		public String fileName;    		  //"" if no file to load
		public int height;				  //^
		/**
		 * Integer indexes: the selection indexes of PROP_SET_SELECTION or the tab image indexes
		 * that setImageListIndexes hands to MgTabControl.
		 */
		public int[] indexes;
		/**
		 * Each entry is a {source, destination} pair of column indexes; reorderColumns splits them
		 * into two parallel arrays.
		 */
		public ArrayList<Integer[]> columnPairs;
		/**
		 * Items for setItemsList, or the layer order handed to an MgTabControl by setTabLayerList.
		 */
		public String[] stringItems;
		/**
		 * Second key, with target, for ControlRegistry.getAt. Table-wide handlers ignore it and
		 * look up index 0, setTableRowVisibility uses it as the row, and the timer and sort-mark
		 * types get their value in intValue instead; the menu overload sets it to -1.
		 */
		public int viewId;
		/**
		 * Menu data: listener is the item registry used by refreshMenuActions, menuOwner the
		 * holder passed on by createMenuItem, and rowSource the MenuStyle used to look an item up.
		 */
		public MenuItemRegistry listener;
		public MenuHolder menuOwner;
		public MenuStyle rowSource;
		/**
		 * Primary color; secondColor holds the second gradient color, or the hovering or visited
		 * color for link labels.
		 */
		public MgColor color;
		public MgColor secondColor;
		/**
		 * Resolved to a Font through FontCache in setFont.
		 */
		public Font2 font;
		public int intValue; 	          // Various integer "arguments" which can be passed with this command
		public int count;                 // ^
		/**
		 * extraIndex and extraData are passed unchanged to GuiUtils.createControl.
		 */
		public int extraIndex;
		public Object extraData;
		public String text;               //general command text
		/**
		 * Second string from the two-string overload; setText uses it as a GuiControl's name and
		 * as an MgTextBox's pure value, apart from the displayed text.
		 */
		public String value;
		/**
		 * Texts passed unchanged to GuiUtils.createControl.
		 */
		public ArrayList<String> textList;
		/**
		 * Stays NONE unless set directly, and is passed to GuiUtils.createControl.
		 */
		public DockSide dockSide = DockSide.NONE;
		public GuiCommand type;           // The type determines the action to be performed
		public Object target;             // The item to be manipulated
		/**
		 * Optional second object. isCommandBlocked checks it instead of target when it is
		 * non-null, createControl uses it to find the parent view, and menu commands use it for
		 * the item registry or the item reference.
		 */
		public Object source;

		public Command(GuiCommand type)
		{
			this.type = type;
		}

		public Command(Object target, GuiCommand type)
		{
			this(type);
			this.target = target;
		}

		/**
		 * The constructors chain, so type, target and source are set here and every other field
		 * keeps its Java default (0, false, null) except dockSide.
		 */
		public Command(Object source, Object target, GuiCommand type)
		{
			this(target, type);
			this.source = source;
		}
	}  // Command DTO

	/**
	 * Created only by init; until then any enqueue fails with a NullPointerException on this
	 * field.
	 */
	private SyncQueue<Command> commandQueue;
	/**
	 * True while queueRunner is draining on the UI thread; enqueueCommand reads it from the engine
	 * thread to decide whether to throttle.
	 */
	private boolean isProcessingQueue = false;
	/**
	 * Drains every command queued when it starts and any added while it runs, then returns;
	 * startQueueProcessing posts it again for later batches.
	 */
	Runnable queueRunner = new Runnable()
	{
		@Override
		public void run()
		{
			// Set before the loop so that enqueueCommand, on another thread, knows a drain is
			// under way and may throttle its caller.
			isProcessingQueue = true;
			try
			{
				// The loop ends only when the queue is empty or a handler throws.
				while (!commandQueue.isEmpty())
				{
					Command cmd = commandQueue.take();
					// A blocked or disallowed command has already been taken off the queue, so it
					// is dropped, not retried later.
					if (!isCommandBlocked(cmd) && isCommandAllowed(cmd))
					{
						// Each GuiCommand maps to one handler; types without a case, such as
						// SET_WINDOW_STATE or RESTORE_COLUMNS, fall to default and are ignored.
						switch (cmd.type)
						{
							case PROP_SET_DEFAULT_BUTTON			: setDefaultButton				(cmd); break;
							case SELECT_TEXT						: selectText					(cmd); break;
							case CREATE_TREE_NODE					: createTreeNode				(cmd); break;
							case MOVE_TREE_NODE						: moveTreeNode					(cmd); break;
							case CHANGE_COLUMN_SORT_MARK			: changeColumnSortMark			(cmd); break;
							case START_TIMER						: startTimer					(cmd); break;
							case STOP_TIMER							: stopTimer						(cmd); break;
							// The style cases share applyStyleProperty and differ only in the
							// StyleProperty passed, which picks the interface and field the
							// command is applied through.
							case PROP_SET_GRADIENT_STYLE			: applyStyleProperty(cmd, StyleProperty.GRADIENT_STYLE); break;
							case PROP_SET_MIN_WIDTH					: setMinWidth					(cmd); break;
							case PROP_SET_MIN_HEIGHT				: setMinHeight					(cmd); break;
							case PROP_SET_SELECTION_MODE			: setSelectionMode				(cmd); break;
							case PROP_SET_GRADIENT_COLOR			: applyStyleProperty(cmd, StyleProperty.GRADIENT_COLOR); break;
							case INSERT_ROWS						: insertRows					(cmd); break;
							case REMOVE_ROWS						: removeRows					(cmd); break;
							case PROP_SET_CHECKED					: setChecked					(cmd); break;
							case PROP_SET_SELECTION					: setSelection					(cmd); break;
							case PROP_SET_BACKGOUND_COLOR			: applyStyleProperty(cmd, StyleProperty.BACKGROUND_COLOR); break;
							case PROP_SET_FONT						: setFont						(cmd); break;
							case SET_ALIGNMENT						: setAlignment					(cmd); break;
							case PROP_SET_CHECK_BOX_CHECKED			: setCheckBoxChecked			(cmd); break;
							case PROP_SET_STARTUP_POSITION			: setStartupPosition			(cmd); break;
							case PROP_SET_FORM_BORDER_STYLE			: setFormBorderStyle			(cmd); break;
							case PROP_SET_ROW_HIGHLIGHT_FGCOLOR		: setRowHighlightFgcolor		(cmd); break;
							case PROP_SET_ROW_HIGHLIGHT_BGCOLOR		: setRowHighlightBgcolor		(cmd); break;
							case PROP_SET_FOREGROUND_COLOR			: setForegroundColor			(cmd); break;
							case PROP_SET_ALTENATING_COLOR			: setAlternatingColor			(cmd); break;
							case PROP_SET_TITLE_BAR_COLOR_BACKGROUND : setControlBackgroundColor	(cmd); break;
							case PROP_SET_TITLE_BAR_COLOR_FOREGROUND : setControlForegroundColor	(cmd); break;
							case PROP_SET_BORDER_COLOR				: applyStyleProperty(cmd, StyleProperty.BORDER_COLOR); break;
							case PROP_SET_BORDER_FOCUS_COLOR		: applyStyleProperty(cmd, StyleProperty.BORDER_FOCUS_COLOR); break;
							case PROP_SET_TITLE_COLOR_BGCOLOR		: setTitleColor(cmd, true); break;
							case PROP_SET_TITLE_COLOR_FGCOLOR		: setTitleColor(cmd, false); break;
							case PROP_SET_HINT_COLOR				: setHintColor					(cmd); break;
							case PROP_SET_IMAGE_LIST_INDEXES		: setImageListIndexes			(cmd); break;
							case REORDER_COLUMNS					: reorderColumns				(cmd); break;
							case PROP_SET_CORNER_RADIUS				: applyStyleProperty(cmd, StyleProperty.CORNER_RADIUS); break;
							case PROP_SET_BORDER_WIDTH				: applyStyleProperty(cmd, StyleProperty.BORDER_WIDTH); break;
							case PROP_SET_KEYBOARD					: setKeyboard					(cmd); break;
							case PROP_SET_RETURN_KEY				: SetReturnKey					(cmd); break;
							case PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS : setKeyboardAllowSuggestions	(cmd); break;
							case PROP_SET_ICON_FILE_NAME			: setIconFileName				(cmd); break;
							// Wallpaper and image file name share one path; the false passed to
							// applyImage marks the image as not part of an image list.
							case PROP_SET_WALLPAPER					:
							case PROP_SET_IMAGE_FILE_NAME			: applyImage(cmd, false); break;
							case PROP_SET_IMAGE_LIST				: setImageList					(cmd); break;
							case PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME : setImageList				(cmd); break;
							case SETDATA_FOR_DRAG					: setDataForDrag				(cmd); break;
							case PROP_SET_IMAGE_DATA				: setImageData					(cmd); break;
							case OPEN_FORM							: openForm						(cmd); break; //open the given form
							case CREATE_PLACEMENT_LAYOUT			: createPlacementLayout			(cmd); break;
							case TRIGGER_PLACEMENT_LAYOUT			: triggerPlacementLayout		(cmd); break;
							case EXECUTE_LAYOUT						: executeLayout					(cmd); break;

							// Every control-creation type shares createControl, which passes
							// cmd.type on so that GuiUtils.createControl can choose the widget.
							case CREATE_LABEL				:
							case CREATE_EDIT				:
							case CREATE_DATE_PICKER			:
							case CREATE_COMBO_BOX			:
							case CREATE_BUTTON				:
							case CREATE_LIST_BOX			:
							case CREATE_RADIO_CONTAINER		:
							case CREATE_RADIO_BUTTON		:
							case CREATE_IMAGE				:
							case CREATE_CHECK_BOX			:
							case CREATE_TAB					:
							case CREATE_TABLE				:
							case CREATE_COLUMN				:
							case CREATE_SUB_FORM			:
							case CREATE_BROWSER				:
							case CREATE_GROUP				:
							case CREATE_TREE				:
							case CREATE_FRAME_SET			:
							case CREATE_FRAME_FORM			:
							case CREATE_CONTAINER			:
							case CREATE_STATUS_BAR 			:
							case CREATE_RICH_EDIT			:
							case CREATE_RICH_TEXT			:
							case CREATE_LINE                :
							case CREATE_DOTNET				: createControl					(cmd); break;

							case DISPOSE_OBJECT						: disposeObject					(cmd); break;
							case MOVE_ABOVE							: moveAbove						(cmd); break;
							case PROP_SET_ENABLE					: setEnable						(cmd); break;
							case PROP_SET_TEXT_SIZE_LIMIT			: setTextSizeLimit				(cmd); break;
							case PROP_SET_TEXT						: setText						(cmd); break;
							case PROP_SET_READ_ONLY					: setReadOnly					(cmd); break;
							case PROP_SET_ITEMS_LIST				: setItemsList					(cmd); break;
							case PROP_SET_TOOLTIP					: setTooltip					(cmd); break;
							case PROP_SET_BOUNDS					: setBounds						(cmd); break;
							case PROP_SET_PLACEMENT					: setPlacement					(cmd); break;
							case PROP_SET_HOVERING_COLOR			: setHoveringColor				(cmd); break;
							case SET_TAG_DATA_LINK_VISITED			: setTagDataLinkVisited			(cmd); break;
							case PROP_SET_VISITED_COLOR				: setVisitedColor				(cmd); break;
							case PROP_SET_COLOR_BY					: setColorBy					(cmd); break;
							case PROP_SET_VISIBLE					: setVisible					(cmd); break;
							case SET_FOCUS							: setFocus						(cmd); break;
							case UPDATE_TMP_EDITOR_INDEX			: updateTmpEditorIndex			(cmd); break;
							case PROP_SET_RIGHT_TO_LEFT				: setRightToLeft				(cmd); break;
							case CLOSE_FORM							: closeForm						(cmd); break; //Close and finish the form , so the EmptyWindow invoked is destroyed
							case ACTIVATE_FORM						: activateForm					(cmd); break;
							case REMOVE_SUBFORM_CONTROLS			: removeSubformControls			(cmd); break;
							case BEEP								: beep(); break;
							case PROP_SET_LINE_VISIBLE				: setLineVisible				(cmd); break;
							case PROP_SET_RESIZABLE					: setResizable					(cmd); break;
							case PROP_SET_ROW_HEIGHT				: setRowHeight					(cmd); break;
							case PROP_SET_TITLE_HEIGHT				: setTitleHeight				(cmd); break;
							case PROP_SET_BOTTOM_POSITION_INTERVAL	: setBottomPositionInterval		(cmd); break;
							case PROP_SET_SORTABLE_COLUMN			: setSortableColumn				(cmd); break;
							case PROP_SET_COLUMN_PLACMENT			: setColumnPlacement			(cmd); break;
							case SET_COLUMN_ORG_WIDTH				: setColumnOrgWidth				(cmd); break;
							case SET_COLUMN_START_POS				: setColumnStartPos				(cmd); break;
							case SET_TABLE_ITEMS_COUNT				: setTableItemsCount			(cmd); break;
							case SET_TABLE_VIRTUAL_ITEMS_COUNT		: setTableVirtualItemsCount		(cmd); break;
							case SET_TABLE_INCLUDES_FIRST			: setTableIncludesFirst			(cmd); break;
							case SET_TABLE_INCLUDES_LAST			: setTableIncludesLast			(cmd); break;
							case SET_TABLE_TOP_INDEX				: setTableTopIndex				(cmd); break;
							case SET_SELECTION_INDEX				: setSelectionIndex				(cmd); break;
							case REFRESH_TABLE						: refreshTable					(cmd); break;
							case INVALIDATE_TABLE					: invalidateTable				(cmd); break;
							case CREATE_TABLE_ROW					: createTableRow				(cmd); break;
							case UNDO_CREATE_TABLE_ROW				: undoCreateTableRow			(cmd); break;
							case SET_TABLE_ROW_VISIBILITY			: setTableRowVisibility			(cmd); break;
							case VALIDATE_TABLE_ROW					: validateTableRow				(cmd); break;
							case REFRESH_TMP_EDITOR					: refreshTmpEditor				(cmd); break;
							case PROP_SET_URL						: setUrl						(cmd); break;
							case PROP_SET_MENU						: setMenu						(cmd); break;
							case PROP_RESET_MENU					: resetMenu						(cmd); break;
							case CREATE_MENU						: createMenu					(cmd); break;
							case REFRESH_MENU_ACTIONS				: refreshMenuActions			(cmd); break;
							case CREATE_MENU_ITEM					: createMenuItem				(cmd); break;
							case DELETE_MENU_ITEM					: deleteMenuItem				(cmd); break;
							case UPDATE_MENU_VISIBILITY				: updateMenuVisibility			(cmd); break;
							case DELETE_MENU						: deleteMenu					(cmd); break;
							case CREATE_TOOLBAR						: createToolbar					(cmd); break;
							case DELETE_TOOLBAR						: deleteToolbar					(cmd); break;
							case CREATE_TOOLBAR_ITEM				: createToolbarItem				(cmd); break;
							case DELETE_TOOLBAR_ITEM				: deleteToolbarItem				(cmd); break;
							case PROP_SET_SB_PANE_WIDTH				: setStatusBarPaneWidth			(cmd); break;
							case CREATE_SB_IMAGE					:
							case CREATE_SB_LABEL					: createStatusBarItem			(cmd); break;
							case PROP_SET_MENU_ENABLE				: setMenuEnable					(cmd); break;
							case SET_EXPANDED						: setExpanded					(cmd); break;
							case SET_CHILDREN_RETRIEVED				: setChildrenRetrieved			(cmd); break;
							case DELETE_TREE_NODE					: deleteTreeNode				(cmd); break;
							case PROP_HORIZONTAL_PLACEMENT			: setHorizontalPlacement		(cmd); break;
							case PROP_VERTICAL_PLACEMENT			: setVerticalPlacement			(cmd); break;
							case SHOW_TMP_EDITOR					: showTmpEditor					(cmd); break;
							// Translator commands are ignored unless the device runs in
							// Japanese.
							case PROP_SET_TRANSLATOR				:
								if (TextWidth.isJapanese())
									setTranslator(cmd);
								break;
							case PROP_SET_HORIZANTAL_ALIGNMENT		: setHorizontalAlignment		(cmd); break;
							case PROP_SET_VERTICAL_ALIGNMENT		: setVerticalAlignment			(cmd); break;
							case PROP_SET_THREE_STATE				: setThreeState					(cmd); break;
							case PROP_SET_MULTILINE					: setMultiline					(cmd); break;
							case PROP_SET_PASSWORD_EDIT				: setPasswordEdit				(cmd); break;
							case PROP_SET_MULTILINE_WORDWRAP_SCROLL	: setMultilineWordwrapScroll	(cmd); break;
							case PROP_SET_MULTILINE_VERTICAL_SCROLL	: setMultilineVerticalScroll	(cmd); break;
							case PROP_SET_MULTILINE_ALLOW_CR		: setMultilineAllowCr			(cmd); break;
							case PROP_SET_STYLE_3D					: setStyle3d					(cmd); break;
							case PROP_SET_CHECKBOX_MAIN_STYLE		: setCheckboxMainStyle			(cmd); break;
							case PROP_SET_BORDER					: applyStyleProperty(cmd, StyleProperty.BORDER_VISIBLE); break;
							case PROP_SET_MINBOX					: setMinBox						(cmd); break;
							case PROP_SET_MAXBOX					: setMaxBox						(cmd); break;
							case PROP_SET_SYSTEM_MENU				: setSystemMenu					(cmd); break;
							case PROP_SHOW_FULL_ROW					: showFullRow					(cmd); break;
							case ORDER_MG_SPLITTER_CONTAINER_CHILDREN : orderMgSplitterContainerChildren (cmd); break;
							case PROP_SHOW_BUTTONS					: setShowButtons				(cmd); break;
							case PROP_HOT_TRACK						: setHotTrack					(cmd); break;
							case PROP_LINES_AT_ROOT					: linesAtRoot					(cmd); break;
							case PROP_LINE_DIVIDER					: setLineDivider				(cmd); break;
							case PROP_ROW_HIGHLITING_STYLE			: setRowHighlightingStyle		(cmd); break;
							case PROP_SET_LINE_STYLE				: setLineStyle					(cmd); break;
							case PROP_SET_LINE_WIDTH				: setLineWidth					(cmd); break;
							case PROP_SET_LINE_DIRECTION			: setLineDirection				(cmd); break;
							case PROP_TAB_CONTROL_SIDE				: setTabControlSide				(cmd); break;
							case PROP_SET_TAB_SIZE_MODE				: setTabSizeMode				(cmd); break;
							case PROP_SET_EXPANDED_IMAGEIDX			: setExpandedImageIdx			(cmd); break;
							case PROP_SET_COLLAPSED_IMAGEIDX		: setCollapsedImageIdx			(cmd); break;
							case PROP_SET_PARKED_IMAGEIDX			: setParkedExpandedImageIdx		(cmd); break;
							case PROP_SET_PARKED_COLLAPSED_IMAGEIDX	: setParkedCollapsedImageIdx	(cmd); break;
							case COMBO_DROP_DOWN					: DropDownCombo					(cmd); break;
							case SET_ACTIVETE_KEYBOARD_LAYOUT		: activateKeyboardLayout		(cmd); break;
							case ALLOW_UPDATE						: allowUpdate					(cmd); break;
							case BULLET								: setBullet						(cmd); break;
							case INDENT								: indent						(cmd); break;
							case UNINDENT							: unindent						(cmd); break;
							case CHANGE_COLOR						: setChangeColor				(cmd); break;
							case CHANGE_FONT						: changeFont					(cmd); break;
							case PROP_SET_ALLOW_DRAG				: setAllowDrag					(cmd); break;
							case PROP_SET_ALLOW_DROP				: setAllowDrop					(cmd); break;
							case PERFORM_DRAGDROP					: performDragDrop				(cmd); break;
							case SET_FORMSTATE_APPLIED				: setFormStateApplied			(cmd); break;
							case BRING_PRINT_PREVIEW_FORM_TO_FRONT	: bringPrintPreviewToFront		(cmd); break;
							case PROCESS_PRESS_EVENT				: processPressEvent				(cmd); break;
							case PROP_SET_ORIENTATION				: setOrientation				(cmd); break;
							case FORM_REQUEST_FOCUS					: requestFormFocus(); break;
							case PROP_SET_BORDER_FOCUS_WIDTH		: applyStyleProperty(cmd, StyleProperty.BORDER_FOCUS_WIDTH); break;
							case PROP_USE_PICKER					: setUsePicker					(cmd); break;
							case PROP_USE_EDITDIALOG				: setUseEditDialog				(cmd); break;
							case PROP_HINT							: setHint						(cmd); break;
							case PROP_ACCESSIBILITY_TEXT			: setAccessibilityText			(cmd); break;
							case SET_FORM_VISIBLE					: setFormVisible				(cmd); break;
							case DATE_PICKER_OPEN					: picker						(cmd); break;
							case EDIT_DIALOG_OPEN					: EditDialogOpen				(cmd); break;
							case SET_GUI_TAB_ORDER					: setGuiTabOrder				(cmd); break;
							case SET_TAB_LAYER_LIST					: setTabLayerList				(cmd); break;
							case SWIPE_REFRESH_START				: startSwipeRefresh				(cmd); break;
							case VIEW_REFRESH_DONE					: finishViewRefresh				(cmd); break;
							case PROP_SWIPE_REFRESH					: setSwipeRefresh				(cmd); break;
							case RECALCULATE_TABLE_COLORS			: recalculateTableColors		(cmd); break;
							case RECALCULATE_TABLE_FONTS			: recalculateTableFonts			(cmd); break;
							case PROP_SET_ROW_PLACEMENT				: setRowPlacement				(cmd); break;
							case SET_TABLE_ORG_ROW_HEIGHT			: setTableOrgRowHeight			(cmd); break;
							default									: break;
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// Reset in finally so an exception cannot leave enqueueCommand throttling against
				// a runner that is no longer active.
				isProcessingQueue = false;
			}
		}
	};

	/**
	 * Tables are registered at index 0 of their target, so table-wide commands look up index 0 and
	 * ignore viewId; a missing table makes the command a no-op.
	 */
	private void setTableItemsCount(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		if (target != null)
			ViewUtils.getTableManager(target).setSize(command.intValue);
	}

	/**
	 * Same lookup as setTableItemsCount, but the count is handed to the table manager's
	 * setPendingSave instead of setSize.
	 */
	private void setTableVirtualItemsCount(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		if (target != null)
			ViewUtils.getTableManager(target).setPendingSave(command.intValue);
	}

	/**
	 * Closes the form behind the target. A form that is the current activity's own form (its
	 * FormNumber extra equals g_FormNumber) finishes the activity; any other form is marked
	 * closeRequested and, unless it is a table form, removed from g_Forms.
	 */
	private void closeForm(Command message)
	{
		// get returns the object registered for the target without a view index; asForm resolves
		// it to its form view, and nothing happens when there is none.
		final Object target = ControlRegistry.getInstance().get(message.target);
		boolean isTotalExit = message.boolValue;
		if (!ViewUtils.isNullView(ViewUtils.asForm(target))) {
			try {
				//For form in activity remove right away
				if (CoreApplication.getInstance().currentActivity.getIntent().getIntExtra("FormNumber", 0)
						== CoreApplication.getInstance().g_FormNumber.intValue()) {
					CoreApplication.getInstance().currentActivity.finish();
					// When boolValue asks for a total exit and this window was opened from the
					// splash screen, polling is stopped and the splash activity is finished as
					// well.
					if (CoreApplication.getInstance().currentActivity instanceof EmptyWindow) { //Close splash activity + forms activities
						EmptyWindow mainActivity = (EmptyWindow) CoreApplication.getInstance().currentActivity;
						if (mainActivity.previousActivity instanceof SplashScreenActivity && isTotalExit) {
							CoreApplication.getInstance().getFilter().stopPolling();
							mainActivity.previousActivity.finish();
						}
					}
				} else {
					// Example: with three forms and g_FormNumber 2, the form at index 2 is marked,
					// and a non-table form leaves two forms with g_FormNumber 1. openForm checks
					// the closeRequested mark after it shows a form.
					ArrayList<MyForm> gForms = CoreApplication.getInstance().g_Forms;
					MyForm form = gForms.get(CoreApplication.getInstance().g_FormNumber);
					form.closeRequested = true;
					if (!((TableForm) message.target).isTableFlag()) {
						CoreApplication instance = CoreApplication.getInstance();
						instance.g_FormNumber = instance.g_FormNumber.intValue() - 1;
						if (form.getChildCount() > 0) {
							// Children are removed before DISPOSED is dispatched, so listeners
							// receive an empty form.
							form.removeAllViews();
						}
						gForms.remove(form);
						EventDispatcher.getInstance().dispatch(EventHandler.EventType.DISPOSED, form, null);
					}
				}
			} catch (Exception e) {
				// Any failure, such as no form at index g_FormNumber or a target that is not a
				// TableForm, is printed and the rest of the close is skipped.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a control and adds it to the registry.
	 * @param cmd Specifies the control to be created
	 */
	private void createControl (Command cmd)
	{
		// The parent comes from the command's source, not its target; target is the FormControl
		// being created and is also the registry key for the result.
		View parent = getViewFor(cmd.source);
		// Animation is asked for only when neither skipLayout nor skipAnimation is set.
		boolean useAnimation = !cmd.skipLayout && !cmd.skipAnimation;
		Object control = GuiUtils.createControl(cmd.type, cmd.styleIndex,
												parent,
												(FormControl) cmd.target,
												cmd.textList,
												cmd.itemList, cmd.intValue,
												cmd.boolValue,
												cmd.flagValue,
												cmd.objectType,
												cmd.extraIndex,
												cmd.extraData,
												useAnimation, cmd.dockSide);
		// The creating command is kept on the view under the R.id.MgForm tag key, so its creation
		// arguments stay reachable from the view.
		if (control instanceof View) {
			((View) control).setTag(R.id.MgForm, cmd);
		}

		// A null result leaves the registry untouched; otherwise the new object is stored under
		// target and viewId, which is how every later command for this control finds it.
		if (control != null)
			ControlRegistry.getInstance().setAt(cmd.target, cmd.viewId, control);
	}

	/**
	 * True only when the target is a Control that reports itself enabled; any other target, null
	 * included, gives false. setFocus prepares the form's group only when this is false.
	 */
	private static boolean hasFormTarget(Command cmd)
	{
		Object target = cmd.target;
		return target instanceof Control ? ((Control) target).isEnabled() : false;
	}

	/**
	 * Asks the table manager to refresh its highlighting; without a registered table nothing
	 * happens.
	 */
	private void recalculateTableColors(Command cmd) {
		TableControl target = (TableControl)ControlRegistry.getInstance().getAt(cmd.target, 0);
		if (target != null)
			ViewUtils.getTableManager(target).refreshHighlight();
	}

	/**
	 * Asks the table manager to refresh its row controls; without a registered table nothing
	 * happens.
	 */
	private void recalculateTableFonts(Command cmd) {
		TableControl target = (TableControl)ControlRegistry.getInstance().getAt(cmd.target, 0);
		if (target != null)
			ViewUtils.getTableManager(target).refreshControls();
	}

	/**
	 * Adds a command for execution on the UI Thread.
	 *
	 * @param message
	 */
	private void enqueueCommand(Command message)
	{
		// If thread is not the UI thread, there might be congestion: The Queue
		// may be too long and the queue runner might have a hard time keeping
		// up with the incoming commands. In that case, we will block the current
		// thread which inserts a command, which eventually gives the Queue
		// runner thread a chance to take over. A simple and crude mechanism for
		// flow control.
		if (CommonUtils.isGuiThread() || !isProcessingQueue || commandQueue.size() <= 100) commandQueue.add(message);
		else
		{
			// Loop until the queue-runner runs out of messages. Progressively
			// adapt the wait time according to the queue depletion rate.
			int wait = 10;
			// Reached only when a non-UI thread enqueues while the runner is active and more than
			// 100 commands are pending. The caller sleeps in steps until the runner stops or the
			// queue empties, and only then adds its command, so the UI thread gets time to catch
			// up.
			while (isProcessingQueue && commandQueue.size() > 0)
			{
				// The sizes before and after each sleep tell how fast the runner drains, which
				// sets the next sleep.
				int sizeBefore = commandQueue.size();
				try                { Thread.sleep (wait); }
				catch (InterruptedException e) {e.printStackTrace();}
				catch (Exception e) {e.printStackTrace();}
				int sizeAfter = commandQueue.size();
				if (sizeBefore > sizeAfter)  // The message queue is depleting
				{
					// delta is the remaining size times the milliseconds per drained command times
					// 0.75; the integer division gives 0 when more commands drained than wait
					// milliseconds, and then wait is kept. Example: wait 10, 12 before and 2 after
					// gives 2 * (10 / 10) * 0.75 = 1.5, so wait becomes 1; 50 before and 40 after
					// gives 30, capped to 10.
					int delta = (int) ((float) sizeAfter * (wait / (sizeBefore - sizeAfter)) * 0.75);
					// wait never rises above its starting 10 ms and, because only positive deltas
					// are used, never reaches 0.
					if (delta > 0) wait = Math.min(10, delta);
				}
			}
			// The command is added only after the runner stopped or the queue emptied, so the
			// caller's commands stay in their original order.
			commandQueue.add(message);
		}
	}

	/**
	 * Looks the table up with get and no view index. Example: pairs {0,2} and {1,0} give sources
	 * [0,1] and destinations [2,0]; values are applied from the source columns, the destination
	 * columns are toggled, and the table's selection is then re-read from the manager.
	 */
	private void reorderColumns(Command command)
	{
		ArrayList<Integer[]> columnPairs = command.columnPairs;
		TableControl table = (TableControl) ControlRegistry.getInstance().get(command.target);
		TableManager manager = ViewUtils.getTableManager(table);
		int[] sources = new int[columnPairs.size()];
		int[] destinations = new int[columnPairs.size()];
		for (int i = 0; i < columnPairs.size(); i++) {
			sources[i] = columnPairs.get(i)[0];
			destinations[i] = columnPairs.get(i)[1];
		}
		ViewUtils.applyColumnValues(manager, sources);
		ViewUtils.toggleColumns(manager, destinations);
		table.setSelectedItems(ViewUtils.getSelectedItems(manager));
	}

	private void setAccessibilityText(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof AccessibleControl)
			((AccessibleControl)target).setAccessibilityText(command.text);
	}

	/**
	 * A bound equal to -999999 is left as it is. Views get their layout params edited and
	 * reapplied, column headers only their width, line models one size and one start point, and
	 * other GuiControl models all four bounds; tab controls are left out of the View path.
	 */
	private void setBounds(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof View && !(target instanceof MgTabControl)) {
			View view = (View) target;
			// Resizing a container that already has a parent tells GuiUtils that a layout pass is
			// needed.
			if (view instanceof ViewGroup && view.getParent() != null)
				GuiUtils.getInstance().layoutRequested = true;
			if (view != null) {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				// A view that has no layout params yet is left unchanged.
				if (layoutParams != null) {
					// Only MarginLayoutParams carry left and top, so with other params the view
					// changes size but not position.
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						if (command.left != -999999)
							((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = command.left;
						if (command.top != -999999)
							((ViewGroup.MarginLayoutParams) layoutParams).topMargin = command.top;
					}
					if (command.width != -999999)
						layoutParams.width = command.width;
					if (command.height != -999999)
						layoutParams.height = command.height;
					// Tables copy their final width and height onto the inner content view (and
					// the height onto its list) as well, so it matches the outer size.
					if (view instanceof TableControl) {
						// The table's own params are applied first, and the inner content view
						// then copies their final width and height, including bounds that were not
						// changed by this command.
						view.setLayoutParams(layoutParams);
						TableContainer table = (TableControl) view;
						LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) table.getContentView().getLayoutParams();
						contentParams.width = layoutParams.width;
						contentParams.height = layoutParams.height;
						table.getContentView().setLayoutParams(contentParams);
						// and its list's height, which the table's visible row count and row height are taken from
						table.getListView().getLayoutParams().height = layoutParams.height;
					} else {
						// A top-level form fills its window, so the engine's left and top are
						// replaced by zero margins; embedded forms keep them.
						if (view instanceof MyForm && !((MyForm) view).isEmbedded()) {
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
							params.leftMargin = 0;
							params.topMargin = 0;
						}
						view.setLayoutParams(layoutParams);
					}
				}
			}
		} else if (target instanceof TableColumnHeader) {
			if (command.width != -999999)
				((TableColumnHeader) target).setColumnWidth(command.width);
		} else if (target instanceof LineStyle) {
			if (command.height != -999999)
				((LineStyle) target).setSpanHeight(command.height);
			else if (command.width != -999999)
				((LineStyle) target).setSpanWidth(command.width);
			if (command.left != -999999)
				((LineStyle) target).setStartX(command.left);
			else if (command.top != -999999)
				((LineStyle) target).setStartY(command.top);
		} else if (target instanceof GuiControl) {
			// A GuiControl model takes each of the four bounds on its own.
			GuiControl control = (GuiControl) target;
			if (command.left != -999999)
				control.setLeft(command.left);
			if (command.top != -999999)
				control.setTop(command.top);
			if (command.width != -999999)
				control.setWidth(command.width);
			if (command.height != -999999)
				control.setHeight(command.height);
		}
	}

	//Mobile can't change the font itself. It uses the set font function instead.
	private void setFont(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		Font font = FontCache.getInstance().getOrCreate(command.font);
		// A GuiControl model also stores intValue as its style id; for PROP_SET_FONT that value is
		// the second argument of the two-object enqueue. Any target that is not a GuiControl is
		// treated as a View.
		if (target instanceof GuiControl)
		{
			if (target instanceof TableColumnHeader)
				((TableColumnHeader) target).setFont(font);
			else
				((GuiControl) target).setFont(font);
			((GuiControl) target).setStyleId(command.intValue);
		}
		else
			ViewUtils.applyFont((View) target, font);
	}

	private void setForegroundColor(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only ColorTarget objects take a foreground color; other targets ignore it.
		if (target instanceof ColorTarget)
			((ColorTarget)target).setColor(command.color);
	}

	private void setFormVisible(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only ControlView targets are shown: they fade in from fully transparent to opaque over
		// 400 ms at a decelerating rate while their visibility turns to VISIBLE.
		if (target instanceof ControlView) {
			Logger.getInstance().logDev("GuiCommandQueue::setFormVisible  setting VIEW VISIBLE", new Object[0]);
			Animation animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(400L);
			RelativeLayout layout = (ControlView) target;
			layout.setAnimation(animation);
			layout.setVisibility(View.VISIBLE);
		}
	}

	private void setGuiTabOrder(Command cmd) {
		int viewId = cmd.viewId;
		// Here cmd.target is not a single control but the ordered list of FormControls, and all of
		// them are resolved with the same viewId.
		ArrayList<?> streamedControls = (ArrayList<?>) cmd.target;
		ArrayList<MgTextBox> tabOrderControls = new ArrayList<MgTextBox>();
		ArrayList<Integer> tabOrderRows = new ArrayList<Integer>();

		for(int i = 0; i < streamedControls.size(); i++){
			ControlBase formControl = (FormControl) streamedControls.get(i);
			Object control = ControlRegistry.getInstance().getAt(formControl, viewId);
			// Only text boxes take part; other controls are skipped and their row is not recorded,
			// so the two lists stay index-aligned.
			if(control instanceof MgTextBox){
				tabOrderControls.add((MgTextBox)control);
				tabOrderRows.add(Integer.valueOf(formControl.getCurrentRow(false)));
			}
		}
		// Boxes whose return key was set explicitly keep it. Example: boxes on rows 3, 3 and 4
		// give NEXT to the first, with focus moving down to the second, and DONE to the other two.
		for(int i = 0; i < tabOrderControls.size(); i++){
			if(tabOrderControls.get(i).getIsReturnKeySet()){
				continue;
			}
			// "next" moves to the following control in the same row, otherwise "done"
			if(i < (tabOrderControls.size() - 1) && tabOrderRows.get(i).equals(tabOrderRows.get(i + 1))){
				tabOrderControls.get(i).setImeOptions(EditorInfo.IME_ACTION_NEXT);
				tabOrderControls.get(i).setNextFocusDownId(tabOrderControls.get(i + 1).getId());
			}
			else{
				tabOrderControls.get(i).setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}
	}

	private void setHint(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);

		// Text boxes show the text as their hint; TextBoxStyle models store it as their tooltip
		// instead.
		if (target instanceof MgTextBox)
			((MgTextBox) target).setHint(command.text);

		else if (target instanceof TextBoxStyle)
			((TextBoxStyle) target).setTooltip(command.text);
	}

	private void setHintColor(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof MgTextBox) {
			MgColor color = command.color;
			// A null or transparent color leaves the current hint color in place.
			if (color != null && !color.isTransparent())
				((MgTextBox) target).setHintTextColor(ViewUtils.toArgb(command.color, true));
		}
	}

	/* *
	 * Set the hovering color for the control
	 */
	private void setHoveringColor(Command command)
	{
		// The link color comes from color and the hover color from secondColor. LinkLabelStyle
		// models store the two converted values through setStartX and setEndX and intValue through
		// setXOffset; any other target trips the assertion.
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		int linkColorInt = ViewUtils.toArgb(command.color, false);
		int hoveringColorInt = ViewUtils.toArgb(command.secondColor, true);

		if (target instanceof MgLinkLabel)
			ViewUtils.setLinkColors((MgLinkLabel) target, Integer.valueOf(linkColorInt), Integer.valueOf(hoveringColorInt));
		else if (target instanceof LinkLabelStyle) {
			LinkLabelStyle linkControl = (LinkLabelStyle)target;
			linkControl.setStartX(Integer.valueOf(linkColorInt));
			linkControl.setEndX(Integer.valueOf(hoveringColorInt));
			linkControl.setXOffset(command.intValue);
		}
		else{
			CommonUtils.assertTrue(false);
		}
	}

	private void setKeyboardAllowSuggestions(Command command)
	{
		Object control = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		String value = command.text;
		if (control instanceof MgTextBox) {
			MgTextBox textBox = (MgTextBox) control;
			// If a text box is in password mode (composing), the TextBoxStyle path below is used
			// instead of disabling suggestions. Otherwise only "N" changes anything,
			// case-insensitively, and a null text fails here.
			if (!textBox.composing) {
				if (value.equalsIgnoreCase("N"))
					GuiUtils.applyPasswordInput(textBox);
				return;
			}
		}
		// Reached for a TextBoxStyle model, or for an MgTextBox whose composing flag is set; the
		// model's focus-border flag becomes true exactly when the text is "N" in any case.
		if (control instanceof TextBoxStyle)
			((TextBoxStyle) control).setHasFocusBorder(value.equalsIgnoreCase("N"));
	}

	private void setKeyboard(Command cmd)
	{
		Object control = ControlRegistry.getInstance().getAt(cmd.target, cmd.viewId);

		String value = cmd.text;

		if (control instanceof MgTextBox)
		{
			MgTextBox text = (MgTextBox) control;

			GuiUtils.setKeyboardType(text, value);
			// If the control is in password input restore it.
			if (text.composing) ViewUtils.setPasswordMode(text, true);
		}
		else if(control instanceof TextBoxStyle){
			// Models keep the keyboard name through setText2; setTranslator overwrites it later
			// only while it is empty or "default".
			TextBoxStyle editControl = (TextBoxStyle)control;
			editControl.setText2(value);
		}
	}

	private void setOrientation(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// The target is widened to its form when it has one; only a top-level (not embedded) form
		// changes orientation, and a text that fails to parse is printed and ignored.
		View form = ViewUtils.asForm(target);
		if (form != null)
			target = form;
		if (target instanceof MyForm && !((MyForm) target).isEmbedded()) {
			try {
				ScreenOrientation orientation = ScreenOrientation.parse(command.text);
				ViewUtils.setScreenOrientation((MyForm) target, orientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setPlacement(Command source)
	{
		final Object target = ControlRegistry.getInstance().getAt(source.target, source.viewId);
		// Unlike setBounds, no -999999 checks are made: all four values become the Placement,
		// stored on the view's ViewTag for a View, so such a view must carry a ViewTag.
		Bounds bounds = new Bounds(source.left, source.top, source.width, source.height);
		if (target instanceof View)
			((ViewTag)((View)target).getTag()).placement = new Placement(bounds);
		else if (target instanceof GuiControl)
			((GuiControl)target).placement = new Placement(bounds);
	}

	private void SetReturnKey(Command cmd)
	{
		Object control = ControlRegistry.getInstance().getAt(cmd.target, cmd.viewId);
		String imeAction = cmd.text;

		// A "default" action, in any case, keeps the box's current action; a null text throws here
		// before the control is checked.
		if (imeAction.equalsIgnoreCase("default"))
			return;
		if (control instanceof MgTextBox)
		{
			MgTextBox textBox = (MgTextBox) control;
			// The box itself decides whether it accepts an IME action; if not, the command is
			// ignored.
			if (textBox.isImeActionAllowed())
				GuiUtils.setImeAction(textBox, imeAction);
		}
	}

	/**
	 * Unlike most table handlers this one has no null check, so the table must already be
	 * registered at index 0.
	 */
	private void setRowPlacement(Command command)
	{
		((TableControl) ControlRegistry.getInstance().getAt(command.target, 0)).rowPlacement = command.boolValue;
	}

	private void setTabLayerList(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only tab controls are expected to receive layer lists; the cast that follows relies on
		// it.
		CommonUtils.assertTrue(target instanceof MgTabControl);
		((MgTabControl) target).setLayerOrder(command.stringItems);
	}

	/**
	 * As with setRowPlacement, the table must already be registered at index 0.
	 */
	private void setTableOrgRowHeight(Command command)
	{
		((TableControl) ControlRegistry.getInstance().getAt(command.target, 0)).orgRowHeight = command.intValue;
	}

	private void setTagDataLinkVisited(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);

		// Link labels and their models take the visited flag; any other target trips the
		// assertion.
		if (target instanceof MgLinkLabel)
			ViewUtils.setLinkVisited((MgLinkLabel) target, command.boolValue);
		else if (target instanceof LinkLabelStyle)
			((LinkLabelStyle)target).setVisited(command.boolValue);
		else{
			CommonUtils.assertTrue(false);
		}
	}

	private void setText(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Forms are resolved first so that form text reaches the form view.
		View asForm = ViewUtils.asForm(target);
		if (asForm != null)
			target = asForm;

		// A GuiControl model gets the second string as its name and the first as its text; an
		// MgTextBox gets the second string as its pure value. Every View, text boxes included,
		// then also gets the display text, and a failure there is printed and ignored.
		if (target instanceof GuiControl) {
			GuiControl control = ((GuiControl) target);
			control.setName(command.value);
			control.setText(command.text);
		} else if (target instanceof MgTextBox) {
			((MgTextBox) target).setPureValue(command.value);
		}

		if (target instanceof View)
			try
			{
				ViewUtils.setControlText((View) target, command.text);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	private void setControlBackgroundColor(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Title bar colors belong to the hosting window, so the form's context must be an
		// EmptyWindow.
		if (target instanceof MyForm)
			((EmptyWindow) ((MyForm) target).getContext()).setBackgroundColor(command.color);
	}

	private void setControlForegroundColor(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof MyForm)
			((EmptyWindow) ((MyForm) target).getContext()).setTitleColor(command.color);
	}

	private void setUseEditDialog(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Any non-zero intValue enables the edit dialog, or the model's painting; zero disables
		// it.
		if (target instanceof MgTextBox)
			((MgTextBox) target).setEditDialogEnabled(command.intValue != 0);

		else if (target instanceof TextBoxStyle)
			((TextBoxStyle) target).setPaintEnabled(command.intValue != 0);
	}

	private void setUsePicker(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only a zero turns the date/time picker off; any other value leaves the box as it is.
		if (command.intValue == 0 && target instanceof MgTextBox)
			((MgTextBox) target).setUseDateTimePicker(false);
	}

	private void setSwipeRefresh(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only the value 1 acts, enabling the table's swipe refresh layout; other values change
		// nothing.
		if (command.intValue == 1 && target instanceof TableControl)
			((TableControl) target).getSwipeRefreshLayout().setMagicEnabled(true);
	}

	/* *
	 * Set the VisitedColor for the control
	 */
	private void setVisitedColor(Command command)
	{
		// Mirrors setHoveringColor, but link labels get the alternate colors and LinkLabelStyle
		// models the Y setters and Y offset.
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		int linkColorInt = ViewUtils.toArgb(command.color, false);
		int hoveringColorInt = ViewUtils.toArgb(command.secondColor, true);

		if (target instanceof MgLinkLabel)
			ViewUtils.setAlternateLinkColors((MgLinkLabel) target, Integer.valueOf(linkColorInt), Integer.valueOf(hoveringColorInt));
		else if (target instanceof LinkLabelStyle) {
			LinkLabelStyle linkControl = (LinkLabelStyle)target;
			linkControl.setStartY(Integer.valueOf(linkColorInt));
			linkControl.setEndY(Integer.valueOf(hoveringColorInt));
			linkControl.setYOffset(command.intValue);
		}
		else{
			CommonUtils.assertTrue(false);
		}
	}

	/**
	 * The target is the PeriodicTask itself, not a registry key, so no lookup is made.
	 */
	private void startTimer(Command command) {
		((PeriodicTask) command.target).start();
	}

	private void stopTimer(Command command) {
		((PeriodicTask) command.target).stop();
	}

	private void startSwipeRefresh(Command message) {
		// The cursor lock is set even when no table is registered; finishViewRefresh is the
		// handler that clears it.
		CoreApplication.getInstance().getFilter().setCursorLocked(true);
		TableControl tableControl = (TableControl) ControlRegistry.getInstance().getAt(message.target, 0);
		if (tableControl != null)
			tableControl.getSwipeRefreshLayout().setRefreshing(true);
	}

	private void finishViewRefresh(Command message)
	{
		CoreApplication.getInstance().getFilter().setCursorLocked(false);
		TableControl tableControl = (TableControl) ControlRegistry.getInstance().getAt(message.target, 0);
		if (tableControl != null)
			tableControl.getSwipeRefreshLayout().setRefreshing(false);
	}

	/**
	 * Setting rows count on the adapter
	 * @param message
	 */
	private void insertRows(Command message)
	{
		// intValue and count are the two Integers given to the two-object enqueue for INSERT_ROWS
		// and are passed to checkRange in that order.
		TableControl table = ((TableControl) ControlRegistry.getInstance().getAt(
			message.target, 0));
		CommonUtils.assertTrue(table != null);
		if (table != null)
			ViewUtils.getTableManager(table).checkRange(message.intValue, message.count);
	}

	// performs the long click of a control on behalf of an internal command
	private void processPressEvent(Command command)
	{
		// A model is replaced by its bound view; the result must be both Activatable and a View,
		// and it is activated before the long click is performed.
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof GuiControl)
			target = ((GuiControl) target).getBoundView();
		((Activatable) target).setActive(true);
		((View) target).performLongClick();
	}

	private void removeRows(Command message)
	{
		// Same lookup as insertRows; the two REMOVE_ROWS Integers go to checkState.
		TableControl table = ((TableControl) ControlRegistry.getInstance().getAt(
			message.target, 0));
		CommonUtils.assertTrue(table != null);
		if (table != null)
			ViewUtils.getTableManager(table).checkState(message.intValue, message.count);
	}

	public void setMinHeight(Command message)
	{
		// The height stored by enqueueWithStyle goes to setMinSize with isMin true and isWidth
		// false; the view is looked up without a view index.
		setMinSize((View) ControlRegistry.getInstance().get(message.target), message.height, true, false);
	}

	public void setMinWidth(Command message)
	{
		// The width stored by enqueueWithStyle goes to setMinSize with isMin true and isWidth
		// true.
		setMinSize((View) ControlRegistry.getInstance().get(message.target), message.width, true, true);
	}

	public void setMultiline(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Models take the boolean directly; Views get it through ViewUtils.setSingleLineMode.
		if (target instanceof GuiControl)
			((GuiControl) target).setMultiline(command.boolValue);
		else if (target instanceof View)
			ViewUtils.setSingleLineMode((View) target, command.boolValue);
	}

	public void setMultilineAllowCr(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// MgTextBox is tested before GuiControl, so a text box goes through ViewUtils rather than
		// a model setter.
		if (target instanceof MgTextBox)
			ViewUtils.setMultilineAllowCr((MgTextBox) target, command.boolValue);
		else if (target instanceof GuiControl)
			((GuiControl) target).setMultilineAllowCr(command.boolValue);
	}

	public void setColumnOrgWidth(Command command)
	{
		((TableColumnHeader) ControlRegistry.getInstance().get(command.target)).setOrgWidth(command.intValue);
	}

	public void setParkedCollapsedImageIdx (Command command)
	{
		CallbackHub.logFine("setParkedCollapsedImageIdx - Not Implemented Yet");
	}

	public void setParkedExpandedImageIdx (Command command)
	{
		CallbackHub.logFine("setParkedExpandedImageIdx - Not Implemented Yet");
	}

	public void setPasswordEdit(Command command) {
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		if (target instanceof MgTextBox) {
			MgTextBox textBox = (MgTextBox) target;
			// The flag is kept in composing before it is applied, because setKeyboard and
			// setKeyboardAllowSuggestions read composing to decide on password input later.
			textBox.composing = command.boolValue;
			ViewUtils.setPasswordMode(textBox, textBox.composing);
		}
		else if (target instanceof TextBoxStyle)
			((TextBoxStyle) target).setHasFocusBorder(command.boolValue);
	}

	public void setColumnPlacement(Command command)
	{
		((TableColumnHeader) ControlRegistry.getInstance().get(command.target)).setColumnPlacement(command.boolValue);
	}

	public void setReadOnly(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);

		// Models take the flag directly; text boxes through ViewUtils.setReadOnly; other targets
		// ignore it.
		if (target instanceof GuiControl) {
			((GuiControl) target).setReadOnly(command.boolValue);
		}
		else if (target instanceof MgTextBox)
			ViewUtils.setReadOnly((MgTextBox) target, command.boolValue /*readOnly*/);
	}

	public void setResizable(Command command) {
		Object target = ControlRegistry.getInstance().getAt(command.target, 0);

		// Only tables react, by letting their manager allow or forbid resizing.
		if (target instanceof TableControl) {
			ViewUtils.getTableManager((TableControl) target).setResizable(command.boolValue);
		}
	}

	public void setRowHeight(Command command)
	{
		// No null check: the table must be registered at index 0, and intValue becomes the
		// manager's row height.
		ViewUtils.getTableManager((TableControl) ControlRegistry.getInstance().getAt(command.target, 0)).setRowHeight(command.intValue);
	}

	public void setRowHighlightBgcolor(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		if (target instanceof TableControl)
			ViewUtils.getTableManager((TableControl) target).setHighlightColor(message.color);
	}

	public void setRowHighlightFgcolor(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		// The foreground color reaches the table through its manager's listener, converted to ARGB
		// first.
		if (target instanceof TableControl)
			ViewUtils.getTableManager((TableControl) target).listener.setTextColor(ViewUtils.toArgb(message.color, false));
	}

	public void setRowHighlightingStyle (Command command)
	{
		TableControl table = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		CommonUtils.assertTrue(table != null);
		// intValue is converted with HighlightMode.fromValue before reaching the manager.
		if (table != null)
			ViewUtils.getTableManager(table).setHighlightMode(HighlightMode.fromValue(command.intValue));
	}

	public void setSelection(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);

		// The text holds the selection as numbers and only the first parsed number is used. For a
		// combo box a subclass may take over through isHandledBy, which by default returns false.
		if (target instanceof MgComboBox)
		{
			MgComboBox combo = (MgComboBox)target;
			if (!isHandledBy(message, combo))
				ViewUtils.selectComboItem(combo, CommonUtils.stringToIntArray(message.text)[0]);
		}
		else if (target instanceof MgTabControl)
		{
			GuiUtils.selectTab(CommonUtils.stringToIntArray(message.text)[0], (MgTabControl) target);
		}
		else if (target instanceof ComboBoxBorderDecorator) {
			int selectedIndex = CommonUtils.stringToIntArray(message.text)[0];
			((ComboBoxBorderDecorator)target).setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Applies the Alignment of the control
	 */
	public void setAlignment(Command message)
	{
		CallbackHub.logFine("setAlignment - Not Implemented Yet");
	}

	public void setSortableColumn(Command command)
	{
		((TableColumnHeader) ControlRegistry.getInstance().get(command.target)).sortable = command.boolValue;
	}

	public void setAlternatingColor(Command message) {
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		if (target instanceof TableControl) {
			ViewUtils.getTableManager((TableControl) target).setTextColor(message.color);
		}
	}

	public void setColumnStartPos(Command command)
	{
		((TableColumnHeader) ControlRegistry.getInstance().get(command.target)).setStartRow(command.intValue);
	}

	/**
	 * Set the BottomPositionInterval property
	 *
	 * @param command
	 */
	public void setBottomPositionInterval(Command command)
	{
		// After the manager's display mode changes, the bounds kept on the table's ViewTag, if
		// any, are applied again so the table is laid out under the new mode.
		TableControl table = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		ViewUtils.getTableManager(table).setDisplayMode(RowDisplayMode.fromValue(command.intValue));
		ViewTag tag = (ViewTag) table.getTag();
		if (tag.getBounds() != null)
			ViewUtils.setBounds(table, tag.getBounds(), true);
	}

	public void setBullet(Command message)
	{
		CallbackHub.logFine("setBullet - Not Implemented Yet");
	}

	public void setStyle3d(Command message) {
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		// The dim mode is applied first when a target exists.
		if (target != null)
			ViewUtils.applyDimMode(target, message.intValue);

		// The command doubles as a border command: boolValue is overwritten with false for
		// CTRL_DIM_NO_BORDER and true for any other value, and BORDER_VISIBLE is applied even when
		// no target was found.
		if (ControlDimension.fromValue(message.intValue) == ControlDimension.CTRL_DIM_NO_BORDER) {
			message.boolValue = false;
			applyStyleProperty(message, StyleProperty.BORDER_VISIBLE);
		}
		else {
			message.boolValue = true;
			applyStyleProperty(message, StyleProperty.BORDER_VISIBLE);
		}
	}

	/* *
	 * Set the CheckBox Checked value
	 */
	public void setCheckBoxChecked(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		// intValue holds a CheckState2 value, reduced by ViewUtils.isCheckedState to checked or
		// not.
		final boolean isChecked = ViewUtils.isCheckedState(CheckState2.fromValue(message.intValue));
		View clickView;
		if (target instanceof View)
			clickView = (View) target;
		else if (target instanceof GuiControl) {
			// A GuiControl target is taken to be a ButtonControl; its model is updated first, then
			// its bound view if it has one.
			ButtonControl control = (ButtonControl) target;
			control.setChecked(isChecked);
			clickView = control.getBoundView();
		}
		else
			clickView = null;

		if (clickView != null)
		{
			// The view to update, whether the target itself or the bound view, is expected to be a
			// CompoundButton.
			CommonUtils.assertTrue(clickView instanceof CompoundButton);
			ViewUtils.setCheckedWithoutListener((CompoundButton) clickView, isChecked);
		}
	}

	public void setChecked(Command message)
	{
		// The first item registered for the target, with -1 as the view index, is used; only a
		// radio panel reacts, selecting the segment at intValue.
		Object item = ControlRegistry.getInstance().getItems(message.target, -1).get(0);
		if (item instanceof MgRadioPanel)
			ViewUtils.setSelectedSegment((MgRadioPanel) item, message.intValue);
	}

	public void setTabSizeMode(Command message)
	{
		CallbackHub.logFine("setTabSizeMode - Not supported in the CF");
	}

	/**
	 * this is the text limit for edit control
	 */
	public void setTextSizeLimit(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);

		if (target instanceof MgTextBox)
		{
			int textLimit = message.intValue;
			// setFilters replaces all existing input filters with a single length filter of
			// intValue characters.
			InputFilter[] filterArray = { new InputFilter.LengthFilter(textLimit) };
			MgTextBox textBox = (MgTextBox) target;
			textBox.setFilters(filterArray);
			boolean isPassword = ControlHelper.isPassword(ControlHelper.getControl(textBox));

			if (!isPassword)
				GuiUtils.applyPasswordInput(textBox);
		}
	}

	public void setCollapsedImageIdx (Command message)
	{
		CallbackHub.logFine("setCollapsedImageIdx - Not Implemented Yet");
	}

	/**
	 * Set ColorBy for the table
	 *
	 * @param command
	 */
	public void setColorBy(Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);

		// intValue is handed to the table manager's setLayoutType; any other target trips the
		// assertion.
		if (target instanceof TableControl)
			ViewUtils.getTableManager((TableControl) target).setLayoutType(command.intValue);
		else
			CommonUtils.assertTrue(false);
	}

	/**
	 * Set the TitleHeight property
	 *
	 * @param command
	 */
	public void setTitleHeight(Command command)
	{
		// No null check: the table must be registered at index 0, and intValue becomes the
		// manager's header offset.
		ViewUtils.getTableManager((TableControl) ControlRegistry.getInstance().getAt(command.target, 0)).setHeaderOffset(command.intValue);
	}

	public void setEnable(Command message)
	{
		// Every object registered for the target and viewId, not only the first, is enabled or
		// disabled; a null list is skipped.
		ArrayList<Object> listOfTargets = ControlRegistry.getInstance().getItems(message.target, message.viewId);
		if (listOfTargets != null) {
			for (int i = 0; i < listOfTargets.size(); i++) {
				Object entry = listOfTargets.get(i);
				if (entry instanceof View)
					ViewUtils.setControlEnabled((View) entry, message.boolValue);
				else if (entry instanceof GuiControl)
					((GuiControl) entry).setEnabled(message.boolValue);
			}
		}
	}

	public void unindent (Command message)
	{
		CallbackHub.logFine("setUnindent - Not Implemented Yet");
	}

	public void setUrl(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// A missing or non-browser target, or a null or empty url, changes nothing.
		if (target != null && target instanceof MgWebBrowser && !TextUtils.isNullOrEmpty(command.text)) {
			StringBuilder builder = new StringBuilder();
			// a relative url is resolved against the server
			if (command.text.startsWith("/"))
				builder.append(ClientManager.getInstance().getProtocol() + "://" + ClientManager.getInstance().getServerHost());
			builder.append(command.text);
			try {
				MgWebBrowser browser = (MgWebBrowser) target;
				// The url is always stored on the browser but loaded right away only if the
				// browser has already loaded one; failures are printed.
				browser.setCurrentUrl(builder.toString());
				if (browser.isUrlLoaded())
					browser.loadUrl(browser.getCurrentUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setExpandedImageIdx (Command message)
	{
		CallbackHub.logFine("setExpandedImageIdx - Not Implemented Yet");
	}

	public void setVerticalAlignment(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		// intValue is converted once and resolved into a ContentAlignment separately for each kind
		// of control it applies to.
		VerticalAlignment verticalAlignment = VerticalAlignment.fromValue(message.intValue);
		if (target instanceof MgLinkLabel || target instanceof MgButton || target instanceof MgLabel || target instanceof MgCheckBox
				|| target instanceof SwitchControl || target instanceof GuiControl || target instanceof MgTwoStateButton) {
			ContentAlignment contentAlignment = ViewUtils.resolveAlignment(target, verticalAlignment);
			ViewUtils.applyAlignment(target, contentAlignment);
			if (target instanceof MgCheckBox || target instanceof SwitchControl || target instanceof MgTwoStateButton) {
				// The value is an Android Gravity: the low 3 bits hold the horizontal part and
				// 0x70 the vertical part. Example: LEFT with CENTER_VERTICAL is 3 and 16 and keeps
				// single-line text, while TOP with LEFT gives a vertical part of 48 and turns
				// single-line off.
				int gravity = contentAlignment.getValue();
				// allow wrapping unless the text is left aligned and vertically centered
				if ((gravity & 7) != 3 || (gravity & 0x70) != 16)
					((CompoundButton) target).setSingleLine(false);
			}
		}
		// Text boxes only take the resolved gravity.
		if (target instanceof MgTextBox) {
			ContentAlignment contentAlignment = ViewUtils.resolveAlignment(target, verticalAlignment);
			((MgTextBox) target).setGravity(contentAlignment.getValue());
		}
		// Labels also keep the alignment under the R.id.ContentAlignment tag key, so it can be
		// read back from the view.
		if (target instanceof MgLabel) {
			ContentAlignment contentAlignment = ViewUtils.resolveAlignment(target, verticalAlignment);
			TextView label = (MgLabel) target;
			label.setGravity(contentAlignment.getValue());
			label.setTag(R.id.ContentAlignment, contentAlignment);
		}
		// Radio panels store only the vertical content alignment.
		if (target instanceof MgRadioPanel) {
			ContentAlignment contentAlignment = ViewUtils.resolveAlignment(target, verticalAlignment);
			((MgRadioPanel) target).setVerticalContentAlignment(contentAlignment);
		}
	}

	public void setFocus(Command message)
	{
		// In the case of a Table - the control of the current row is focused
		int viewId = message.viewId;
		// A negative viewId falls back to row 0, so table controls without a row still resolve.
		int rowViewId = viewId < 0 ? 0 : viewId;

		final Object target = ControlRegistry.getInstance().getAt(message.target, rowViewId);
		TableManager tablePresenter = null;
		GuiControl mgControl = null;
		View control;
		View parent;

		// A plain View is focused directly; its form is found by walking up, and the form's group
		// is prepared unless hasFormTarget is true.
		if (target instanceof View)
		{
			control = (View) target;
			parent = ViewUtils.findForm(control);
			if (!hasFormTarget(message))
				ControlWrapper.prepareGroup((ViewGroup) parent);
			tablePresenter = null;
		} else if (target instanceof GuiControl)
		{
			// For a model, isSelectable gives the region that owns its view, and that region's
			// form is prepared unless the model is owned by the current one.
			mgControl = (GuiControl) target;
			ControlWrapper region = mgControl.isSelectable();

			parent = ViewUtils.findForm(region.view);
			if (!mgControl.isOwnedByCurrent())
				ControlWrapper.prepareGroup((ViewGroup) parent);

			if (region instanceof TableManager)
				tablePresenter = (TableManager) region;

			// A control inside a table needs a view bound to it first, from the table manager or
			// from the region's view holder; other controls use their bound view, with their
			// layout applied.
			if (mgControl.isInTable())
			{
				if (tablePresenter != null)
					control = tablePresenter.bindView(mgControl);
				else
					control = ((ControlViewHolder) region).createView(mgControl);
			} else
			{
				control = mgControl.getBoundView();
				if (control != null)
					mgControl.applyLayout(control, true, true);
			}

			// When focus moves within a table from one text model to another, the new text box
			// inherits the next-pressed state of the table's currently focused text box.
			if (mgControl instanceof TextBoxStyle && !mgControl.isOwnedByCurrent() && tablePresenter != null
				&& tablePresenter.getFocusedControl() != null && tablePresenter.getFocusedControl() instanceof TextBoxStyle) {
				MgTextBox realTextBoxFrom = (MgTextBox) ((TextBoxStyle) tablePresenter.getFocusedControl()).getBoundView();
				if (realTextBoxFrom != null && control != null)
					((MgTextBox) control).setNextPressed(realTextBoxFrom.getNextPressed());
			}
		}
		else
		{
			control = null;
			parent = null;
			tablePresenter = null;
			return;
		}

		boolean isTextBox = control instanceof MgTextBox;
		// When focus moves between two real text boxes, the old box's next-pressed flag moves to
		// the new box and is cleared on the old one.
		if (isTextBox && !(target instanceof TextBoxStyle) && GuiUtils.getFocusedControl() != null
			&& GuiUtils.getFocusedControl() instanceof MgTextBox) {
			((MgTextBox) control).setNextPressed(((MgTextBox) GuiUtils.getFocusedControl()).getNextPressed());
			((MgTextBox) GuiUtils.getFocusedControl()).setNextPressed(false);
		}

		// focusAllowed is true only when the view differs from the one the form last recorded, so
		// refocusing the same text box leaves it false.
		boolean isNewView = ((ViewTag) parent.getTag()).getView() != control;
		if (isTextBox)
			((MgTextBox) control).focusAllowed = isNewView;
		//store last view that gets focus
		((ViewTag) parent.getTag()).setView(control);

		// A model with no view yet only records itself as last focused, and focus is not
		// requested.
		if (control == null)
		{
			((ViewTag) parent.getTag()).setLastFocused(new ControlRef(mgControl.isFrameForm(), mgControl.getCtrlType()));
			return;
		}

		Context ctx;
		if (isTextBox)
			ctx = ((MgTextBox) control).getContextCompat();
		else
			ctx = control.getContext();

		CommonUtils.assertTrue(control != null);

		// The control that was focused before is refreshed through its model before lastFocused is
		// replaced with the new control.
		refreshTagState(parent);

		((ViewTag) parent.getTag()).setLastFocused(ControlRegistry.getInstance().getControlFor((Object) control));

		// Pending table changes are flushed before focus is requested.
		if (tablePresenter != null)
			tablePresenter.flushPending(false);
		ViewUtils.requestFocusOn(control);

		if (ctx instanceof EmptyWindow)
			((EmptyWindow) ctx).reserved = true; //prevent unwanted focus lose
	}

	public void setVerticalPlacement(Command message)
	{
		CallbackHub.logFine("setVerticalPlacement - Not Implemented Yet");
	}

	public void setVisible(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		Object source = message.target;
		FormControl formControl;
		if (source instanceof FormControl)
			formControl = (FormControl) source;
		else
			formControl = null;
		// A FormControl placed in a group with a parent control invalidates the whole root form's
		// layout before its visibility changes.
		if (formControl != null && formControl.isPlacedInGroup() && formControl.getParentControl(false) != null)
			ViewUtils.invalidateLayout((View) ControlRegistry.getInstance().get(formControl.getForm().getRootForm()));
		if (target instanceof GuiControl)
			((GuiControl) target).setVisible(message.boolValue);
		else if (target instanceof View)
			ViewUtils.setVisible((View) target, message.boolValue);
	}

	public void setHorizontalAlignment(Command message)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		if (target != null) {
			HorizontalAlignment horizontalAlignment;
			// An unknown value falls back to LEFT. Example: an intValue for which fromValue
			// returns null aligns as LEFT instead of failing.
			if (HorizontalAlignment.fromValue(message.intValue) == null)
				horizontalAlignment = HorizontalAlignment.LEFT;
			else
				horizontalAlignment = HorizontalAlignment.fromValue(message.intValue);

			if (target instanceof MgLinkLabel || target instanceof MgLabel || target instanceof MgButton ||
				target instanceof GuiControl || target instanceof MgTextBox) {
				ViewUtils.applyAlignment(target, ViewUtils.resolveAlignment(target, horizontalAlignment));
			}
			if (target instanceof MgCheckBox || target instanceof SwitchControl || target instanceof MgTwoStateButton) {
				ViewUtils.applyAlignment(target, ViewUtils.resolveAlignment(target, horizontalAlignment));
			}
			// Radio panels store only the horizontal content alignment.
			if (target instanceof MgRadioPanel) {
				ContentAlignment convertedContentAlignment = ViewUtils.resolveAlignment(target, horizontalAlignment);
				((MgRadioPanel) target).setHorizontalContentAlignment(convertedContentAlignment);
			}
		}
	}

	public void setHorizontalPlacement(Command command) {
		CallbackHub.logFine("setHorizontalPlacement - Not Implemented Yet");
	}

	public void setLineDivider (Command command)
	{
		((TableControl)(ControlRegistry.getInstance().getAt(command.target, 0))).setShowLineDividers(command.boolValue);
	}

	public void setImageData(Command command)
	{
		// The raw bytes are decoded to a drawable and applied as a single image, not as an image
		// list.
		BitmapDrawable drawable = GuiUtils.decodeBitmapDrawable(command.imageData);
		applyImage(command, false, drawable);
	}

	public void showTmpEditor (Command command)
	{
		CallbackHub.logFine("showTmpEditor - Not Implemented Yet");
	}

	public void setImageList(Command message)
	{
		Object control = ControlRegistry.getInstance().getAt(message.target, message.viewId);

		// Button-like controls take styleIndex through applyAlpha, and tab controls get their
		// gravity from the image's proportions, before the image itself is applied as an image
		// list.
		if (control instanceof MgButton || control instanceof ButtonControl || control instanceof MgTwoStateButton
				|| control instanceof MgRadioPanel) {
			applyAlpha(control, message.styleIndex);
		}
		else if (control instanceof MgTabControl) {
			applyTabTextSize(control, message.fileName);
		}
		applyImage(message, true);
	}

	public void triggerPlacementLayout(Command command) {
		final Object target2 = ControlRegistry.getInstance().getAt(command.target, command.viewId);

		// Only subforms rebuild their placement; other targets ignore the command.
		if (target2 instanceof Subform)
			((Subform) target2).refreshPlacement();
	}

	public void setImageListIndexes(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// Only tab controls take image list indexes.
		if (target instanceof MgTabControl)
			((MgTabControl) target).setImageListIndexes(command.indexes);
	}

	/**
	 * Undoes the creation of a table row.
	 *
	 * @param command
	 */
	public void undoCreateTableRow(Command command) {
		TableControl table = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		// intValue is handed to the table manager's clearRow.
		if (table != null)
			ViewUtils.getTableManager(table).clearRow(command.intValue);
	}

	public void setTranslator (Command command)
	{
		final Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		final int keyboardType = command.intValue;

		// A null target means the client has no view for this control, so the command is dropped.
		if (target == null)
			return; // There is no control for such target in the client side.

		String keyboardString;
		// Keyboard types 8, 9 and 15 select "ime_force_off"; every other type selects "default".
		if (keyboardType != 8 && keyboardType != 9 && keyboardType != 15)
			keyboardString = "default";
		else
			keyboardString = "ime_force_off";

		if (target instanceof MgTextBox) {
			MgTextBox textBox = (MgTextBox) target;
			// A keyboard type already set explicitly on the box is never overridden.
			if (!textBox.getIsKeyboardTypeSet()) GuiUtils.setKeyboardType(textBox, keyboardString);
		}
		else if (target instanceof TextBoxStyle) {
			TextBoxStyle editView = (TextBoxStyle)target;
			// A model's keyboard name is replaced only while it is empty or "default" in any case,
			// so an explicit setKeyboard value survives.
			if (editView.getText().equalsIgnoreCase("") || editView.getText().equalsIgnoreCase("default"))
				editView.setText2(keyboardString);
		}
	}

	public void indent (Command message)
	{
		CallbackHub.logFine("setIndent - Not Implemented Yet");
	}

	public void updateTmpEditorIndex(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		// Saves the table's focused value through its manager; viewId is not used.
		if (target != null)
			ViewUtils.getTableManager(target).saveFocusedValue();
	}

	/**
	 * Method to set the items list for the control
	 *
	 * @param message
	 */
	public void setItemsList(Command message) {
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		String[] data = message.stringItems;
		// A null item array changes nothing.
		if (data != null) {
			if (target instanceof MgRadioPanel)
			{
				// For radio panels, property 303 absent and property 676 present mark the panel as
				// image buttons without text before the items are set.
				if ((((ControlBase)(message.target)).getProp(303) == null) &&
						(((ControlBase)(message.target)).getProp(676) != null))
					((MgRadioPanel) target).setIsImageButtonWithoutText(true);
				ViewUtils.setItemsFor((View) target, message.stringItems);
			}
			else if (target instanceof ComboBoxBorderDecorator) {
				((ComboBoxBorderDecorator)target).setItems(data);
			}
			else {
				// Combo decorators take the items directly; any other target must be a View.
				ViewUtils.setItemsFor((View) target, data);
			}
		}
	}

	public void validateTableRow(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		CommonUtils.assertTrue(target != null);
		// intValue is handed to the table manager's setRowVisible.
		if (target != null)
			ViewUtils.getTableManager(target).setRowVisible(command.intValue);
	}

	public void setLineWidth (Command message)
	{
		((LineStyle) ControlRegistry.getInstance().getAt(message.target, message.viewId)).getModel().setLineWidth(message.intValue);
	}

	public void disposeObject(Command command)
	{
		boolean isView = ControlRegistry.getInstance().get(command.target) instanceof View;
	}

	public void EditDialogOpen(Command command)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		MgTextBox textBox;
		// TextBoxStyle models are unwrapped to their bound view, and any other target is cast to
		// MgTextBox; the input helper, obtained for the original target, is shown for the
		// control's data type.
		if (target instanceof TextBoxStyle)
			textBox = (MgTextBox) ((TextBoxStyle) target).getBoundView();
		else
			textBox = (MgTextBox) target;
		// A non-TextBoxStyle target is assumed to be an MgTextBox.
		textBox.getInputHelper(target).show(ControlHelper.getControl(textBox).getDataType());
	}

	public void invalidateTable(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		CommonUtils.assertTrue(target != null);
		// Asks the table manager to invalidate its loaded rows.
		if (target != null)
			ViewUtils.getTableManager(target).invalidateLoadedRows();
	}

	public boolean isCommandBlocked(Command message)
	{
		// Only one object is checked: the source when it is non-null, otherwise the target, and a
		// command with neither is never blocked.
		if (message.source != null)
			return isObjectBlocked(message.source);
		if (message.target != null)
			return isObjectBlocked(message.target);
		return false;
	}

	public void linesAtRoot (Command message)
	{
		CallbackHub.logFine("linesAtRoot - Not Implemented Yet");
	}

	public void openForm(Command message)
	{
		// Both the target form and its window must exist, since neither is null-checked.
		CallbackHub.logWarning("Opening form :" + message.text);
		MyForm form = (MyForm) ControlRegistry.getInstance().get(message.target);
		EmptyWindow window = (EmptyWindow) form.getContext();
		// g_openForms counts forms shown; closeForm does not lower it.
		CoreApplication.getInstance().g_openForms++;
		// count carries the form number, set by the enqueue overload that takes a boolean, a text
		// and an int.
		window.setFormNumber(message.count);
		window.showForm();
		CallbackHub.logWarning("Form " + message.text + " opened");
		// A close requested while the form was not yet shown is carried out here, right after the
		// form is shown.
		if (form.closeRequested)
			((EmptyWindow) form.getContext()).finish();
	}

	public void orderMgSplitterContainerChildren(Command command) {
		CallbackHub.logFine("orderMgSplitterContainerChildren - Not Implemented Yet");
	}

	public void refreshTable(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		CommonUtils.assertTrue(target != null);
		// boolValue is passed to the table manager's flushPending.
		if (target != null)
			ViewUtils.getTableManager(target).flushPending(command.boolValue);
	}

	public void removeSubformControls(Command cmd)
	{
		Object target2 = ControlRegistry.getInstance().get(cmd.target);

		if (target2 instanceof Subform)
		{
			RelativeLayout subformView = (Subform) target2;

			// the first child is kept
			for (int i = subformView.getChildCount() - 1; i > 0 ; --i)
			{
				// Children are visited from the last one down to index 1, so a removal never
				// shifts an index still to be visited, and child 0 stays.
				View child = subformView.getChildAt(i);

				// DISPOSED is dispatched while the child is still attached to the subform.
				EventHandler.dispatchEvent(EventHandler.EventType.DISPOSED, child, null);
				subformView.removeView(child);
			}
			// The view info is reset and a new ControlViewHolder is made for the subform, and
			// layout is re-enabled on its ViewTag, so it can be filled again.
			ViewUtils.getViewInfo(subformView).reset();
			new ControlViewHolder(subformView);
			((ViewTag)subformView.getTag()).setSkipLayout(false);
		}
	}

	public void init() {
		// Must run before any enqueue; calling it again replaces the queue and drops any pending
		// commands.
		commandQueue = new SyncQueue<Command>();
	}

	public void refreshMenuActions(Command command) {
		// The command's source must be ControlData; it is passed with the listener to
		// CallbackHub.notifyGuiBind.
		CallbackHub.notifyGuiBind(command.listener, (ControlData) command.source);
	}

	public void setAllowDrag (Command command)
	{
		CallbackHub.logInfo("setAllowDrag - Not Implemented Yet");
	}

	public void setAllowDrop (Command command)
	{
		CallbackHub.logInfo("setAllowDrop - Not Implemented Yet");
	}

	public void setDataForDrag(Command command)
	{
		CallbackHub.logInfo("setDataForDrag - Not Implemented Yet");
	}

	/**
	 * Set the selection for the table
	 *
	 * @param command
	 */
	public void setSelectionIndex(Command command)
	{
		// The table at index 0 keeps the selected index as the value of its control tag.
		View target = (View) ControlRegistry.getInstance().getAt(command.target, 0);
		if (target != null)
			ViewUtils.getTableControlTag(target).setValue(command.intValue);
	}

	/**
	 * Set the flag that signals whether the table includes the first row
	 *
	 * @param command
	 */
	public void setTableIncludesFirst(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		if (target != null) {
			TableManager manager = ViewUtils.getTableManager(target);
			// Only a SwipeTableManager supports this flag; the cast that follows relies on it.
			CommonUtils.assertTrue(manager instanceof SwipeTableManager);
			((SwipeTableManager) manager).setForceFirst(command.boolValue);
		}
	}

	/**
	 * Set the flag that signals whether the table includes the last row
	 *
	 * @param command
	 */
	public void setTableIncludesLast(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		if (target != null) {
			TableManager manager = ViewUtils.getTableManager(target);
			// As in setTableIncludesFirst, the manager must be a SwipeTableManager.
			CommonUtils.assertTrue(manager instanceof SwipeTableManager);
			((SwipeTableManager) manager).setLoadingFlag(command.boolValue);
		}
	}

	/**
	 * Sets a row visibility from the outside.
	 *
	 * @param command
	 */
	public void setTableRowVisibility(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		// viewId is used here as the row index, not as a registry key.
		if (target != null)
			ViewUtils.getTableManager(target).setRowVisibility(command.viewId, command.boolValue);
	}

	/**
	 * Set the TopIndex of the row we want to show at the beginning of the table
	 *
	 * @param command
	 */
	public void setTableTopIndex(Command command)
	{
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		CommonUtils.assertTrue(target != null);
		// intValue is the row the manager is asked to scroll to.
		if (target != null)
			ViewUtils.getTableManager(target).requestScroll(command.intValue);
	}

	public void activateKeyboardLayout(Command command) {
		CallbackHub.logFine("activateKeyboardLayout - Not Implemented Yet");
	}

	public void allowUpdate(Command command) {
		CallbackHub.logFine("allowUpdate - Not Implemented Yet");
	}

	public void changeColumnSortMark(Command command)
	{
		((TableColumnHeader) ControlRegistry.getInstance().get(command.target)).setSortDirection(command.intValue);
	}

	/**
	 * Drop Down the combo box
	 *
	 * @param message
	 */
	public void DropDownCombo(Command message)
	{
		Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		//if combo was on the group or scrollView like radio control
		if (target instanceof ComboBoxBorderDecorator)
			target = ((ComboBoxBorderDecorator)target).getBoundView();

		// A combo wrapped in a decorator is unwrapped first; the click then opens the combo's
		// drop-down.
		if (target instanceof MgComboBox)
			((MgComboBox) target).performClick();
	}

	/**
	 * Creating or updating the placement layout
	 * @param command
	 */
	public void createPlacementLayout(Command command)
	{
		// This is the container a layout is being created for
		View parent = (View) ControlRegistry.getInstance().get(command.target);
		Rect layoutBounds = ViewUtils.getLayoutBounds(parent);
		// Left and top come from the parent's current layout when positive and otherwise from the
		// command; width and height always come from the command. Example: layout left 0 and
		// command left 12 give 12, while a layout top of 30 wins over any command top.
		Bounds bounds = new Bounds(layoutBounds.left > 0 ? layoutBounds.left : command.left,
				layoutBounds.top > 0 ? layoutBounds.top : command.top, command.width, command.height);
		((ViewTag) parent.getTag()).setTextStyle(new ControlLayout(parent, bounds.toRect(), command.boolValue));

		// Forms need nothing more. A dirty subform clears its flag and rebuilds its placement
		// once; each tab page gets its own layout over the same bounds, with false instead of
		// boolValue.
		if (!(parent instanceof MyForm)) {
			if (parent instanceof Subform) {
				Subform subform = (Subform) parent;
				if (subform.dirty) {
					subform.dirty = false;
					subform.refreshPlacement();
				}
			} else if (parent instanceof MgTabControl) {
				for (TabPage tabPage : ((MgTabControl) parent).getTabPages()) {
					RelativeLayout page = tabPage;
					((ViewTag) page.getTag()).setTextStyle(new ControlLayout(page, bounds.toRect(), false));
				}
			}
		}
	}

	public void createMenuItem(Command command) {
		ControlData owner = (ControlData) command.target;
		Object source = command.source;
		Object menuItem;
		// The item is found through the registry's getItem for the owner and rowSource, or from
		// the source reference itself; any other source trips the assertion and nothing is queued.
		if (source instanceof MenuItemRegistry) {
			CtrlDimension itemRef = ((MenuItemRegistry) source).getItem(owner, command.rowSource);
			CommonUtils.assertTrue(itemRef != null);
			menuItem = ControlRegistry.getInstance().get(itemRef);
		} else if (source instanceof ControlRef) {
			menuItem = ControlRegistry.getInstance().get(command.source);
		} else {
			CommonUtils.assertTrue(false);
			menuItem = null;
		}
		if (menuItem != null)
			queueMenuItem(command.menuOwner, menuItem, command.rowSource, true, command.viewId, owner);
	}

	/**
	 * Creates a table row.
	 *
	 * @param command
	 */
	public void createTableRow(Command command) {
		TableControl target = (TableControl) ControlRegistry.getInstance().getAt(command.target, 0);
		// intValue is handed to the table manager's loadRow.
		if (target != null)
			ViewUtils.getTableManager(target).loadRow(command.intValue);
	}

	public void picker(Command command) {
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		// TextBoxStyle models are unwrapped to their bound view; the picker is shown for the
		// control's data type.
		MgTextBox textBox = (MgTextBox) (target instanceof TextBoxStyle ? ((TextBoxStyle) target).getBoundView() : target);
		textBox.getDateTimePickerManager().show(ControlHelper.getControl(textBox).getDataType());
	}

	private void requestFormFocus() {
		// Uses the same g_FormNumber index into g_Forms that createForm and closeForm maintain.
		CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
	}

	/**
	 * Starts processing the queued commands on the UI thread.
	 */
	public void startQueueProcessing() {
		// Each run drains until the queue is empty, so one call after a batch of enqueues is
		// enough.
		MainLoopHandler.getInstance().runOnUiThread(queueRunner);
	}

	public void performDragDrop(Command command)
	{
		CallbackHub.logInfo("performDragDrop - Not Implemented Yet");
	}

	public void changeFont(Command message)
	{
		CallbackHub.logFine("setChangeFont - Not Implemented Yet");
	}

	public View getViewFor(Object object) {
		// The registered object must be a View or null; the result passes through
		// ViewUtils.identity.
		return ViewUtils.identity((View)(ControlRegistry.getInstance().get(object)));
	}

	public void queueMenuItem(MenuHolder listener, Object object, MenuStyle contextMenuStyle, boolean addIt, int activateGuiIndex, ControlData source) {
		CallbackHub.logInfo("createMenuItem - Not Implemented Yet");
	}

	private void setTitleColor(Command message, Boolean useBgColor)
	{
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		// Tables and tab controls take title colors: the bg variant sets the header or tab
		// background, the fg variant the text or tab colors.
		if (target instanceof TableControl) {
			if (useBgColor)
				((TableControl)target).setHeaderColor(message.color);
			else
				((TableControl)target).setTextColor2(message.color);
		}
		else if (target instanceof MgTabControl)
		{
			if (useBgColor)
				((MgTabControl)target).setTabBackColor(message.color);
			else
				((MgTabControl)target).applyTabColors(message.color);
		}
	}

	public void enqueue(GuiCommand type)
	{
		// The only overload, apart from the menu ones, that does not call checkTarget, since there
		// is no target.
		enqueueCommand(new Command(type));
	}

	public void enqueue(GuiCommand type, Object target)
	{
		checkTarget(target);
		enqueueCommand(new Command(target, type));
	}

	public void enqueue(GuiCommand type, Object target, boolean boolValue, String text, int intValue)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.boolValue = boolValue;
		command.text = text;
		// The int argument goes into count, not intValue; openForm reads the form number from
		// there.
		command.count = intValue;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, boolean boolValue)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.boolValue = boolValue;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object source, Object target, int intValue, int viewid, int styleIndex)
	{
		checkTarget(target);
		Command command = new Command(source, target, type);
		command.viewId = viewid;
		switch (type)
		{
			case PROP_SET_DEFAULT_BUTTON:
				command.source = source;
				command.target = target;
				break;
			// Every type but PROP_SET_DEFAULT_BUTTON keeps styleIndex; intValue is not stored by
			// this overload.
			default:
				command.styleIndex = styleIndex;
				break;
		}
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewid, int input, int intValue, int count)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewid;

		// Only the text-selection and tree-node types are accepted; input becomes intValue and
		// count is copied as is, while other types trip the assertion.
		switch (type)
		{
			case SELECT_TEXT              :
			case CREATE_TREE_NODE         :
			case MOVE_TREE_NODE           : command.intValue = input;
				command.count = count;
				break;

			default                       : CommonUtils.assertTrue(false);
				break;
		}
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object source, Object target, int viewId, int styleIndex, ArrayList<String> textList,
			ArrayList<Control> itemList, int intValue, boolean boolValue, boolean flagValue, int count, Type objectType,
			int extraIndex, Object extraData)
	{
		checkTarget(target);
		// Carries every creation argument that createControl passes on; dockSide, skipLayout and
		// skipAnimation keep their defaults.
		Command command = new Command(source, target, type);
		command.viewId = viewId;
		command.styleIndex = styleIndex;
		command.textList = textList;
		command.itemList = itemList;
		command.intValue = intValue;
		command.boolValue = boolValue;
		command.flagValue = flagValue;
		command.objectType = objectType;
		command.count = count;
		command.extraIndex = extraIndex;
		command.extraData = extraData;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, boolean boolValue)
	{
		// Delegates with false as the second boolean.
		enqueue(type, target, viewId, boolValue, false);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, boolean boolValue, boolean boolValue2)
	{
		checkTarget(target);
		Command command = new Command(target, type);

		command.boolValue = boolValue;
		command.flagValue = boolValue2;

		// For timer and sort-mark types the int goes into intValue, where changeColumnSortMark
		// reads its direction, and viewId stays 0; other types use it as viewId.
		switch (type)
		{
			case CHANGE_COLUMN_SORT_MARK :
			case START_TIMER :
			case STOP_TIMER              : command.intValue = viewId;
				break;
			default 	                 : command.viewId = viewId;
				break;
		}
		enqueueCommand(command);
	}

	/*
	 * Signature for bounds commands; a value of -999999 leaves the
	 * corresponding bound unchanged.
	 */
	public void enqueue(GuiCommand type, Object target, int viewId, int left, int top, int width, int height, boolean boolValue, boolean boolValue2)
	{
		// Values of -999999 mark bounds that setBounds and the GuiControl and line branches leave
		// unchanged; setPlacement and createPlacementLayout use the values as they are.
		checkTarget(target);
		Command command = new Command(target, type);

		command.viewId = viewId;
		command.boolValue = boolValue;
		command.flagValue = boolValue2;
		command.left = left;
		command.top = top;
		command.width = width;
		command.height = height;

		enqueueCommand(command);
	}

	public Command enqueueWithStyle(GuiCommand type, Object target, int viewId, int value)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;

		// The value lands in the field the handler reads. Example: PROP_SET_MIN_WIDTH with 120
		// sets width 120, and setMinWidth then calls setMinSize with 120; an unlisted type stores
		// it in intValue. The command is also returned to the caller.
		switch (type)
		{
			case PROP_SET_GRADIENT_STYLE  :
			case SET_WINDOW_STATE :
				command.styleIndex = value;
				break;
			case PROP_SET_MIN_WIDTH    :
				command.width = value;
				break;
			case PROP_SET_MIN_HEIGHT           :
				command.height = value;
				break;
			case PROP_SET_SELECTION_MODE  :
				command.selectionMode = SelectionMode.fromValue(value);
				break;
			default      : command.intValue = value;
				break;
		}
		enqueueCommand(command);
		return command;
	}

	public void enqueue(GuiCommand type, Object target, int viewId, Object value, Object value2) {
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;

		// Each type unpacks the two objects differently; the casts and unboxing throw on a wrong
		// type or a null Integer, and unlisted types store neither value.
		switch (type)
		{
			case PROP_SET_GRADIENT_COLOR : {
				command.color = (MgColor) value;
				command.secondColor = (MgColor) value2;
				break;
			}
			case INSERT_ROWS:
			case REMOVE_ROWS: {
				command.intValue = (Integer) value;
				command.count = (Integer) value2;
				break;
			}
			case PROP_SET_CHECKED: {
				command.viewId = viewId;
				command.intValue = (Integer) value;
				command.boolValue = (Boolean) value2;
				break;
			}
			case PROP_SET_SELECTION:{
				// The selection is kept as the value's string form, which setSelection parses back
				// into numbers.
				command.text = value.toString();
				command.indexes = (int[]) value2;
				break;
			}
			case PROP_SET_BACKGOUND_COLOR : {
				command.color = (MgColor) value;
				command.intValue = (Integer) value2;
				break;
			}
			case PROP_SET_FONT : {
				command.font = (Font2) value;
				command.intValue = (Integer) value2;
				break;
			}
			default:
				break;
		}
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, Object value, Object secondColor, int style)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;
		// Both values must be MgColor or null; style goes into intValue.
		command.color = (MgColor) value;
		command.secondColor = (MgColor) secondColor;
		command.intValue = style;
		enqueueCommand(command);
	}

	/** A command with one number (a count, a width, an index), which RuntimeFacade.notifyLayoutPair sends. */
	public void enqueue(GuiCommand type, Object target, int viewId, int intValue)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;
		command.intValue = intValue;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, Object value)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;

		// The value's meaning depends on the type; unlisted types store nothing besides viewId.
		switch (type)
		{
			case SET_ALIGNMENT			      :
			case PROP_SET_CHECK_BOX_CHECKED   :
			case PROP_SET_STARTUP_POSITION	  : {
				// CheckState2 and window-position enums are stored as their int values; anything
				// else must be an Integer.
				if (value instanceof CheckState2) {
					command.intValue = ((CheckState2)value).getValue();
					break;
				}
				if (value instanceof GuiEnums.WindowPosition) {
					command.intValue = ((GuiEnums.WindowPosition) value).getValue();
					break;
				}
				command.intValue = (Integer) value;
				break;
			}
			case PROP_SET_FORM_BORDER_STYLE          :   command.styleIndex = ((FormBorderStyle)value).getValue();
														break;

			case PROP_SET_ROW_HIGHLIGHT_FGCOLOR   :
			case PROP_SET_ROW_HIGHLIGHT_BGCOLOR   :
			case PROP_SET_FOREGROUND_COLOR        :
			case PROP_SET_ALTENATING_COLOR        :
			case PROP_SET_TITLE_BAR_COLOR_BACKGROUND :
			case PROP_SET_TITLE_BAR_COLOR_FOREGROUND :
			case PROP_SET_BORDER_COLOR            :
			case PROP_SET_BORDER_FOCUS_COLOR      :
			case PROP_SET_TITLE_COLOR_BGCOLOR     :
			case PROP_SET_TITLE_COLOR_FGCOLOR     :
			// Every color type stores the value in color.
			case PROP_SET_HINT_COLOR              :	command.color = (MgColor) value;
											break;

			case PROP_SET_IMAGE_LIST_INDEXES: command.indexes = (int[]) value;
											  break;

			case SET_FRAMES_WIDTH					 :
			case SET_FRAMES_HEIGHT					 :
			case RESTORE_COLUMNS       : {
				ArrayList<?> tuples = (ArrayList<?>) value;
				break;
			}
			case REORDER_COLUMNS: {
				command.columnPairs = (ArrayList<Integer[]>) value;
				break;
			}
			case PROP_SET_CORNER_RADIUS :
			case PROP_SET_BORDER_WIDTH: {
				command.intValue = (Integer) value;
				break;
			}
			case PROP_SET_KEYBOARD :
			case PROP_SET_RETURN_KEY:
			case PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS: {
				command.text = (String) value;
				break;
			}
			default:
				break;
		}

		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, String strValue, int intValue)
	{
		checkTarget(target);
		Command command = new Command(target, type);

		command.viewId = viewId;

		// Image file types keep the file name in fileName and the style in styleIndex; every other
		// type keeps the string as text.
		switch (type)
		{
			case PROP_SET_ICON_FILE_NAME                  :
			case PROP_SET_WALLPAPER                       :
			case PROP_SET_IMAGE_FILE_NAME                 :
			case PROP_SET_IMAGE_LIST                      :
			case PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME     :
			{
				command.fileName = strValue;
				command.styleIndex = intValue;
				break;
			}
			case SETDATA_FOR_DRAG :
			case PROP_SET_IMAGE_DATA: {
				command.text = strValue;
				command.styleIndex = intValue;
				break;
			}
			default                        : command.text = strValue;
				break;
		}
		enqueueCommand(command);
	}

	/*
	 * Signature for commands with two string arguments.
	 */
	public void enqueue(GuiCommand type, Object target, int viewId, String strValue1, String strValue2)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;
		// setText reads text as the displayed text and value as the name or pure value.
		command.text = strValue1;
		command.value = strValue2;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, byte[] bytes, int style)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		command.viewId = viewId;
		// setImageData decodes these bytes and styleIndex picks the image style.
		command.imageData = bytes;
		command.styleIndex = style;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object target, int viewId, String[] items)
	{
		checkTarget(target);
		Command command = new Command(target, type);
		// setItemsList and setTabLayerList read the items from stringItems.
		command.stringItems = items;
		command.viewId = viewId;
		enqueueCommand(command);
	}

	public void enqueue(GuiCommand type, Object source, ControlData target, MenuStyle rowSource, MenuItemRegistry listener, boolean boolValue, boolean flagValue)
	{
		// The menu overloads skip checkTarget; viewId -1 marks the command as having no view
		// index.
		Command command = new Command(source, target, type);

		command.listener = listener;
		command.rowSource = rowSource;
		command.boolValue = boolValue;
		command.viewId = -1;
		command.flagValue = flagValue;
		enqueueCommand(command);
	}

	/**
	 * Add command to queue
	 * @param target the menu entry this command is for
	 * @param source2 the menu owner
	 * @param source represents the text for the menu or a boolean value
	 */
	public void enqueue(GuiCommand type, ControlRef target, MenuHolder source2, Object source)
	{
		Command command = new Command(target, type);
		command.menuOwner = source2;

		// A Boolean argument fills boolValue, anything else must be a String and fills text.
		if (source instanceof Boolean)
			command.boolValue = (Boolean) source;
		else
			command.text = (String) source;
		enqueueCommand(command);
	}

	public void setChangeColor(Command message) {
		CallbackHub.logFine("setChangeColor - Not Implemented Yet");
	}

	private void applyAlpha(Object control, int imageIndex)
	{
		// Buttons and radio panels get a gravity from the index; a ButtonControl model only stores
		// the index as imageId when its frame form is an image button.
		if (control instanceof MgButton || control instanceof MgTwoStateButton || control instanceof MgRadioPanel)
			ViewUtils.applyGravity(imageIndex, (View) control);
		else if (control instanceof ButtonControl && ((GuiControl) control).isFrameForm().isImageButton())
			((ButtonControl) control).imageId = imageIndex;
	}

	private void applyTabTextSize(Object control, String fileName)
	{
		// An empty file name is skipped. The ratio uses integer division: a 200 by 50 image gives
		// 4, a 50 by 200 image gives 0.
		if (control instanceof MgTabControl && !fileName.equals("")) {
			View view = (View) control;
			Point2 size = GuiUtils.getImageSize(fileName);
			ViewUtils.applyGravity(size.getX() / size.getY(), view);
		}
	}

	public void applyImage(Command command, Boolean isImageList)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		ImageStyle imageStyle = ImageStyle.fromValue(command.styleIndex);
		// The file name is recorded on the target first, with no drawable, whatever the target's
		// state.
		ViewUtils.setImageOn(target, null, command.fileName, imageStyle);
		// a form's wallpaper view is made when it gets its first image
		if (target instanceof ControlView && ((ControlView) target).getWallpaper() == null)
			((ControlView) target).createWallpaper();
		// The image is loaded only when the view has a non-zero size; views not yet measured get
		// theirs when they are (GuiUtils.updateBackground).
		Size size = new Size(0, 0);
		// The image is loaded only when the view has a non-zero width and height, scaled to that
		// size; views not yet measured get nothing here.
		if (target instanceof View) {
			View view = (View) target;
			size.setWidth(view.getWidth());
			size.setHeight(view.getHeight());
			if (size.getWidth() != 0 && size.getHeight() != 0)
				applyImage(command, isImageList, ViewUtils.loadBitmapDrawable(command.fileName, size.getWidth(), size.getHeight(), imageStyle, true));
		} else if (target instanceof GuiControl) {
			// Models take the image with a null drawable.
			applyImage(command, isImageList, null);
		}
	}

	public void applyImage(Command command, Boolean isImageList, BitmapDrawable drawable)
	{
		Object target = ControlRegistry.getInstance().getAt(command.target, command.viewId);
		ImageStyle imageStyle = ImageStyle.fromValue(command.styleIndex);
		// Objects that are neither models nor Views are ignored.
		if (target instanceof GuiControl | target instanceof View)
			ViewUtils.applyImageToView(drawable, command.fileName, isImageList.booleanValue(), target, imageStyle);
	}

	private void refreshTagState(View parent)
	{
		// Refreshes the model of the control the form last recorded as focused, if it still has a
		// bound view.
		ControlRef ctrlRef = ((ViewTag) parent.getTag()).getLastFocused();
		if (ctrlRef != null && ctrlRef.getScreen() != null)
		{
			Object oldView = ControlRegistry.getInstance().getAt(ctrlRef.getScreen(), ctrlRef.getPosition());
			GuiControl mgOldControl = (GuiControl) (!(oldView instanceof GuiControl) ? null : oldView);
			if (mgOldControl != null && mgOldControl.getBoundView() != null)
				mgOldControl.refresh(true);
		}
	}

	public void createForm(ControlData xFormTarget, boolean onScreen, boolean isModal)
	{
		CallbackHub.logWarning("Creating form");

		TableForm form = (TableForm) xFormTarget;

		boolean isTableForm = form.isTableFlag();

		boolean isMdi = form.isMdiFrame();

		Activity currentActivity = CoreApplication.getInstance().currentActivity;

		Integer firstFormNumber = 0;

		// Only MDI frames and table forms are created with an image.
		boolean hasImage = isMdi || isTableForm;

		MyForm newForm = new MyForm(currentActivity, hasImage);
		ViewUtils.initViewTag(newForm);

		// The new form becomes the current EmptyWindow's form when it is a table form or MDI
		// frame, or when the window has none yet; only then is onScreen used as its active state.
		if (CoreApplication.getInstance().currentActivity instanceof EmptyWindow
			&& (isTableForm || isMdi || ((EmptyWindow) CoreApplication.getInstance().currentActivity).getForm() == null)) {
			((EmptyWindow) CoreApplication.getInstance().currentActivity).setForm(newForm);
			newForm.setActive(onScreen);
		}

		newForm.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		newForm.initialize();
		newForm.setFocusable(true);
		newForm.setFocusableInTouchMode(true);

		ArrayList<MyForm> forms = CoreApplication.getInstance().g_Forms;
		// The first form ever gets number 0; after that each new form raises g_FormNumber by one,
		// but an emptied list starts again at 0. Example: two forms and number 1 give number 2,
		// and the new form is appended at index 2.
		if (forms == null) {
			forms = new ArrayList<MyForm>();
			CoreApplication.getInstance().g_Forms = forms;
			CoreApplication.getInstance().g_FormNumber = firstFormNumber;
		} else {
			CoreApplication instance = CoreApplication.getInstance();
			instance.g_FormNumber = instance.g_FormNumber.intValue() + 1;
			if (CoreApplication.getInstance().g_Forms.size() == 0)
				CoreApplication.getInstance().g_FormNumber = firstFormNumber;
		}
		//Register Context Menus
		ViewUtils.registerContextMenus(newForm);

		// Registered under the engine's form object, so later commands with that target reach this
		// view.
		ControlRegistry.getInstance().set(xFormTarget, newForm);

		EventDispatcher.getInstance().registerForm(newForm);

		//Set default
		new ControlViewHolder(newForm);

		forms.add(newForm);

		CallbackHub.logWarning("Form created");
	}

	private void applyStyleProperty(Command message, StyleProperty styleProperty)
	{
		// Each property is applied through the interface that carries it; a target lacking that
		// interface ignores the command.
		final Object target = ControlRegistry.getInstance().getAt(message.target, message.viewId);
		switch (styleProperty)
		{
		case BACKGROUND_COLOR:
			if (target instanceof ColorConsumer)
				((ColorConsumer)target).setBackColor(message.color);
			if (target instanceof GuiControl)
				((GuiControl) target).setFontSize(message.intValue);
			break;
		case BORDER_COLOR:
			if (target instanceof IBorder)
				((IBorder)target).setBorderColor(message.color);
			break;
		case CORNER_RADIUS:
			if (target instanceof ICornerRadius)
				((ICornerRadius)target).setCornerRadius(message.intValue);
			break;
		case BORDER_WIDTH:
			if (target instanceof IBorder)
				((IBorder)target).setBorderWidth(message.intValue);
			break;
		case BORDER_VISIBLE:
			if (target instanceof IBorder)
				((IBorder)target).setBorderVisible(message.boolValue);
			break;
		case BORDER_FOCUS_COLOR:
			if (target instanceof IBorderFocus)
				((IBorderFocus)target).setBorderFocusColor(message.color);
			break;
		case BORDER_FOCUS_WIDTH:
			if (target instanceof IBorderFocus)
				((IBorderFocus)target).setBorderFocusWidth(message.intValue);
			break;
		case GRADIENT_STYLE:
			if (target instanceof BackgroundProvider)
			{
				GradientStyle gradientStyle = GradientStyle.fromValue(message.styleIndex);
				((BackgroundProvider) target).getBackground2().setBackgroundMode(gradientStyle);
			}
			break;
		case GRADIENT_COLOR:
			if (target instanceof BackgroundProvider)
				((BackgroundProvider) target).getBackground2().setColors(message.color, message.secondColor);
			break;
		default:
			break;
		}
	}

	private void activateForm (Command command) {}

	private void refreshTmpEditor(Command command) {}

	private void bringPrintPreviewToFront(Command command) {}

	private void setFormStateApplied(Command command) {}

	private void setSelectionMode(Command command) {}

	/**
	 * The abstract handlers from here on are supplied by subclasses; queueRunner calls each one
	 * for its command type.
	 */
	public abstract void deleteMenuItem(Command cmd);

	public abstract void setMenuEnable(Command cmd);

	public abstract void deleteToolbar(Command cmd);

	public void setMinBox(Command command) {}

	public abstract void deleteToolbarItem(Command cmd);

	public abstract void deleteTreeNode(Command cmd);

	public abstract void executeLayout(Command cmd);

	public void setMultilineVerticalScroll(Command command) {}

	public abstract void setHotTrack(Command cmd);

	public void setMultilineWordwrapScroll(Command command) {}

	/**
	 * Hook for subclasses; by default every command that is not blocked is run.
	 */
	public boolean isCommandAllowed(Command message)
	{
		return true;
	}

	public void moveAbove(Command command) {}

	public abstract void moveTreeNode(Command cmd);

	public void setRightToLeft(Command command) {}

	public abstract void resetMenu(Command cmd);

	public abstract void setStatusBarPaneWidth(Command cmd);

	public void selectText(Command command) {}

	public abstract void setStartupPosition(Command cmd);

	public void setSystemMenu(Command command) {}

	public void beep() {}

	/**
	 * Called by setMinWidth and setMinHeight with isMin true and isWidth telling which dimension
	 * the size is for.
	 */
	public abstract void setMinSize(View view, int size, boolean isMin, boolean isWidth);

	/**
	 * Hook called by most enqueue overloads before a command is built; by default it does nothing.
	 */
	public void checkTarget(Object target) {}

	/**
	 * Lets a subclass take over a combo box selection in setSelection by returning true; the
	 * default returns false.
	 */
	public boolean isHandledBy(Command cmd, View view)
	{
		return false;
	}

	public void setCheckboxMainStyle(Command command) {}

	public void setTabControlSide(Command command) {}

	/**
	 * Hook used by isCommandBlocked for the command's source or target; the default blocks
	 * nothing.
	 */
	public boolean isObjectBlocked(Object object)
	{
		return false;
	}

	public abstract void setChildrenRetrieved(Command cmd);

	public void setThreeState(Command command) {}

	public abstract void setDefaultButton(Command cmd);

	public abstract void setTooltip(Command cmd);

	public abstract void setExpanded(Command cmd);

	public void setFormBorderStyle(Command command) {}

	public abstract void setShowButtons(Command cmd);

	public abstract void showFullRow(Command cmd);

	public abstract void setIconFileName(Command cmd);

	public abstract void createMenu(Command cmd);

	public abstract void updateMenuVisibility(Command cmd);

	public abstract void createStatusBarItem(Command cmd);

	public void setLineDirection(Command command) {}

	public abstract void createToolbar(Command cmd);

	public void setLineStyle(Command command) {}

	public abstract void createToolbarItem(Command cmd);

	public abstract void createTreeNode(Command cmd);

	public abstract void setLineVisible(Command cmd);

	public void setMaxBox(Command command) {}

	public abstract void deleteMenu(Command cmd);

	public abstract void setMenu(Command cmd);
}
