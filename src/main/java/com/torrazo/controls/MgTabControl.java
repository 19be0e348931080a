/*
 * Hosts a strip of tabs above a ViewPager and maps each tab position to a reusable TabPage view.
 * The tab order is kept in TabPageAdapter as strings of 1-based page numbers. Each position yields
 * a TabFragment that parses its string, grows the shared tabPages list if needed, and wraps that
 * page's container view. setTabPageOrder and setLayerOrder change the order and redraw the
 * SlidingTabLayout, while the color methods tint the strip from the hosting EmptyWindow's colors.
 * Focus changes go to TabEventHandler, with a flag that skips the focus gain the control causes
 * itself.
 */
package com.torrazo.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlLayout;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TabEventHandler;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.ViewTag;

import app.common.DefaultColors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Must be inflated from a layout holding views with ids sliding_tabs and viewpager, with the pager
 * as a direct child, because onFinishInflate and TabFragment look them up that way.
 */
public class MgTabControl extends LinearLayout implements Controls.com.torrazo.support.ControlFocusListener {
    /**
     * The hosting activity, taken from the constructor's Context; its support fragment manager
     * backs the pager adapter.
     */
    private final EmptyWindow window;
    private int tabIconSize = 30; /** tab icon size in DP */
    public boolean enabled = true;
    private TabPageAdapter tabPageAdapter;
    SlidingTabLayout slidingTabLayout = null;
    /**
     * Index i holds page number i+1; in this class the list only grows, from setTabPageOrder and
     * TabFragment.onCreateView.
     */
    ArrayList<TabPage> tabPages = new ArrayList<TabPage>();
    MgColor backColor;
    MgColor foregroundColor;
    private ImageList imageList = null;
    private ViewPager viewPager;
    /**
     * Stays -1 until setMagicSelectedIndex is called; this class only stores and returns it.
     */
    private int magicSelectedIndex = -1;
    private int[] imageListIndexes = null;
    /**
     * Tab titles as last passed to setTabPageOrder; empty at start, which allTabNamesEmpty treats
     * as all blank.
     */
    String[] tabOrder = new String[]{};

    boolean suppressFocus = false;

    /**
     * Uses fontColor unless it is null or a system color; otherwise the window title color, or
     * black, comes from createTabTextColors. The chosen color drives both the selection indicator
     * and the tab text.
     */
    public void applyTabColors(MgColor fontColor) {
        int forgroundColorRGB;
        if (fontColor != null && !fontColor.getSystemColorSet()) {
            forgroundColorRGB = Color.argb(fontColor.getAlpha(),
                    fontColor.getRed(), fontColor.getGreen(), fontColor.getBlue());
        } else {
            forgroundColorRGB = createTabTextColors().getDefaultColor();
        }

        TypedValue typedValueForeGroundColor = new TypedValue();
        this.getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValueForeGroundColor, true);
        final int foregroundColor = typedValueForeGroundColor.data;
        // 38 of 255 gives the dividers about 15% opacity; a black theme foreground yields a
        // divider color of 0x26000000.
        final int alpha = 38;
        final int forgroundColorRGBFinal = forgroundColorRGB;
        slidingTabLayout
                .setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                    @Override
                    public int getIndicatorColor(int position) {
                        return forgroundColorRGBFinal;
                    }

