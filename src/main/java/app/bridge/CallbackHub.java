/*
 * Holds a static registry of pluggable callbacks that the bridge layer uses to reach handlers
 * installed elsewhere. Each public field holds one implementation of a nested single-method
 * interface, and each static method forwards its arguments to one of those fields. Some methods
 * check through CommonUtils.assertTrue that their handler is set, and often that the caller is on
 * the GUI or timer thread, then call the handler without a null guard. The rest skip silently or
 * return a default (null, 0 or false) when the field is unset. Three log writers are created
 * inline, and sendFieldsToServer is the one method with its own logic: it finds a user event by
 * its description across related tasks and posts it with the given values as arguments.
 */
package app.bridge;

import app.ui.expression.ExpressionEvaluator.ExpressionValue;
import app.task.schedule.BaseTask;
import app.task.schedule.PeriodicTask;
import app.task.schedule.TaskDescriptor;
import app.common.CommonUtils;
import app.common.Constants;
import app.common.FieldType;
import app.common.Logger;
import app.common.Placeholder;
import app.client.ClientManager;
import app.event.Event;
import app.event.RTEvent;
import app.event.UserEventsTable;
import app.links.ArgumentList;
import app.data.query.Control;
import app.data.query.ControlData;
import app.gui.subform.Task;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.ModifierKey;
import com.torrazo.unipaas.gui.TaggedValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.MgEventMenuItem;
import com.torrazo.unipaas.management.gui.MgOsCommandMenuItem;
import com.torrazo.unipaas.management.gui.MgProgramMenuItem;

import java.util.ArrayList;

public final class CallbackHub {
  public static TextHandler textHandler;
  public static EmptyMarkerE markerE;
  public static EmptyMarkerD markerD;
  public static ResetHandler resetHandler;
  public static EmptyMarkerB emptyMarkerB;
  public static GuiFlagBinder guiFlagBinder;

  /**
   * Needs guiFlagBinder installed beforehand; the menu holder, control and flag reach bindGuiFlag
   * unchanged.
   */
  public static void notifyControlFlag(MenuHolder menuHolder, ControlData control, boolean val) {
    CommonUtils.assertTrue(guiFlagBinder != null);
    guiFlagBinder.bindGuiFlag(menuHolder, control, val);
  }


  public static ManagementFlagBinder managementFlagBinder;
  public static ManagementIntBinder managementIntBinder;
  public static ManagementBinder managementBinder;
  public static GuiBinder guiBinder;

  /**
   * This and the next two methods route one menu item kind each (program, event and OS command
   * items) to its own binder field, passing the key and control through untouched.
   */
  public static void notifyManagement(long key, MgProgramMenuItem item, ControlData control, boolean val) {
    CommonUtils.assertTrue(managementFlagBinder != null);
    managementFlagBinder.bindManagementFlag(key, item, control, val);
  }

  public static void notifyManagementInt(long key, MgEventMenuItem item, ControlData control, int val) {
    CommonUtils.assertTrue(managementIntBinder != null);
    managementIntBinder.bindManagementInt(key, item, control, val);
  }

  public static void notifyManagementOnly(long key, MgOsCommandMenuItem item, ControlData control) {
    CommonUtils.assertTrue(managementBinder != null);
    managementBinder.bindManagement(key, item, control);
  }

  /**
   * Same pattern for a whole registry: guiBinder must be set before any call.
   */
  public static void notifyGuiBind(MenuItemRegistry registry, ControlData control) {
    CommonUtils.assertTrue(guiBinder != null);
    guiBinder.bind(registry, control);
  }

