/*
 * Horizontally scrolling tab bar bound to a ViewPager. setViewPager creates one tab per adapter
 * page inside a TabStrip child, which draws the selection indicator. It also installs a listener
 * that moves the indicator and the scroll position as pages are swiped, then forwards each event
 * to an optional outside listener. Tapping a tab moves the pager to that page and moves the
 * highlighted background, tracked in selectedTab. setCustomTabView and setContentDescription only
 * affect tabs built by a later setViewPager call.
 */
package com.teltario.robot.homecam.utils.utilitySlidingTab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;

public class SlidingTabLayout extends HorizontalScrollView {
	private Context context;
	private final TabStrip tabStrip;

	/**
	 * Zero means no custom layout, so each tab falls back to createDefaultTabView.
	 */
	private int tabLayoutResId;
	private int titleViewId;

	private int tabPadding;
	private boolean distributeEvenly;

	private ViewPager viewPager;
	/**
	 * The tab currently carrying the highlighted background. TabClickListener clears it before
	 * highlighting the clicked tab.
	 */
	private View selectedTab = null;

	private SparseArray<String> tabDescriptions = new SparseArray<String>();
	/**
	 * Turns false the first time a click moves the selection to a tab with different text. After
	 * that, clicks no longer deselect the old title here.
	 */
	private boolean updateSelectedTabText = true;

	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Builds a centered, wrap-content TextView. Its text size comes from a dimension resource, and
	 * its background is the theme's selectableItemBackground, which gives touch feedback.
	 */
	protected TextView createDefaultTabView() {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								getResources().getDimensionPixelSize(R.dimen.common_tab_textsize));
		textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

		textView.setTextColor(ContextCompat.getColor(getContext(), R.drawable.hc_tab_color_selector));
		textView.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
					outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		
		textView.setPadding(0, 0, 0, 0);
		return textView;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomColorizer(tabColorizer);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setIndicatorColors(colors);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public SlidingTabLayout(Context context) {
		this(context, null);
        this.context = context;
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
        this.context = context;
	}
	
	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
		setHorizontalScrollBarEnabled(false);

		// Stretches the strip to the scroll view's width when the tabs are narrower, so the
		// strip's CENTER gravity can center them.
		setFillViewport(true);

		// Density converts dp to pixels; at density 3.0 the 24 dp padding below becomes 72 px.
		final float density = getResources().getDisplayMetrics().density;
		// tabPadding is the offset kept to the left of a tab when scrolling to it.
		tabPadding = (int) (24 * density);

