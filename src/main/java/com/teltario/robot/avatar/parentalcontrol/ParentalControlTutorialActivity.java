/*
 * Runs a four-page swipe tutorial with a radio-button page indicator, a Skip button and a Next
 * button. The pages are inflated once and handed to PageListAdapter, which adds and removes those
 * same View objects in the pager. On each scroll callback the indicator and buttons are restyled
 * for the current page. The last page turns Skip into Done on the right and hides Next, and the
 * third page restores them. Skip or Done stores isFirst=false in the default preferences and opens
 * the parental-control page, while back opens the home page.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParentalControlTutorialActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private RadioGroup indicatorGroup;
    private Button skipButton;
    private Button nextPageButton;
    private ArrayList<View> pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicatorGroup = (RadioGroup) findViewById(R.id.radiogroup);
        skipButton = (Button) findViewById(R.id.skipButton);
        nextPageButton = (Button) findViewById(R.id.nextPageButton);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both Skip and Done reach this listener, because showDoneLayout only relabels and
                // moves the same button.
                PreferenceManager.getDefaultSharedPreferences(ParentalControlTutorialActivity.this).edit().putBoolean("isFirst", false).apply();
                CommonUtils2.openParentalControlPage(ParentalControlTutorialActivity.this, "");
            }
        });

        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward one page. On the last page Next is hidden by showDoneLayout.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        // Indicator children after index 3 are hidden, which leaves one indicator per page. Every
        // child gets the custom radio drawable.
        for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
            if (i > 3){
                RadioButton rb = (RadioButton) indicatorGroup.getChildAt(i);
                rb.setVisibility(View.GONE);
            }

            RadioButton rb = (RadioButton) indicatorGroup.getChildAt(i);
            rb.setButtonDrawable(R.drawable.robot_parental_control_radio_bg);
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        LayoutInflater from = LayoutInflater.from(this);
        View page1 = from.inflate(R.layout.robot_parentalcontrol_tutorial_activity_page1, null);
        View page2 = from.inflate(R.layout.robot_parentalcontrol_tutorial_activity_page2, null);
        View page3 = from.inflate(R.layout.robot_parentalcontrol_tutorial_activity_page3, null);
        View page4 = from.inflate(R.layout.robot_parentalcontrol_tutorial_activity_page4, null);
        pages = new ArrayList<>();
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);
        pages.add(page4);
        viewPager.setAdapter(new PageListAdapter(pages));
        viewPager.setCurrentItem(0);
        // The styling runs in onPageScrolled, so it fires repeatedly during a swipe, with position
        // being the leftmost page currently shown.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Checking one child of the RadioGroup unchecks the others.
                RadioButton rb = (RadioButton) indicatorGroup.getChildAt(position);
                rb.setChecked(true);

                // All indicators except the first are re-enabled each time. Case 0 then disables
                // them again, so on the first page only the first indicator is enabled.
                for (int i = 1; i < indicatorGroup.getChildCount(); i++) {
                    RadioButton old = (RadioButton) indicatorGroup.getChildAt(i);
                    old.setEnabled(true);
                }

                switch (position) {
                    case 0:
                        for (int i = 1; i < indicatorGroup.getChildCount(); i++) {
                            RadioButton old = (RadioButton) indicatorGroup.getChildAt(i);
                            old.setEnabled(false);
                        }
                        applyFirstPageStyle();
                        break;
                    case 1:
                        applyLightTextStyle();
                        break;
                    case 2:
                        applyLightTextStyle();
                        // showSkipLayout acts only when Next is hidden, which means coming back
                        // from the last page.
                        showSkipLayout();
                        break;
                    case 3:
                        applyLightTextStyle();
                        showDoneLayout();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CommonUtils2.openHomePage(ParentalControlTutorialActivity.this, "");
    }

    /**
     * Sets both buttons' text to white, as applyLightTextStyle also does.
     */
    private void applyFirstPageStyle() {
        Button skipButton = (Button) findViewById(R.id.skipButton);
        Button nextButton = (Button) findViewById(R.id.nextPageButton);
        assert skipButton != null;

        skipButton.setTextColor(Color.parseColor("#ffffff"));
        nextButton.setTextColor(Color.parseColor("#ffffff"));
    }

    private void applyLightTextStyle() {
        Button skipButton = (Button) findViewById(R.id.skipButton);
        Button nextButton = (Button) findViewById(R.id.nextPageButton);

        if (skipButton != null) {
            skipButton.setTextColor(Color.parseColor("#ffffff"));
            nextButton.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Measures each of the four indicator buttons without constraints, sorts the widths and gives
     * every button the largest one. Example: widths 40, 52, 48 and 44 sort to [40,44,48,52], so
     * all four get width 52.
     */
    private void equalizeRadioButtonWidths() {
        View[] radioButtons = new View[4];
        radioButtons[0] = findViewById(R.id.radioButton);
        radioButtons[1] = findViewById(R.id.radioButton2);
        radioButtons[2] = findViewById(R.id.radioButton3);
        radioButtons[3] = findViewById(R.id.radioButton4);

        int[] width = new int[radioButtons.length];

        radioButtons[0].measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        width[0] = radioButtons[0].getMeasuredWidth();

        radioButtons[1].measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        width[1] = radioButtons[1].getMeasuredWidth();

        radioButtons[2].measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        width[2] = radioButtons[2].getMeasuredWidth();

        radioButtons[3].measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        width[3] = radioButtons[3].getMeasuredWidth();

        Arrays.sort(width);

        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i] != null) {
                ViewGroup.LayoutParams lp = radioButtons[i].getLayoutParams();
                lp.width = width[3];
                radioButtons[i].setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Called whenever the window gains focus, by which point the views exist, so the widths
        // are re-equalized each time focus returns.
        if (hasFocus) equalizeRadioButtonWidths();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Moves Skip to the end edge, relabels it Done and hides Next. showSkipLayout undoes each of
     * these steps.
     */
    private void showDoneLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skipButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        skipButton.setLayoutParams(params);
        skipButton.setText(getResources().getString(R.string.first_time_done));
        nextPageButton.setVisibility(View.INVISIBLE);
    }

    private void showSkipLayout() {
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
        // A result for request code 200 with RESULT_OK finishes the tutorial and passes RESULT_OK
        // back to the caller.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Serves prebuilt views. instantiateItem adds the stored View and returns it as the page key,
     * so isViewFromObject is an identity check. destroyItem only detaches the view, and the list
     * keeps it so the view can be added again later.
     */
    public class PageListAdapter extends PagerAdapter {
        private List<View> pages;

        public PageListAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((View) object));
        }
    }
}
