/*
 * Shows a swipeable pager of the photos passed in the launching intent, with a top bar (back
 * button and an "n/total" label) and a bottom bar of delete, share and download buttons. onCreate
 * reads the list under "imageUrl" and the start index under "position", builds one
 * MulPhotoDetailFragment per page through the inner adapter, and wires the buttons. Delete asks
 * for confirmation, then deletePhoto calls the server file API and, on an "OK" status, returns the
 * deleted index to the caller and closes the screen. toggleBars shows or hides both bars together.
 */
package com.teltario.robot.multimediashare.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.Utils.MediaFileStore;
import com.teltario.robot.multimediashare.Utils.MediaItem;
import com.teltario.robot.multimediashare.fragment.MulPhotoDetailFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MulPhotoDetailActivity extends FragmentActivity {

    private ViewPager viewPager;
    private PhotoDetailPagerAdapter pagerAdapter;
    private ArrayList<MediaItem> photos = new ArrayList<>();
    private int position;
    private TextView pageIndexText;
    private ImageButton backButton;
    private View deleteButton, shareButton, downloadButton;
    private RelativeLayout topBar, bottomBar;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mul_photo_detail_pager);

        position = getIntent().getIntExtra("position", 0);
        // The intent must carry this list, because photos.size() below reads it without a null
        // check.
        photos = (ArrayList<MediaItem>) getIntent().getSerializableExtra("imageUrl");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPx = metrics.heightPixels;
        int widthPx = metrics.widthPixels;
        int maxPx = (heightPx > widthPx) ? heightPx : widthPx;
        int initDisplayPx = maxPx/2;
        // The page count is fixed here from the list size, so the pager's length does not follow
        // later changes to photos.
        pagerAdapter = new PhotoDetailPagerAdapter(getSupportFragmentManager(), photos.size());
        viewPager = (ViewPager) findViewById(R.id.mul_photo_detail_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages alive on each side of the current one, so neighbouring photos are
        // already laid out when the user swipes to them.
        viewPager.setOffscreenPageLimit(2);
        // ViewPager clamps an out-of-range start index, so a "position" past the end opens the
        // last photo.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
               // position is the leftmost visible page, shown 1-based: page index 2 of 5 shows
               // "3/5". pageIndexText is assigned later in onCreate, before any scroll event can
               // arrive.
               pageIndexText.setText((position + 1) + "/" + photos.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {

            }
        });

        deleteButton = (View) findViewById(R.id.mul_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnalyticsTracker.sendEvent(MulPhotoDetailActivity.this, "MultiMedia",
                        "Delete", "Delete Image", null);
                CustomDialogBuilder builder = new CustomDialogBuilder(MulPhotoDetailActivity.this);
                builder.setTitleColor(R.color.robot_dialog_text);
                builder.setPositiveButtonColor(R.color.robot_dialog_text);
                builder.setNegativeButtonColor(R.color.robot_dialog_text);
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The index is read from the pager when OK is pressed, not when
                                // the dialog opened.
                                deletePhoto(viewPager.getCurrentItem());
                            }
                        });
                builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

                builder.setMessageText(getResources().getString(R.string.mul_photo_delete_text));
                builder.show();

            }
        });
        shareButton = (View) findViewById(R.id.mul_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("aa","share");

            }
        });
        downloadButton = (View) findViewById(R.id.mul_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes the current page's getThumbnail() and getDuration() values to
                // downloadAndSaveImage, then logs the event and closes the screen.
                MediaFileStore mediaFileStore = new MediaFileStore(MulPhotoDetailActivity.this);
                mediaFileStore.downloadAndSaveImage(getApplicationContext(),
                        photos.get((viewPager.getCurrentItem())).getThumbnail(),
                        photos.get((viewPager.getCurrentItem())).getDuration());
                AnalyticsTracker.sendEvent(MulPhotoDetailActivity.this, "MultiMedia",
                        "Download", "Download Image", null);
                finish();
            }
        });

        pageIndexText = (TextView) findViewById(R.id.mul_photo_detail_textView);
        backButton = (ImageButton) findViewById(R.id.mul_photo_detail_back);
        // SRC_ATOP keeps the back icon's shape and replaces its colour with the fixed tint.
        backButton.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // toggleBars uses both bars, so it must not run before onCreate has looked them up.
        topBar=(RelativeLayout)findViewById(R.id.mul_photo_detail_top);
        bottomBar=(RelativeLayout)findViewById(R.id.mul_long_press_tab_bar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter may destroy fragments that leave the offscreen range and keep only
     * their saved state, so getItem can be called again for the same index.
     */
    private class PhotoDetailPagerAdapter extends FragmentStatePagerAdapter {
        private final int count;

        public PhotoDetailPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return MulPhotoDetailFragment.newInstance(photos.get(position).getThumbnail());
        }
    }

    /**
     * Sends the photo's name to deleteFiles. Only a response whose "status" equals "OK" (any case)
     * returns RESULT_OK and closes the screen. Other outcomes are only logged, and the screen
     * stays open.
     */
    private void deletePhoto(final int position) {

        // Looks up three stored values by these keys; only the entries at index 1 and 2 of the
        // returned array are sent below.
        String[] authTokens = AuthTokenHelper.getAuthTokens(
                MulPhotoDetailActivity.this,
                "robot_uid",
                "cusid",
                "userticket");

        ArServerHelper arServerHelper = new ArServerHelper(this);
        ArServerHelper.FileApi fileApi = arServerHelper.getFileApi();
        try {
            // position is final so that the callback logs and returns the same index that was sent
            // for deletion, even if the user swipes in the meantime.
            fileApi.deleteFiles(authTokens[1], new String[]{photos.get(position).getName()}, authTokens[2], new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... progress) {

                }

                @Override
                public void onResponse(Bundle result) {
                    // A null result counts as a server failure: it is logged and the screen stays
                    // open.
                    if (result == null) {
                        Log.e("hellop", "server fail");
                    } else {
                        String response = result.getString("response");
                        Log.e("hellop", String.valueOf(response));
                        Log.e("hellop", "index = " + position);
                        Log.e("hellop", "id =" + photos.get(position).getName());
                        if (response != null) {
                            try {
                                // The constructor throws JSONException when the body is not a JSON
                                // object, and getString throws it when "status" is missing; both
                                // cases reach the catch below and leave the screen open.
                                JSONObject mainObj = new JSONObject(response);
                                String status = mainObj.getString("status");
                                if (status.equalsIgnoreCase("OK")) {
                                    // The deleted index goes back under "position", the same key
                                    // the launching intent used for the start page.
                                    setResult(RESULT_OK, new Intent().putExtra("position", position));
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }

    }

    public void toggleBars() {
        // The bottom bar's visibility decides the direction, and both bars end each call in the
        // same state. INVISIBLE keeps their layout space, so the pager does not resize.
        if(bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.INVISIBLE);
            topBar.setVisibility(View.INVISIBLE);
        }
        else {
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }
}
