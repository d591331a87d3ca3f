package com.drasazo;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Makes the pager view: a frame that shows one page, its current item, at a time.
 */
public final class PagerViewViewManager {
  public String getName() {
    return "PagerView";
  }

  public PagerView createViewInstance(Context context) {
    return new PagerView(context);
  }

  public static final class PagerView extends FrameLayout {
    private int currentItem;

    public PagerView(Context context) {
      super(context);
    }

    public int getCurrentItem() {
      return currentItem;
    }

    /** Shows the page at index and hides the others. */
    public void setCurrentItem(int index) {
      currentItem = index;
      for (int page = 0; page < getChildCount(); page++) {
        getChildAt(page).setVisibility(page == index ? View.VISIBLE : View.GONE);
      }
    }

    @Override
    public void onViewAdded(View child) {
      super.onViewAdded(child);
      setCurrentItem(currentItem);
    }
  }
}