  /**
   * guiMapperDefault backs mapObjectToGuiForEdit, guiMapperAlt backs mapObjectToGui and guiMapper
   * backs mapObjectForControl, so replacing one field changes only that method.
   */
  public static GuiMapperDefault guiMapperDefault;
  public static GuiMapperAlt guiMapperAlt;
  public static GuiMapper guiMapper;
  public static PairPredicate pairPredicate;
  public static StringTransformer stringTransformer;
  public static DisposeHandler disposeHandler;
  public static EventHandler eventHandler;
  public static ItemHandler itemHandler;
  public static BooleanSupplier booleanSupplier;
  public static ReadyMarker readyMarker;
  public static LongSupplier longSupplier;
  public static StringPredicate stringPredicate;
  public static SelectHandler selectHandler;
  public static PostHandler postHandler;
  public static ActionMarker actionMarker;
  public static TextDecorator textDecorator;
  public static FlagNotifier flagNotifier;
  public static RecordLookup recordLookup;
  public static CodeBlockRunner codeBlockRunner;
  /**
   * Read by transformText, while stringTransformer is read by formatText; the two can hold
   * different transformers.
   */
  public static StringTransformer stringTransformerAlt;

  public interface EmptyMarkerT {
  }

  public static EmptyMarkerT emptyMarkerT;

  /**
   * Holds a StringMapper, not a GUI mapper, and is read only by decorateLabel.
   */
  public static StringMapper guiMapperDefaultAlt;

  public interface EmptyMarkerU {
  }

  public static EmptyMarkerU emptyMarkerD2;

  public interface EmptyMarkerK {
  }

  /**
   * Holds a ResultListener and is read by notifyResult, which does nothing while it is null.
   */
  public static ResultListener longSupplierAlt;

  public interface ItemSupplier {
    TaskDescriptor provide();
  }

  public static EmptyMarkerK emptyMarkerK;

  public interface ResultListener {
    void onResult(TaskDescriptor descriptor, ControlBase controlBase);
  }

  /**
   * When unset, currentItem returns null instead of failing.
   */
  public static ItemSupplier itemSupplier;

  public interface EmptyMarkerX {
  }

  public static EmptyMarkerX emptyMarkerX;

  /**
   * Read by notifyItemList, which skips the call while this is null.
   */
  public static ListNotifier itemNotifierA;

  public interface EmptyMarkerQ {
  }

  public static EmptyMarkerQ emptyMarkerQ;

  /**
   * Read by notifyItemEvent, which skips the call while this is null.
   */
  public static TextNotifierAlt textNotifierAlt;

  public interface TextNotifierAlt {
    void notifyTextAlt(Control control, String value);
  }

  public static LogWriter logWriterDebugAlt;

  /**
   * Not assigned here, so logWarning writes nothing until some code installs a writer.
   */
  public static LogWriter logWriterWarning;

  /**
   * Holds a TextNotifier read by notifyItemText.
   */
  public static TextNotifier itemNotifierB;

  public interface ItemNotifierC {
    void notifyItemC(Control control, int value);
  }

  /**
   * Read by notifyItemKind. ItemNotifierA, ItemNotifierB and ItemNotifierC share one method shape
   * but are separate types, so one implementation does not fill another field.
   */
  public static ItemNotifierC itemNotifierC;

  public interface ItemNotifierB {
    void notifyItemB(Control control, int value);
  }

  /**
   * Holds an ItemNotifierB read by notifyItemValue.
   */
  public static ItemNotifierB itemHandlerAlt;

  public interface ItemNotifierA {
    void notifyItemA(Control control, int value);
  }

  /**
   * Holds an ItemNotifierA read by notifyItemRange.
   */
  public static ItemNotifierA itemNotifierD;

  public interface FieldValueSetter {
    void setValue(String tag, Control item, int key, boolean val);
  }

  /**
   * Holds a FieldValueSetter read by setFieldValue.
   */
  public static FieldValueSetter resultListener;

  /**
   * Both callers in this class pass null for the placeholder; validateFieldFull fixes the last
   * flag to false, and validateField passes zero row and column, a null action and false for flag.
   */
  public interface FieldValidator {
    boolean validate(ControlData control, Control item, ModifierKey key, int keyCode, int row, int col,
                     String action, Placeholder placeholder, boolean flag, String route, boolean secondFlag);
  }

