/*
 * Swipeable tutorial whose content depends on the "type" extra: type 3 shows three pages and hands
 * off to NotFindNameEndActivity, while other types take the welcome branch, which fills in five
 * pages only for type 1. Pre-inflated page views go to PageAdapter. A page-change listener keeps
 * the radio-group indicators, the button text colors and the skip/done layout in step with the
 * visible page. The skip button either records completion in shared preferences and returns
 * RESULT_OK, or, for type 3, starts the end screen and finishes only when that returns RESULT_OK
 * under request 200. Once the window gains focus, the indicator buttons are widened to a common
 * width.
 */
package com.teltario.robot.avatar.interduce;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ViewPagerActivity extends AppCompatActivity {

    private ViewPager viewPager;
    /**
     * Page views are inflated once in onCreate. The adapter keeps this same list, so paged-out
     * views are reused, not inflated again.
     */
    private ArrayList<View> pages;
    private Button skipButton;
    private Button nextPageButton;
    /**
     * Read from the launching intent's "type" extra, 0 if absent. The click, page-change and focus
     * handlers all branch on it.
     */
    private int type;
    private RadioGroup radioGroup;
    private final String tag = "ViewPagerActivity";

    public ViewPagerActivity() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        setContentView(R.layout.activity_viewpager);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        skipButton = (Button) findViewById(R.id.skipButton);
        nextPageButton = (Button) findViewById(R.id.nextPageButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 3, skipping does not end the flow: the end screen is started, and this
                // activity closes only from onActivityResult.
                if (type == 3) {
                    Intent intent = new Intent();
                    intent.setClass(ViewPagerActivity.this, NotFindNameEndActivity.class);
                    startActivityForResult(intent, 200);
                } else {
                    // Other types mark the tutorial as done under "first_time_pre"; apply() writes
                    // asynchronously, and then RESULT_OK goes back to the caller. On the last page
                    // this button carries the done label, so finishing the tour also takes this
                    // path.
                    SharedPreferences sp = getSharedPreferences("first_time_pre", MODE_PRIVATE);
                    sp.edit().putBoolean("is_tutorial_done", true).apply();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one page. On the last page showDoneButton hides this button, and
                // ViewPager clamps a position past the last page anyway.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        LayoutInflater lf = getLayoutInflater();
        getLayoutInflater();
        LayoutInflater mInflater = LayoutInflater.from(this);
        String lang = Locale.getDefault().getLanguage();
        Log.d(tag, "lang = " + lang);
        if (type == 3) {
            View page1 = mInflater.inflate(R.layout.not_find_name_first_page, null);
            View page2 = mInflater.inflate(R.layout.not_find_name_second_page, null);
            View page3 = mInflater.inflate(R.layout.not_find_name_third_page, null);
            TextView page1Text = (TextView) page1.findViewById(R.id.content);
            page1Text.setText(Html.fromHtml(getResources().getString(R.string.not_find_name_first_page_content)));
            TextView page2Text = (TextView) page2.findViewById(R.id.content);
            page2Text.setText(Html.fromHtml(getResources().getString(R.string.not_find_name_second_page_content)));
            TextView page3Text = (TextView) page3.findViewById(R.id.content);
            page3Text.setText(Html.fromHtml(getResources().getString(R.string.not_find_name_third_page_content)));
            // Drops the group's first indicator. The listener checks the indicator at the page
            // position, so the remaining indicators must line up with these three pages.
            radioGroup.removeViewAt(0);
            pages = new ArrayList<View>();
            pages.add(page1);
            pages.add(page2);
            pages.add(page3);
        } else {
            View page1 = mInflater.inflate(R.layout.first_time_first_page, null);
            View page2 = mInflater.inflate(R.layout.first_time_second_page, null);
            View page3 = mInflater.inflate(R.layout.first_time_third_page, null);
            View page4 = mInflater.inflate(R.layout.first_time_fourth_page, null);
            View page5 = mInflater.inflate(R.layout.first_time_fifth_page, null);

            ImageView imageView = (ImageView) page1.findViewById(R.id.imageView4);

            // The default locale's language picks the first welcome page's logo: "zh" gets one
            // image and every other language gets the other.
            if (lang.equals("zh")) {
                imageView.setImageResource(R.drawable.asus_zenbomobile_cn_pic_logo_cn);
            } else {
                imageView.setImageResource(R.drawable.asus_zenbomobile_cn_pic_logo);
            }


            RadioButton radioButton1 = (RadioButton) lf.inflate(R.layout.test_radio_button, null);
            RadioButton radioButton2 = (RadioButton) lf.inflate(R.layout.test_radio_button, null);

            pages = new ArrayList<View>();
            // Only type 1 fills the list; any other non-3 type hands the adapter an empty list.
            if (type == 1) {
                pages.add(page1);
                pages.add(page2);
                pages.add(page3);
                pages.add(page4);
                pages.add(page5);
            }
        }
        PageAdapter pageAdapter = new PageAdapter(pages);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(0);
        // All work happens in onPageScrolled, which fires repeatedly while a drag moves and
        // settles, with i being the leftmost visible page. So the indicator and button state
        // follow the page even before a selection completes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int positionOffsetPixels) {
                // Checking indicator i makes the radio group uncheck the others, so a single
                // indicator tracks the page.
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                radioButton.setChecked(true);
                // Indicators from 1 onward are re-enabled on every scroll. This undoes the page 0
                // disabling below once the user moves off that page.
                for (int j = 1; j < radioGroup.getChildCount(); j++) {
                    radioGroup.getChildAt(j).setEnabled(true);
                }

                // Button colors and the skip/done layout change only for the five-page type 1
                // tour; each case number is a page position.
                if (type == 1) {
                    switch (i) {
                        case 0:
                            for (int j = 1; j < radioGroup.getChildCount(); j++) {
                                radioGroup.getChildAt(j).setEnabled(false);//防止用戶在導入頁點擊radioButton
                            }
                            setButtonsWhite();
                            break;
                        case 1:
                            setButtonsDark();
                            break;
                        case 2:
                            setButtonsDark();
                            // Pages 2 and 3 restore the skip layout. This matters when the user
                            // swipes back from the last page, where the done layout was shown.
                            showSkipButton();
                            break;
                        case 3:
                            setButtonsDark();
                            showSkipButton();
                            break;
                        case 4:
                            setButtonsDark();
                            // On the last page the skip button becomes the done button but keeps
                            // the skip click handler.
                            showDoneButton();
                            break;
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    // White button text for the first page
    private void setButtonsWhite() {
        // The buttons are looked up again in the content view instead of read from the fields;
        // both refer to the same views set in onCreate.
        Button skipButton = (Button) ViewPagerActivity.this.findViewById(R.id.skipButton);
        Button nextPageButton = (Button) ViewPagerActivity.this.findViewById(R.id.nextPageButton);
        assert skipButton != null;
        skipButton.setTextColor(Color.parseColor("#ffffff"));
        nextPageButton.setTextColor(Color.parseColor("#ffffff"));
    }

    private void setButtonsDark() {
        Button skipButton = (Button) ViewPagerActivity.this.findViewById(R.id.skipButton);
        Button nextPageButton = (Button) ViewPagerActivity.this.findViewById(R.id.nextPageButton);
        if (skipButton != null) {
            skipButton.setTextColor(Color.parseColor("#02122e"));
            nextPageButton.setTextColor(Color.parseColor("#02122e"));
        }
    }

    // Gives every radio button the measured width of the widest one
    private void equalizeRadioButtonWidths() {
        View[] radioButtons = new View[5];
        radioButtons[0] = ViewPagerActivity.this.findViewById(R.id.radioButton);
        radioButtons[1] = ViewPagerActivity.this.findViewById(R.id.radioButton2);
        radioButtons[2] = ViewPagerActivity.this.findViewById(R.id.radioButton3);
        radioButtons[3] = ViewPagerActivity.this.findViewById(R.id.radioButton4);
        radioButtons[4] = ViewPagerActivity.this.findViewById(R.id.radioButton5);

        int[] widths = new int[5];
        // UNSPECIFIED specs measure each button at its natural content size, regardless of its
        // current layout width.
        int desiredWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int desiredHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        radioButtons[0].measure(desiredWidthSpec, desiredHeightSpec);
        widths[0] = radioButtons[0].getMeasuredWidth();
        radioButtons[1].measure(desiredWidthSpec, desiredHeightSpec);
        widths[1] = radioButtons[1].getMeasuredWidth();
        radioButtons[2].measure(desiredWidthSpec, desiredHeightSpec);
        widths[2] = radioButtons[2].getMeasuredWidth();
        radioButtons[3].measure(desiredWidthSpec, desiredHeightSpec);
        widths[3] = radioButtons[3].getMeasuredWidth();
        radioButtons[4].measure(desiredWidthSpec, desiredHeightSpec);
        widths[4] = radioButtons[4].getMeasuredWidth();

        // Sorting ascending leaves the widest at index 4. For example, widths 40, 52, 48, 40, 44
        // sort to 40, 40, 44, 48, 52, and every button gets 52.
        Arrays.sort(widths);

        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i] != null) {
                ViewGroup.LayoutParams params = radioButtons[i].getLayoutParams();
                params.width = widths[4];
                radioButtons[i].setLayoutParams(params);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs whenever the window gains focus, once the buttons are attached. It is skipped for
        // type 3, where the group's first child was removed.
        if (hasFocus && type != 3) {
            equalizeRadioButtonWidths();
        }
    }


    /**
     * Serves the fixed list of pre-built views. instantiateItem attaches the view for a position
     * and returns the view itself as the page key, destroyItem detaches it, and isViewFromObject
     * matches by identity.
     */
    public class PageAdapter extends PagerAdapter {
        private List<View> pageViews;

        public PageAdapter(List<View> pages) {
            pageViews = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching is required because the same view object is added again when its page
            // returns, and a view that still has a parent cannot be added to another container.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void showDoneButton(){
        // Anchors the skip button to the parent's end edge instead of its start edge, relabels it
        // as done and hides the next button. INVISIBLE keeps the hidden button's space in the
        // layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        skipButton.setLayoutParams(params);
        skipButton.setText(getResources().getString(R.string.first_time_done));
        nextPageButton.setVisibility(View.INVISIBLE);
    }

    private void showSkipButton(){
        // A hidden next button means the done layout is showing. So the layout is reverted only
        // once, and repeated scroll callbacks on pages 2 and 3 change nothing.
        if (nextPageButton.getVisibility() == View.INVISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            skipButton.setLayoutParams(params);
            skipButton.setText(getResources().getString(R.string.skip));
            nextPageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when NotFindNameEndActivity's done button returns RESULT_OK for request 200.
        // Passing RESULT_OK on lets NotFindNameStartActivity close as well.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