                    @Override
                    public int getDividerColor(int position) {
                        return Color.argb(alpha,
                                Color.red(foregroundColor),
                                Color.green(foregroundColor),
                                Color.blue(foregroundColor));
                    }
                });

        slidingTabLayout.setTabsForegroundColor(forgroundColorRGB);
    }

    /**
     * Null is ignored. A system or resolved color is not stored: the strip takes the window
     * background from getBackgroundDrawable, so getBackColor keeps its earlier value.
     */
    public void setTabBackColor(MgColor backColor) {
        if (backColor != null) {
            if ((backColor.getSystemColorSet() || backColor.getResolved())) {
                GuiUtils.setBackgroundCompat(slidingTabLayout,
                        getBackgroundDrawable());
            } else {
                this.backColor = backColor;
                applyBackColor();
            }
        }
    }

    /**
     * The context must be an EmptyWindow, or the cast throws ClassCastException.
     */
    public MgTabControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        window = (EmptyWindow) context;
    }

    /**
     * Falls back to DefaultColors.GREY_BORDER when the window has no background color or it is a
     * system color.
     */
    public Drawable getBackgroundDrawable() {

        MgColor backColor = ((EmptyWindow) this.getContext()).getBackgroundColor();
        if (backColor != null && !backColor.getSystemColorSet()) {
            return new ColorDrawable(Color.argb(backColor.getAlpha(), backColor.getRed(), backColor.getGreen(), backColor.getBlue()));
        } else {
            return new ColorDrawable(DefaultColors.GREY_BORDER);
        }
    }

    public MgColor getBackColor() {
        return this.backColor;
    }

    @Override
    public void onControlFocusChanged(boolean focusGot) {
        if (focusGot) {
            if (!suppressFocus)
                TabEventHandler.getInstance().gotFocus(this, null);


            suppressFocus = false;

        } else {
            // Losing focus sets suppressFocus, so the next focus gain, which may come from this
            // method's own focus request, does not fire gotFocus; the flag is cleared on
            // that gain.
            suppressFocus = true;

            // Block descendants so that the pager itself takes the focus
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.viewPager.requestFocus();
            // Descendant focus is allowed again right after the request, so later focus can reach
            // controls on the pages.
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    public MgColor getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Holds the tab order as strings of 1-based page numbers; the fragment at each position shows
     * the page its string names.
     */
    public static class TabPageAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> tabNames = new ArrayList<String>();

        public TabPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed; the fragment maps it to a page through tabNames when
            // its view is created, so a changed order is picked up when fragments are recreated.
            Fragment fragment = new TabFragment();
            Bundle args = new Bundle();
            args.putInt(TabFragment.TAB_INDEX, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because SlidingTabLayout draws its own titles from populateTabs.
            return "";
        }

        public ArrayList<String> getTabNames() {
            return tabNames;
        }

        public void setTabNames(String[] tabNames) {
            // Copies the array into a new list, so later changes to the caller's array are not
            // seen.
            this.tabNames = new ArrayList<String>(Arrays.asList(tabNames));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and recreate every page on
            // notifyDataSetChanged, which is how a new order takes effect.
            return POSITION_NONE;
        }
    }

    public static class TabFragment extends Fragment {
        private static final String TAB_INDEX = "TAB_INDEX";
        MgTabControl mgTabControl;
        private int pageNumber;

        private int tabIndex;
        public int getPageNumber() {
            return pageNumber;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The container is the ViewPager, whose parent must be this MgTabControl.
            mgTabControl = (MgTabControl) container.getParent();
            tabIndex = args.getInt(TAB_INDEX);
            // Example: tabNames ["3","1","2"] at position 0 gives pageNumber 3. Names must parse
            // as integers of at least 1, or valueOf throws or the get below is out of range.
            pageNumber = Integer.valueOf(mgTabControl.getTabPageAdapter().tabNames.get(tabIndex));

            // Creates missing pages up to pageNumber; with one page and pageNumber 3 it adds pages
            // 2 and 3, each given an empty-Rect ControlLayout as its text style.
            while (mgTabControl.getTabPages().size() < pageNumber) {
                final TabPage pageView = new TabPage(mgTabControl.getContext(), mgTabControl);
                mgTabControl.getTabPages().add(pageView);
                ViewTag viewTag = (ViewTag) pageView.getTag();
                viewTag.setTextStyle(new ControlLayout(pageView, new Rect(), false));
            }

            // A fresh FrameLayout per fragment lets the same container view move between fragment
            // instances, since onDestroy detaches it.
            FrameLayout gridFrameLayout = new FrameLayout(mgTabControl.getContext());
            gridFrameLayout.addView(mgTabControl.getTabPages().get(pageNumber - 1).getContainerView());
            return gridFrameLayout;
        }

        @Override
        public void onDestroy() {
            // The container view is removed so it has no parent when a later fragment adds it
            // again; addView throws IllegalStateException for a child that still has a parent.
            FrameLayout gridParentLayout = (FrameLayout) mgTabControl.getTabPages().get(getPageNumber() - 1).getContainerView().getParent();
            gridParentLayout.removeView(mgTabControl.getTabPages().get(getPageNumber() - 1).getContainerView());
            if (gridParentLayout.getParent() != null) {
                ((ViewGroup) gridParentLayout.getParent()).removeAllViews();
            }
            mgTabControl = null;
            super.onDestroy();
        }
    }

    /**
     * Does nothing until setTabBackColor has stored a non-system color.
     */
    public void applyBackColor() {
        if (getBackColor() != null)
            GuiUtils.setBackgroundCompat(slidingTabLayout, new ColorDrawable(
                            Color.argb(backColor.getAlpha(), backColor.getRed(), backColor.getGreen(),
                                    backColor.getBlue()))
            );
    }

    public boolean shouldShowTabs() {

        // Tabs show if any title is non-empty or the control's ViewTag has a name; the tag must be
        // a ViewTag.
        return !allTabNamesEmpty() || ((com.torrazo.unipaas.gui.low.ViewTag) getTag()).getName() != null;
    }

    /**
     * Returns true for an empty order; only an exact "" counts as blank, so a title of one space
     * makes this false.
     */
    public boolean allTabNamesEmpty() {
        boolean allBlank = true;
        for (int i = 0; i < tabOrder.length; i++) {
            if (!tabOrder[i].equals("")) {
                allBlank = false;
                break;
            }
        }
        return allBlank;

    }

    public ImageList getImageList() {
        return imageList;
    }

    public int[] getImageListIndexes() {
        return imageListIndexes;
    }

    public int getMagicSelectedIndex() {
        return magicSelectedIndex;
    }

    public SlidingTabLayout getSlidingTabLayout() {
        return slidingTabLayout;
    }

    public TabPageAdapter getTabPageAdapter() {
        return tabPageAdapter;
    }

    public ArrayList<TabPage> getTabPages() {
        return tabPages;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabPageAdapter = new TabPageAdapter(window.getSupportFragmentManager());

        // Child views exist only once inflation ends, so the strip and pager are wired here rather
        // than in the constructor.
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setMgTabControl(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(getTabPageAdapter());
        // The pager already has its adapter when it is handed to the strip.
        slidingTabLayout.setViewPager(viewPager);

        // Default strip background until setTabBackColor or applyBackColor replaces it.
        GuiUtils.setBackgroundCompat(slidingTabLayout, new ColorDrawable(
                        DefaultColors.GREY_BORDER)
        );
    }

    /**
     * Four state specs; createTabTextColors maps each to the same color, so the tab text color
     * does not change with state.
     */
    private static final int[][] NORMAL = new int[][]{
            {android.R.attr.state_enabled},
            {-android.R.attr.state_enabled},   // Disabled
            {-android.R.attr.state_checked},    // Unchecked
            {android.R.attr.state_pressed}
    };

    public ColorStateList createTabTextColors() {

        // Uses the window's title text color, or opaque black when that is null.
        MgColor tabTextColor = ((EmptyWindow) this.getContext()).getTitleTextColor();
        int textColor = Color.BLACK;
        if (tabTextColor != null) {
            textColor = (Color.argb(tabTextColor.getAlpha(), tabTextColor.getRed(), tabTextColor.getGreen(),
                    tabTextColor.getBlue()));
        }
        final int colorPrimaryDark = textColor;
        return new ColorStateList(
                NORMAL,
                new int[]{
                        colorPrimaryDark,
                        colorPrimaryDark,
                        colorPrimaryDark,
                        colorPrimaryDark
                });
    }

    /**
     * Sets image list to tab control
     * 
     * @param imageList
     */
    public void setImageList(ImageList imageList) {
        // Each entry must be a BitmapDrawable. It is replaced in the same list by a square copy
        // tabIconSize dp wide, converted to pixels, and the tabs are then rebuilt with the current
        // order.
        this.imageList = imageList;
        // Image resize
        int iconSize = ImageUtils.dpToPx(tabIconSize);
        for (int i = 0; i < this.imageList.size(); i++) {
            BitmapDrawable imageDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(((BitmapDrawable) this.imageList.get(i)).getBitmap(), iconSize, iconSize, false));
            // When we create scaled bitmap we should save density parameter to
            // accurately show later
            imageDrawable.setTargetDensity(imageDrawable.getBitmap().getDensity());
            this.imageList.set(i, imageDrawable);
        }
        setTabPageOrder(tabOrder);
    }

    public void setImageListIndexes(int[] imageListIndexes) {
        this.imageListIndexes = imageListIndexes;
        // Tabs are rebuilt only when an image list is already set.
        if (getImageList() != null) {
            this.setTabPageOrder(tabOrder);
        }
    }

    public void setLayerOrder(String[] tabOrder) {
        // An empty order resets tabNames to "1" through the page count, so three pages give
        // ["1","2","3"]; otherwise the given strings become the order. The titles redrawn are the
        // stored tabOrder, not the argument, and only when it is non-empty.
        if (tabOrder.length == 0) {
            getTabPageAdapter().tabNames.clear();

            for (int i = 0; i < getTabPages().size(); i++) {
                getTabPageAdapter().tabNames.add(String.valueOf(i + 1));
            }
            getTabPageAdapter().notifyDataSetChanged();
            if (this.tabOrder.length > 0) {
                slidingTabLayout.populateTabs(this.tabOrder);
            }
        } else {
            getTabPageAdapter().setTabNames(tabOrder);
            getTabPageAdapter().notifyDataSetChanged();
            if (this.tabOrder.length > 0) {
                slidingTabLayout.populateTabs(this.tabOrder);
            }
            // Hands focus back to the control GuiUtils reports as focused once the pages are
            // rebuilt.
            if (GuiUtils.getFocusedControl() != null) {
                GuiUtils.getFocusedControl().requestFocus();
            }
        }
    }

    public void setMagicSelectedIndex(int magicSelectedIndex) {
        this.magicSelectedIndex = magicSelectedIndex;
    }

    public void setTabPageOrder(String[] tabOrd) {
        // Stores the titles, shows or hides the strip, then adds pages until there is one per
        // title.
        this.tabOrder = tabOrd;
        if (!shouldShowTabs()) {
            slidingTabLayout.setVisibility(GONE);
        } else {
            slidingTabLayout.setVisibility(VISIBLE);
        }
        // Example: three titles, one page and tabNames ["1"] add pages 2 and 3 and names "2" and
        // "3", each posting its own refresh. A name is added only when tabNames is shorter than
        // the page list, so an order set by setLayerOrder is kept.
        while (getTabPages().size() < tabOrder.length) {
            final TabPage pageView = new TabPage(this.getContext(), this);
            getTabPages().add(pageView);
            ViewTag viewTag = (ViewTag) pageView.getTag();
            viewTag.setTextStyle(new ControlLayout(pageView, new Rect(), false));
            if (getTabPageAdapter().tabNames.size() < getTabPages().size()) {
                getTabPageAdapter().tabNames.add(String.valueOf(getTabPages().size()));
                notifyAdapterChanged();
            }
        }
        slidingTabLayout.populateTabs(tabOrder);

    }

    public void setSelectedNavigationItem(int position) {
    }

    /**
     * Posts to the main looper so the refresh runs on the UI thread after the current call
     * returns, even when called from that thread; several calls post several refreshes.
     */
    private void notifyAdapterChanged() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                MgTabControl.this.getTabPageAdapter().notifyDataSetChanged();
            }
        };
        new Handler(Looper.getMainLooper()).post(task);
    }

}