		tabStrip = new TabStrip(context);
		tabStrip.setGravity(Gravity.CENTER);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		tabLayoutResId = layoutResId;
		titleViewId = textViewId;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs are removed first, so calling this again does not duplicate tabs; passing null
		// leaves the strip empty.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// This replaces any listener already set on the pager. Outside code therefore gets
			// page events through this class's setOnPageChangeListener, which PageChangeListener
			// forwards to.
			viewPager.setOnPageChangeListener(new PageChangeListener());
			populateTabStrip();
		}
	}

	// populate the tab on the top, it means that it has already checked that ViewPager != null first.
	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
    final TabClickListener tabClickListener = new TabClickListener();


		// A custom layout is inflated when tabLayoutResId is set; otherwise the default TextView
		// is used and becomes its own title view.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;

			if (tabLayoutResId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = ((TextView) tabView.findViewById(titleViewId));
			}

			if (tabView == null) {
				tabView = createDefaultTabView();
			}

			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			// A custom layout must contain titleViewId or be a TextView itself, otherwise
			// tabTitleView is null at this point.
			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			String desc = tabDescriptions.get(i, null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}

			tabStrip.addView(tabView);
			// Highlighting looks up R.id.hc_fragment_tab and then titleViewId inside the tab, so
			// this path expects a custom tab layout that contains both.
			if (i == viewPager.getCurrentItem()) {
				setTabSelected(tabView.findViewById(R.id.hc_fragment_tab));
			}
		}
	}

	/**
	 * Stored by tab index and applied only when tabs are next populated.
	 */
	public void setContentDescription(int i, String desc) {
		tabDescriptions.put(i, desc);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			// Scrolls to the pager's current tab once the view is attached, with no swipe offset.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(final int tabIndex, final int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Out-of-range indexes are ignored, including any call made before tabs exist.
		if (tabStripChildCount == 0 || tabIndex < 0
				|| tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// The target is the tab's left edge plus the swipe offset, minus tabPadding unless
			// resting on the first tab. For example, tab 2 at left 400 px with offset 50 px and
			// padding 72 px scrolls to 378.
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure
				// we obey the offset
				targetScrollX -= tabPadding;
			}


            this.scrollTo(targetScrollX, 0);
		}
	}

    /**
     * Gives the tab the highlighted background and sets its title selected, so a state-based text
     * color can show the selection. The tab is also remembered for the next click.
     */
    private void setTabSelected(View tabView) {
        tabView.setBackgroundResource(R.drawable.hc_btn_tab_bg);
        TextView textView = (TextView)tabView.findViewById(titleViewId);
        textView.setSelected(true);
        selectedTab = tabView;
    }

    /**
     * Only the last tab is checked, and only when its title equals the hc_history string; its
     * reminder image is then shown or hidden. In any other case, nothing changes.
     */
    public void setHistoryTab(boolean visible) {
        if (tabStrip.getChildCount() <= 0)
            return;

        View tabHistory = tabStrip.getChildAt(tabStrip.getChildCount() - 1);
        CharSequence tabName = ((TextView)tabHistory.findViewById(R.id.hc_text_fragment_tab)).getText();

        if (tabName.equals(getResources().getString(R.string.hc_history))) {
            ImageView imgReminder = (ImageView) tabHistory.findViewById(R.id.hc_image_fragment_tab);
            if (imgReminder != null) {
                if (visible)
                    imgReminder.setVisibility(View.VISIBLE);
                else
                    imgReminder.setVisibility(View.GONE);
            }
        }
    }


    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the clicked view's index by identity among the strip's children and switches
            // the pager to that page. When the page actually changes, this triggers onPageSelected
            // below.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if ((v == tabStrip.getChildAt(i))) {
                    viewPager.setCurrentItem(i);

                    if (selectedTab != null) {
                        // The old highlight is cleared before setTabSelected applies the new one.
                        // Clicking the already selected tab clears and then reapplies the same
                        // view's background.
                        selectedTab.setBackgroundResource(R.color.hc_colorTransparent);
                        if (updateSelectedTabText) {
                            TextView oldSelected = (TextView) selectedTab.findViewById(titleViewId);
                            TextView newSelected = (TextView) v.findViewById(titleViewId);
                            String oldSelectedText = oldSelected.getText().toString();
                            String newSelectedText = newSelected.getText().toString();
                            // The old title is deselected only when the two texts differ, and at
                            // most once, because updateSelectedTabText then stays false.
                            if (!oldSelectedText.equals(newSelectedText)){
                                oldSelected.setSelected(false);
                                updateSelectedTabText = false;
                            }
                        }
                    }
                    setTabSelected(v.findViewById(R.id.hc_fragment_tab));
                    return;
                }
            }
        }
    }

	/**
	 * Mirrors ViewPager events onto the strip and forwards each one to pageChangeListener after
	 * its own work.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int pageState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			final int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			tabStrip.setSelectedPosition(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// Converts the fractional swipe into pixels of the current tab's width; 0.25 across a
			// 200 px tab adds 50 px to the scroll.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The scroll state is remembered so that onPageSelected can tell whether the pager has
			// settled.
			pageState = state;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int tabPosition) {
			// Only when the pager is idle does this move the indicator and the scroll; while
			// dragging or settling, onPageScrolled keeps them updated.
			if (pageState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setSelectedPosition(tabPosition, 0f);
				scrollToTab(tabPosition, 0);
			}

			final int tabStripChildCount = tabStrip.getChildCount();
			for (int i = 0; i < tabStripChildCount; i++) {
				View tabView = tabStrip.getChildAt(i);
                // Selecting each tab view according to its index leaves exactly the new page's tab
                // selected.
                tabView.setSelected(tabPosition == i);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(tabPosition);
			}
		}

	}

	/**
	 * Supplies the indicator color for a tab position. TabStrip asks for the selected tab's color
	 * and, during a swipe, the next tab's color as well.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

}
