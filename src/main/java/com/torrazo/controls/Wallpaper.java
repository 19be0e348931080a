/*
 * An ImageView drawn behind the other views of a given parent: it inserts itself as the parent's
 * first child and uses matrix scaling. From API 16 on it is hidden from accessibility, and it
 * reports long clicks as a press on the parent. Each time it gets a non-zero size,
 * GuiUtils.updateBackground is called for the parent with the new width and height.
 */
package com.torrazo.controls;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrazo.unipaas.gui.low.ControlEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;

public class Wallpaper extends ImageView {

  ViewGroup parentView = null;

  public Wallpaper(Context context, ViewGroup parentView) {
    super(context);

    this.parentView = parentView;

    setup();
  }

  private void setup() {
    ImageView.ScaleType st = ImageView.ScaleType.MATRIX;
    setScaleType(st);

    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View arg0) {
        try {
          ControlEventHandler.getInstance().press(parentView, null);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Returning true consumes the long click, even when the press failed.
        return true;
      }
    });
    if (Build.VERSION.SDK_INT >= 16) {
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    parentView.addView(this, 0); // behind the parent's other views: it is their background
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // A zero width or height skips the update.
    if (w > 0 && h > 0)
      GuiUtils.updateBackground(parentView, false, w, h);
  }
}