  /**
   * Shared by validateFieldFull and validateField, and both check that it is set.
   */
  public static FieldValidator itemReadyHandler;

  public interface ItemReadyHandler {
    void onItemReady(Control control);
  }

  /**
   * Read by notifyFieldChange.
   */
  public static ItemReadyHandler itemReadyNotifier;

  public interface ItemHandlerAlt {
    void handleItemAlt(Control item);
  }

  /**
   * Read by notifyItemSelected.
   */
  public static ItemHandlerAlt resultHandler;

  public interface ControlChecker {
    boolean checkControl(ControlData control);
  }

  /**
   * Read by isControlReady, which returns the checker's answer unchanged.
   */
  public static ControlChecker controlChecker;

  public interface ControlNotifier {
    void notifyControl(ControlData control);
  }

  /**
   * Read by notifyControlChange.
   */
  public static ControlNotifier itemNotifierE;

  public interface ResultHandler {
    void changeResult(PeriodicTask task);
  }

  /**
   * Read by notifyPeriodicTask, the only caller that checks for the timer thread instead of the
   * GUI thread.
   */
  public static ResultHandler controlHandler;

  public interface ControlHandler {
    void changeControl(ControlData control);
  }

  /**
   * Read by notifyControlEvent.
   */
  public static ControlHandler controlHandlerAlt;

  public interface ItemIndexHandler {
    void changeItem(Control control, int item);
  }

  /**
   * Optional: notifyItemIndex does nothing while this is null.
   */
  public static ItemIndexHandler itemIndexHandler;

  public interface EmptyMarkerZ {
  }

  public static EmptyMarkerZ emptyMarkerW2;

  public interface FlagHandlerEx {
    void notifyFlagEx(Control control, int key, boolean val, TaggedValue taggedValue);
  }

  /**
   * Optional: notifyItemFlagEx does nothing while this is null.
   */
  public static FlagHandlerEx flagHandlerEx;

  public interface EmptyMarkerV {
  }

  public static EmptyMarkerV flagNotifierAlt;

  public interface EmptyMarkerW {
  }

  public static EmptyMarkerW fieldValueSetter;

  public interface TextHandler {
    void notifyLabel(Control control, int key, String text);
  }

  public interface LogWriter {
    void write(String text);
  }


  /**
   * Created inline, so logTrace works without setup; text goes to Logger.logError.
   */
  public static LogWriter logWriterInfo = new LogWriter() {

    @Override
    public void write(String text) {
      Logger.getInstance().logError(text);
    }
  };

  /**
   * Created inline and used by logInfo, and so by logException; text goes to
   * Logger.logErrorDetailed.
   */
  public static LogWriter logWriterWarn = new LogWriter() {

    @Override
    public void write(String text) {
      Logger.getInstance().logErrorDetailed(text);
    }
  };

  /**
   * Created inline and used by logDebug and logFine; text goes to Logger.writeLine with true as
   * its first argument.
   */
  public static LogWriter logWriterDebug = new LogWriter() {

    @Override
    public void write(String text) {
      Logger.getInstance().writeLine(true, text);
    }
  };

  /**
   * No thread check here, unlike most item notifiers; flagNotifier must be set.
   */
  public static void forwardItemFlag(Control control, int key, boolean val) {
    CommonUtils.assertTrue(flagNotifier != null);
    flagNotifier.notifyFlag(control, key, val);
  }

