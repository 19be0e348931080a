/*
 * A SwipeRefreshLayout whose enabled state also depends on a separate flag, set through
 * setMagicEnabled.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MgSwipeRefreshLayout extends SwipeRefreshLayout {
  // swipe to refresh is enabled only when it was explicitly allowed via setMagicEnabled
  private boolean magicEnabled = false;
  
  public MgSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public boolean getMagicEnabled() {
    return magicEnabled;
  }
  
  @Override
  public void setEnabled(boolean enabled) {
     // E.g. setEnabled(true) while magicEnabled is false enables nothing; setMagicEnabled does not
     // reapply the state, so setEnabled must be called again afterwards.
     super.setEnabled(enabled && magicEnabled);
  }

 
  public void setMagicEnabled(boolean enabled) {
    this.magicEnabled = enabled;
  }
}
