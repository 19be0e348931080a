/*
 * Exposes runtime services as static calls that forward to the platform layer. Most methods create
 * a fresh WebBrowserMethods for each call, forward their arguments unchanged and return its
 * result, so no platform object is kept between calls. The notifyLayout methods instead hand GUI
 * commands to the WindowHandler singleton's enqueue overloads, and flushLayout asks that handler
 * to start processing its queue. findLocation is the only method with its own logic: it tries two
 * location lookups in turn, each guarded by its own timeout.
 */
package app.bridge;

import android.location.Location;

import app.link.CompositeKey;
import app.data.query.Control;
import app.data.query.ControlData;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.Font2;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.CursorType;
import com.torrazo.unipaas.gui.FloatPoint;
import com.torrazo.unipaas.gui.GuiCommand;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.MenuHolder;
import com.torrazo.unipaas.gui.MenuItemRegistry;
import com.torrazo.unipaas.gui.MenuStyle;
import com.torrazo.unipaas.gui.TransitionType;
import com.torrazo.unipaas.gui.low.ControlRef;
import com.torrazo.unipaas.gui.low.CtrlDimension;
import com.torrazo.unipaas.gui.low.PlatformCommandHandler;
import com.torrazo.unipaas.gui.low.WebBrowserMethods;
import com.torrazo.unipaas.gui.low.WindowHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class RuntimeFacade {
  /**
   * The helper object is discarded after the call, so nothing set on it carries over to later
   * calls.
   */
  public static int messageBox(ControlData control, String name, String value, int index) {
    return new WebBrowserMethods().messageBox(control, name, value, index);
  }

  public static String getClipboardContent() {
    return new WebBrowserMethods().getClipboardContent();
  }

  public static int getTopIndex(Control control) {
    return new WebBrowserMethods().getTopIndex(control);
  }

  public static CompositeKey getDeviceConfig() {
    return new WebBrowserMethods().getDeviceConfig();
  }

  public static String captureImage() {
    return new WebBrowserMethods().captureImage();
  }

  public static String pickImage() {
    return new WebBrowserMethods().pickImage();
  }

  /**
   * Void forwarder: value and layout go to the platform call as given.
   */
  public static void getBounds(Object value, Bounds layout) {
    new WebBrowserMethods().getBounds(value, layout);
  }

  public static int getRowsInPage(Control control) {
    return new WebBrowserMethods().getRowsInPage(control);
  }

  public static void requestDisposeAllForms() {
    new WebBrowserMethods().requestDisposeAllForms();
  }

  public static FloatPoint getFontMetrics(Font2 font, Object value) {
    return new WebBrowserMethods().getFontMetrics(font, value);
  }

  public static boolean requestPermission(String name) {
    return new WebBrowserMethods().requestPermission(name);
  }

  public static boolean setCursor(CursorType cursor) {
    return new WebBrowserMethods().setCursor(cursor);
  }

  public static void setSuggestedValueForChoiceControl(Control control, int index, boolean flag) {
    new WebBrowserMethods().setSuggestedValueForChoiceControl(control, index, flag);
  }

  public static String getValue(Object value, int index) {
    return new WebBrowserMethods().getValue(value, index);
  }

  public static boolean setBrowserText(Control control, String name) {
    return new WebBrowserMethods().setBrowserText(control, name);
  }

  public static String getBrowserText(Control control) {
    return new WebBrowserMethods().getBrowserText(control);
  }

  public static void browserExecute(Control control, String text, boolean flag, String other) {
    new WebBrowserMethods().browserExecute(control, text, flag, other);
  }

  public static boolean setEditText(Control control, int index, String text) {
    return new WebBrowserMethods().setEditText(control, index, text);
  }

  public static void setSelection(Control control, int start, int end, int row, int column) {
    new WebBrowserMethods().setSelection(control, start, end, row, column);
  }

  /**
   * Void forwarder: the index and point object go to the platform call as given.
   */
  public static void getSelection(Control control, int index, IntPoint point) {
    new WebBrowserMethods().getSelection(control, index, point);
  }

  public static void postKeyEvent(Control control, int index, String text, boolean flag) {
    new WebBrowserMethods().postKeyEvent(control, index, text, flag);
  }

  /**
   * Every notifyLayout* overload forwards its arguments unchanged to the enqueue overload of the
   * handler returned by WindowHandler.getInstance(), which is looked up again on each call.
   */
  public static void notifyLayout(GuiCommand command) {
    WindowHandler.getInstance().enqueue(command);
  }

  public static void notifyLayoutWith(GuiCommand command, Object value) {
    WindowHandler.getInstance().enqueue(command, value);
  }

  public static void notifyLayoutDetail(GuiCommand command, Object value, boolean flag, String text, int index) {
    WindowHandler.getInstance().enqueue(command, value, flag, text, index);
  }

  public static void notifyLayoutFlag(GuiCommand command, Object value, boolean flag) {
    WindowHandler.getInstance().enqueue(command, value, flag);
  }

  public static void notifyLayoutRange(GuiCommand command, Object value, Object value2, int start, int end, int count) {
    WindowHandler.getInstance().enqueue(command, value, value2, start, end, count);
  }

  /**
   * The arguments must keep this exact order, because many neighbours share a type (five ints and
   * two booleans), so a swap would still compile but select the wrong values.
   */
  public static void notifyLayoutFull(GuiCommand command, Object value, Object value2, int start, int end, ArrayList<String> list, ArrayList<Control> list2, int count, boolean flag, boolean flag2, int index, Type type, int count2, Object value3) {
    WindowHandler.getInstance().enqueue(command, value, value2, start, end, list, list2, count, flag, flag2, index, type, count2, value3);
  }

  public static void notifyLayoutOption(GuiCommand command, Object value, int index, boolean flag) {
    WindowHandler.getInstance().enqueue(command, value, index, flag);
  }

  public static void notifyLayoutOptions(GuiCommand command, Object value, int index, boolean flag, boolean flag2) {
    WindowHandler.getInstance().enqueue(command, value, index, flag, flag2);
  }

  public static void notifyLayoutExtended(GuiCommand command, Object value, int first, int second, int third, int fourth, int fifth, boolean flag, boolean flag2) {
    WindowHandler.getInstance().enqueue(command, value, first, second, third, fourth, fifth, flag, flag2);
  }

  public static void notifyLayoutPair(GuiCommand command, Object value, int first, int second) {
    WindowHandler.getInstance().enqueue(command, value, first, second);
  }

  public static void notifyLayoutMixed(GuiCommand command, Object value, int index, Object value2, Object value3, int count) {
    WindowHandler.getInstance().enqueue(command, value, index, value2, value3, count);
  }

  public static void notifyLayoutObjects(GuiCommand command, Object value, int index, Object value2, Object value3) {
    WindowHandler.getInstance().enqueue(command, value, index, value2, value3);
  }

  public static void notifyLayoutObject(GuiCommand command, Object value, int index, Object value2) {
    WindowHandler.getInstance().enqueue(command, value, index, value2);
  }

  public static void notifyLayoutText(GuiCommand command, Object value, int index, String text, int count) {
    WindowHandler.getInstance().enqueue(command, value, index, text, count);
  }

  public static void notifyLayoutTexts(GuiCommand command, Object value, int index, String text, String text2) {
    WindowHandler.getInstance().enqueue(command, value, index, text, text2);
  }

  public static void notifyLayoutBytes(GuiCommand command, Object value, int index, byte[] bytes, int count) {
    WindowHandler.getInstance().enqueue(command, value, index, bytes, count);
  }

  public static void notifyLayoutStrings(GuiCommand command, Object value, int index, String[] strings) {
    WindowHandler.getInstance().enqueue(command, value, index, strings);
  }

  public static void notifyLayoutControl(GuiCommand command, Object value, ControlData control, MenuStyle style, MenuItemRegistry registry, boolean flag, boolean flag2) {
    WindowHandler.getInstance().enqueue(command, value, control, style, registry, flag, flag2);
  }

  /**
   * Only the dimension's mode goes into the command, wrapped in a new ControlRef, so a null
   * dimension fails here before anything is queued.
   */
  public static void notifyLayoutSource(GuiCommand command, CtrlDimension dimension, MenuHolder holder, Object value) {
    WindowHandler.getInstance().enqueue(command, new ControlRef(dimension.getMode()), holder, value);
  }

  /**
   * Starts processing of commands queued by the notifyLayout methods.
   */
  public static void flushLayout() {
    WindowHandler.getInstance().startQueueProcessing();
  }

  public static String cropImage(String name) {
    return new WebBrowserMethods().cropImage(name);
  }

  public static void showToastMessage(String name, int duration) {
    new WebBrowserMethods().showToastMessage(name, duration);
  }

  /**
   * Returns null at once while the application reports a location request in progress. Otherwise
   * it tries getLocation(false, timeoutGps) and falls back to getLocation(true, timeoutNet),
   * skipping any attempt whose timeout is zero or less.
   */
  public static Location findLocation(int timeoutGps, int timeoutNet) {
    PlatformCommandHandler platform = new WebBrowserMethods();
    // The flag is read as a field on the CoreApplication instance, not through a method.
    if (!CoreApplication.getInstance().getLocationInProgress) {
      Location location;
      // With timeoutGps 5000 and timeoutNet 0, only the first lookup runs, and a null from it
      // makes the method return null.
      if (timeoutGps > 0) {
        location = platform.getLocation(false, timeoutGps);
      } else {
        location = null;
      }

      if (location != null) {
        return location;
      }

      // Reached only after the first attempt was skipped or gave null; with timeoutGps 0 and
      // timeoutNet 3000, this is the only lookup made.
      if (timeoutNet > 0) {
        return platform.getLocation(true, timeoutNet);
      }
    }

    return null;
  }

  /**
   * All eight arguments, including both transition types and the text, are forwarded in order to a
   * fresh WebBrowserMethods.
   */
  public static void createForm(ControlData control, boolean first, boolean second, boolean third, boolean fourth,
                                       TransitionType type, TransitionType type2, String text) {
    new WebBrowserMethods().createForm(control, first, second, third, fourth, type, type2, text);
  }

  public static void notifyItemChanged(Control control, int value, String text) {
  }

  public static void onPayloadChanged(Object value, Bounds layout) {
  }
}