  /**
   * Requires the GUI thread but lets a missing notifier pass; the text is then dropped.
   */
  public static void notifyItemText(Control control, String text) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    if (itemNotifierB != null) {
      itemNotifierB.notifyText(control, text);
    }
  }

  /**
   * Both the GUI thread and an installed handler are required before the value is forwarded.
   */
  public static void notifyItemValue(Control control, int value) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemHandlerAlt != null);
    itemHandlerAlt.notifyItemB(control, value);
  }

  public static void notifyItemRange(Control control, int value) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemNotifierD != null);
    itemNotifierD.notifyItemA(control, value);
  }

  /**
   * No thread check and no required handler, so any thread may call this while no handler is
   * installed.
   */
  public static void notifyItemIndex(Control control, int item) {
    if (itemIndexHandler != null) {
      itemIndexHandler.changeItem(control, item);
    }
  }

  public static void notifyItemSelected(Control item) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(resultHandler != null);
    resultHandler.handleItemAlt(item);
  }

  /**
   * Writes through logWriterWarn, so unless that field is reassigned the text reaches
   * Logger.logErrorDetailed.
   */
  public static void logInfo(String text) {
    CommonUtils.assertTrue(logWriterWarn != null);
    logWriterWarn.write(text);
  }

  /**
   * Optional sink; the text is dropped while logWriterWarning is null.
   */
  public static void logWarning(String text) {
    if (logWriterWarning != null) {
      logWriterWarning.write(text);
    }
  }

  public static void logDebug(String text) {
    CommonUtils.assertTrue(logWriterDebug != null);
    logWriterDebug.write(text);
  }

  /**
   * Arguments reach runCode in the same order; codeBlockRunner must be set.
   */
  public static void runCodeBlock(ControlData control, Control item, Object[] args, boolean val, int data) {
    CommonUtils.assertTrue(codeBlockRunner != null);
    codeBlockRunner.runCode(control, item, args, val, data);
  }

  public static void notifyControlEvent(ControlData control) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(controlHandlerAlt != null);
    controlHandlerAlt.changeControl(control);
  }

  /**
   * Safe to call before a reset handler is installed; it then does nothing.
   */
  public static void fireFinished() {
    if (resetHandler != null) {
      resetHandler.reset();
    }
  }

  /**
   * Routes to disposeHandler.handleDispose, while notifyItemDispose routes to
   * eventHandler.handleEvent.
   */
  public static void notifyPostItem(Control item) {
    CommonUtils.assertTrue(disposeHandler != null);
    disposeHandler.handleDispose(item);
  }

  public static void logTrace(String text) {
    CommonUtils.assertTrue(logWriterInfo != null);
    logWriterInfo.write(text);
  }

  /**
   * The list reaches the notifier as the same reference, and the call is skipped while
   * itemNotifierA is null.
   */
  public static void notifyItemList(Control item, ArrayList<Control> controls) {
    if (itemNotifierA != null) {
      itemNotifierA.notifyList(item, controls);
    }
  }

  public static void notifyItemKind(Control control, int mode) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemNotifierC != null);
    itemNotifierC.notifyItemC(control, mode);
  }

  public static void logFine(String text) {
    CommonUtils.assertTrue(logWriterDebug != null);
    if (logWriterDebug != null) {
      logWriterDebug.write(text);
    }
  }

  /**
   * The check covers both the mapper and the argument type: only ControlData values are accepted
   * here, whereas mapObjectToGuiForEdit also accepts Control.
   */
  public static MenuItemRegistry mapObjectForControl(Object value) {
    CommonUtils.assertTrue(guiMapper != null && value instanceof ControlData);
    return guiMapper.mapToGui(value);
  }

  public static void notifyItemDispose(Control item) {
    CommonUtils.assertTrue(eventHandler != null);
    eventHandler.handleEvent(item);
  }

  public static void notifyItemEvent(Control control, String text) {
    if (textNotifierAlt != null) {
      textNotifierAlt.notifyTextAlt(control, text);
    }
  }

  public static boolean isControlReady(ControlData control) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(controlChecker != null);
    return controlChecker.checkControl(control);
  }

  public static void dispatchItemPost(Control control) {
    if (postHandler != null) {
      postHandler.handle(control);
    }
  }

  public static String transformText(final String text) {
    CommonUtils.assertTrue(stringTransformerAlt != null);
    return stringTransformerAlt.transform(text);
  }

  /**
   * Appends one space after a trailing colon: "Name:" becomes "Name: ", "Name" is unchanged, and a
   * null from the mapper is returned as null.
   */
  public static String decorateLabel(String txt) {
    CommonUtils.assertTrue(guiMapperDefaultAlt != null);
    String txt2 = guiMapperDefaultAlt.map(txt);
    if (txt2 != null && txt2.endsWith(":")) {
      txt2 = txt2 + " ";
    }
    return txt2;
  }

  /**
   * Null and empty input come back as they are without calling the transformer, though the check
   * still requires one installed; "abc" is returned as whatever transform("abc") gives.
   */
  public static String formatText(String text) {
    CommonUtils.assertTrue(stringTransformer != null);
    String res = text;
    if (res != null && res.length() > 0) {
      res = stringTransformer.transform(res);
    }
    return res;
  }

  public static MenuItemRegistry mapObjectToGuiForEdit(Object value) {
    CommonUtils.assertTrue(guiMapperDefault != null && (value instanceof ControlData || value instanceof Control));
    return guiMapperDefault.mapToGuiDefault(value);
  }

  public static MenuItemRegistry mapObjectToGui(Object value) {
    CommonUtils.assertTrue(guiMapperAlt != null && value instanceof ControlData);
    return guiMapperAlt.mapToGuiAlt(value);
  }

  public static void notifyItemAfter(Control item) {
    CommonUtils.assertTrue(itemHandler != null);
    itemHandler.handleItem(item);
  }

  /**
   * Null here means either no supplier installed or a supplier that returned null.
   */
  public static TaskDescriptor currentItem() {
    if (itemSupplier != null) {
      return itemSupplier.provide();
    } else {
      return null;
    }
  }

  /**
   * Returns 0 while no supplier is installed, so callers cannot tell that case from a real 0.
   */
  public static long currentTimestamp() {
    if (longSupplier != null) {
      return longSupplier.current();
    } else {
      return 0;
    }
  }

  /**
   * False while no predicate is installed.
   */
  public static boolean checkItem(Control control, int value) {
    if (pairPredicate != null) {
      return pairPredicate.test(control, value);
    } else {
      return false;
    }
  }

  /**
   * False while no supplier is installed.
   */
  public static boolean checkState() {
    if (booleanSupplier != null) {
      return booleanSupplier.get();
    } else {
      return false;
    }
  }

  /**
   * The && short-circuits, so a null predicate gives false without calling test.
   */
  public static boolean matchesText(String text) {
    return stringPredicate != null && stringPredicate.test(text);
  }

  public static void notifySelection(ControlData control, Control item, int value) {
    if (selectHandler != null) {
      selectHandler.select(control, item, value);
    }
  }

  /**
   * recordLookup must be installed; its result, null or not, is returned unchanged.
   */
  public static BaseTask findTask(long key, int index) {
    CommonUtils.assertTrue(recordLookup != null);
    return recordLookup.lookup(key, index);
  }

  public static void notifyResult(TaskDescriptor descriptor, ControlBase controlBase) {
    if (longSupplierAlt != null) {
      longSupplierAlt.onResult(descriptor, controlBase);
    }
  }

  /**
   * Looks up the user event whose description equals fieldName, first in the current task and its
   * outer tasks, then in tasks listed under the current task's key, and posts it with the values
   * as text arguments; when nothing matches, nothing is posted.
   */
  public static void sendFieldsToServer(String fieldName, String[] values) {
    Task task = ClientManager.getInstance().getCurrentTaskOrDefault();
    // The key is read before the loop because the loop overwrites task while walking outward.
    long taskKey = task.getLongKey();
    Event event = null;
    // search the current task and its outer tasks first
    while ((event == null) && (task != null)) {
      // The loop stops at the first task whose table has a match, so an inner task wins over its
      // outer tasks.
      event = findFieldByName(task, fieldName);

      task = task.getOuterTask();
    }

    // then the tasks registered under the current task's key
    int counter = 0;
    // Indexes 0, 1, 2 and so on are queried under the saved key until a lookup returns null or a
    // match is found.
    BaseTask childTask = (BaseTask) app.bridge.ClientManager.getLayoutProvider().findTask(taskKey, counter);
    while ((event == null) && (childTask != null)) {
      event = findFieldByName(childTask, fieldName);

      counter++;
      childTask = (BaseTask) app.bridge.ClientManager.getLayoutProvider().findTask(taskKey, counter);
    }

    if (event != null) {
      try {
        RTEvent rtEvent;
        // Each value becomes one UNICODE ExpressionValue in the same order; an empty array gives
        // an event with no arguments.
        ExpressionValue[] par = new ExpressionValue[values.length];
        for (int i = 0; i < values.length; i++) {
          par[i] = new ExpressionValue(FieldType.UNICODE, false, values[i]);
        }

        ArgumentList argumentList = new ArgumentList(par);
        rtEvent = new RTEvent();
        rtEvent.initExpression(argumentList);
        rtEvent.setExpressionTo(event);
        // The 'U' type is set after the target event and before posting.
        rtEvent.setEventType('U');
        // The event is queued on the event pump rather than run within this call.
        ClientManager.getInstance().getEventPump().postEvent(rtEvent);
      } catch (Exception e) {
        // Failures while building or posting are printed and not rethrown, so the caller gets no
        // sign of them.
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns s unchanged while no decorator is installed.
   */
  public static String decorateName(String s, BaseTask task) {
    String res = s;
    if (textDecorator != null) {
      res = textDecorator.decorate(res, task);
    }

    return res;
  }

  /**
   * Casts to Task to reach its user events table, then scans it in order and returns the first
   * event whose description equals fieldName; it returns null for a missing table or no match.
   */
  private static Event findFieldByName(BaseTask task, String fieldName) {
    UserEventsTable userEventsTable = ((Task) task).getUserEvents();
    if (userEventsTable != null) {
      for (int i = 0; i < userEventsTable.size(); i++) {
        if (userEventsTable.getEvent(i).getDescription().equals(fieldName)) {
          return userEventsTable.getEvent(i);
        }
      }
    }

    return null;
  }

  public static void setFieldValue(final String tag, final Control item, final int key, final boolean val) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(resultListener != null);
    resultListener.setValue(tag, item, key, val);
  }

  /**
   * Maps its arguments onto the eleven-argument validate call, with null for the placeholder and
   * false for the last flag.
   */
  public static boolean validateFieldFull(final ControlData control, final Control item, final ModifierKey key, final int keyCode, final int row, final int col, final String action, final boolean flag, final String route) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemReadyHandler != null);
    return itemReadyHandler.validate(control, item, key, keyCode, row, col, action, null, flag, route, false);
  }

  /**
   * Short form: row and column 0, a null action and false for the first flag; the caller's flag
   * goes into the last slot.
   */
  public static boolean validateField(final ControlData control, final Control item, final ModifierKey key, final int keyCode, final String route, final boolean flag) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemReadyHandler != null);
    return itemReadyHandler.validate(control, item, key, keyCode, 0, 0, null, null, false, route, flag);
  }

  /**
   * Both the GUI thread and itemReadyNotifier are required.
   */
  public static void notifyFieldChange(Control control) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemReadyNotifier != null);
    itemReadyNotifier.onItemReady(control);
  }

  public static void notifyControlChange(ControlData control) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(itemNotifierE != null);
    itemNotifierE.notifyControl(control);
  }

  /**
   * Must run on the timer thread, unlike the GUI-thread notifiers around it.
   */
  public static void notifyPeriodicTask(PeriodicTask task) {
    CommonUtils.assertTrue(CommonUtils.isTimerThread());
    CommonUtils.assertTrue(controlHandler != null);
    controlHandler.changeResult(task);
  }

  /**
   * Optional handler; the tagged value is passed along untouched.
   */
  public static void notifyItemFlagEx(Control control, int key, boolean val, TaggedValue taggedValue) {
    if (flagHandlerEx != null) {
      flagHandlerEx.notifyFlagEx(control, key, val, taggedValue);
    }
  }

  /**
   * Both the GUI thread and textHandler are required before the label text is forwarded.
   */
  public static void notifyItemLabel(final Control control, final int key, final String text) {
    CommonUtils.assertTrue(CommonUtils.isGuiThread());
    CommonUtils.assertTrue(textHandler != null);
    textHandler.notifyLabel(control, key, text);
  }

  /**
   * Builds "<class> : ", a line separator, the stack trace text, another line separator and the
   * message; for example, an exception of class X with message "boom" gives "class X : " followed
   * by the trace and "boom" on separate lines.
   */
  public static void logException(Exception ex) {
    String msg = String.format("%1$s : %2$s%3$s%4$s%5$s", ex.getClass(), Constants.LINE_SEP, CoreApplication.StackTraceToString(ex.getStackTrace()), Constants.LINE_SEP, ex.getMessage());
    // Sent through logInfo, so it lands in the detailed error log.
    logInfo(msg);
  }

  public interface EmptyMarkerE {
  }

  public interface EmptyMarkerD {
  }

  public interface EmptyMarkerB {
  }

  public interface ReadyMarker {
  }

  public interface ActionMarker {
  }

  /**
   * Called by fireFinished when installed.
   */
  public interface ResetHandler {
    void reset();
  }

  public interface GuiFlagBinder {
    void bindGuiFlag(MenuHolder menuHolder, ControlData control, boolean val);
  }

  public interface ManagementFlagBinder {
    void bindManagementFlag(long key, MgProgramMenuItem item, ControlData control, boolean val);
  }

  public interface ManagementIntBinder {
    void bindManagementInt(long key, MgEventMenuItem item, ControlData control, int val);
  }

  public interface ManagementBinder {
    void bindManagement(long key, MgOsCommandMenuItem item, ControlData control);
  }

  public interface GuiBinder {
    void bind(MenuItemRegistry registry, ControlData control);
  }

  public interface GuiMapperDefault {
    MenuItemRegistry mapToGuiDefault(Object value);
  }

  public interface GuiMapperAlt {
    MenuItemRegistry mapToGuiAlt(Object value);
  }

  public interface GuiMapper {
    MenuItemRegistry mapToGui(Object value);
  }

  public interface PairPredicate {
    boolean test(Control control, int value);
  }

  public interface StringTransformer {
    String transform(String text);
  }

  public interface DisposeHandler {
    void handleDispose(Control item);
  }

  public interface EventHandler {
    void handleEvent(Control item);
  }

  public interface ItemHandler {
    void handleItem(Control item);
  }

  public interface BooleanSupplier {
    boolean get();
  }

  public interface LongSupplier {
    long current();
  }

  public interface StringPredicate {
    boolean test(String text);
  }

  public interface SelectHandler {
    void select(ControlData control, Control item, int value);
  }

  public interface PostHandler {
    void handle(Control control);
  }

  public interface TextDecorator {
    String decorate(String text, BaseTask task);
  }

  public interface FlagNotifier {
    void notifyFlag(Control control, int key, boolean val);
  }

  public interface RecordLookup {
    BaseTask lookup(long key, int index);
  }

  public interface CodeBlockRunner {
    void runCode(ControlData control, Control item, Object[] args, boolean val, int data);
  }

  public interface StringMapper {
    String map(String text);
  }

  public interface ListNotifier {
    void notifyList(Control item, ArrayList<Control> controls);
  }

  public interface TextNotifier {
    void notifyText(Control control, String text);
  }
}
