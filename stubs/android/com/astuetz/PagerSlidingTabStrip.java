// Stand-in for the PagerSlidingTabStrip library, whose served build needs the old support
// library: a scrolling row of text tabs, one per page of an androidx ViewPager. Tapping a tab
// shows its page, and the current page's tab is drawn bold and underlined, the others faded.
package com.astuetz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private ViewPager pager;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildTabs();
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows one tab per page of the pager's adapter, which must be set first. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("The ViewPager has no adapter.");
        }
        adapter.registerDataSetObserver(adapterObserver);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markCurrent();
            }
        });
        rebuildTabs();
    }

    private void rebuildTabs() {
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) return;
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabs.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        markCurrent();
    }

    /**
     * The current tab is marked only when a page is selected, with bold, underlined, full-opacity
     * text. The library instead draws an indicator bar under the current tab in onDraw, and that
     * bar slides with the pager's scroll offset.
     */
    private void markCurrent() {
        int current = pager.getCurrentItem();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean selected = i == current;
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            int flags = tab.getPaintFlags();
            tab.setPaintFlags(selected ? flags | Paint.UNDERLINE_TEXT_FLAG
                                       : flags & ~Paint.UNDERLINE_TEXT_FLAG);
            tab.setAlpha(selected ? 1f : 0.7f);
            tab.setSelected(selected);
        }
        final View currentTab = tabs.getChildAt(current);
        if (currentTab != null) {
            post(() -> smoothScrollTo(Math.max(0, currentTab.getLeft()
                    - (getWidth() - currentTab.getWidth()) / 2), 0));
        }
    }
}
