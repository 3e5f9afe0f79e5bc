/*
 * Activity with a two-tab pager of photos and videos, a bottom navigation bar, and a multi-select
 * mode for deleting or downloading items. Index 0 of pagerAdapter holds the photo grid and index 1
 * the video list; they are fetched with getItem and cast at each use. The toolbar button puts both
 * fragments into select mode and swaps the tab bar for the action bar. The action buttons read
 * selection flags from the fragment lists captured once in initActionButtons. Deletes go to the
 * server file API, and an "OK" status refreshes the current tab. Video downloads either copy an
 * existing internal file out or fetch it from the server and save it first.
 */
package com.teltario.robot.multimediashare;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.HttpClient;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.network.DataUsageUtils;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.multimediashare.Utils.MediaFileStore;
import com.teltario.robot.multimediashare.Utils.MediaItem;
import com.teltario.robot.multimediashare.Utils.MulVideoData;
import com.teltario.robot.multimediashare.adapter.MulTabPagerAdapter;
import com.teltario.robot.multimediashare.fragment.MulPhotoGridFragment;
import com.teltario.robot.multimediashare.fragment.MulVideoListFragment;
import com.teltario.robot.multimediashare.service.DeleteInternalVideoFileIntentService;
import com.teltario.robot.homecam.utils.utilitySlidingTab.SlidingTabLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMainActivity extends RobotAvatarActivity {

    private final String tag = "MediaMainActivity";
    private ViewPager viewPager;
    /**
     * Tab index taken from the "Page" extra, where 0 is photos and 1 is videos. It only sets the
     * initial pager item.
     */
    private int currentPage = 0;
    private MulTabPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;

    private ImageButton multiSelectButton;
    private TextView cancelView;
    private TextView titleView;

    /**
     * Mirrors the count last reported through updateSelectedCount and is used only for the title
     * text.
     */
    private int selectedCount = 0;
    private boolean multiSelectMode = false;
    private View multiSelectedView;
    private View deleteButton, downloadButton, shareButton;

    private MediaFileStore downloadManager;
    private Context appContext;

    private ArServerHelper.FileApi serverApi;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_main);

        appContext = getApplication();
        Intent intent = getIntent();
        Log.d(tag, "intent.hasExtra(Page) = " + intent.hasExtra("Page"));
        if (intent.hasExtra("Page")) {
            currentPage = intent.getIntExtra("Page", 0);
            Log.d(tag, "nowPage = " + currentPage);
        }

        // initPager must run before initActionButtons, which reads the fragment lists through
        // pagerAdapter. initToolbar must run before enter or exit of multi-select, because those
        // use titleView, cancelView and multiSelectButton.
        initPager();
        initToolbar();

        // The action views are looked up here so that initActionButtons can attach listeners to
        // them.
        downloadButton = findViewById(R.id.mul_download);
        shareButton = findViewById(R.id.mul_share);
        deleteButton = findViewById(R.id.mul_delete);
        multiSelectedView = findViewById(R.id.mul_multi_selected_view);

        ArServerHelper helper = new ArServerHelper(this);
        serverApi = helper.getFileApi();

        downloadManager = new MediaFileStore(this);

        // The parental-control tab is shown only while an admin is logged in.
        if (CommonUtils2.isAdminLoggedIn(appContext)) {
            findViewById(R.id.btn_parental).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_parental).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_multimedia).setSelected(true);
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openHomePage(MediaMainActivity.this, "left");
            }
        });


        findViewById(R.id.btn_parental).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openParentalControlPage(MediaMainActivity.this, "left");
            }
        });

        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils2.openMorePage(MediaMainActivity.this,"right");
            }
        });

        initActionButtons();
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy");
        // The cleanup service is started before super.onDestroy, while this activity can still
        // start it.
        Intent intent = new Intent(this, DeleteInternalVideoFileIntentService.class);
        startService(intent);

        super.onDestroy();
    }

    private void initPager() {
        // Tab titles come from the multimediaTagList resource, and the adapter is given a count of
        // 2.
        pagerAdapter = new MulTabPagerAdapter(this, getSupportFragmentManager(), getResources().getStringArray(R.array.multimediaTagList), 2);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);

        tabLayout = (SlidingTabLayout) findViewById(R.id.mul_tabs);
        tabLayout.setCustomTabView(R.layout.mul_layout_fragment_tab, R.id.mul_text_fragment_tab);
        tabLayout.setDistributeEvenly(true);
        // Transparent indicator colors hide the selection strip under the tabs.
        tabLayout.setSelectedIndicatorColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        // The tab strip is built from the pager's adapter, so the adapter must be set on the pager
        // before this call.
        tabLayout.setViewPager(viewPager);
    }

    /**
     * The title always starts at "0 selected", whatever selectedCount holds. INVISIBLE keeps the
     * tab bar's space in the layout while the long-press bar takes its place.
     */
    public void enterMultiSelect() {

        multiSelectMode = true;
        findViewById(R.id.tab_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.mul_long_press_tab_bar).setVisibility(View.VISIBLE);

        titleView.setText(String.format(getString(R.string.hc_select_number_item), 0));
        cancelView.setVisibility(View.VISIBLE);
        multiSelectButton.setVisibility(View.GONE);
        AnalyticsTracker.sendEvent(this,
                "MultiMedia",
                "Edit",
                "MultiSelect",
                null);
    }

    public void exitMultiSelect() {

        multiSelectMode = false;
        findViewById(R.id.tab_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.mul_long_press_tab_bar).setVisibility(View.GONE);

        titleView.setText(R.string.robot_multimedia);
        multiSelectButton.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.GONE);

        AnalyticsTracker.sendEvent(this,
                "MultiMedia",
                "Edit",
                "MultiSelect cancel",
                null);

        // Visibility of the multi-selected view follows the fragment on the current tab. It is
        // hidden when that fragment reports its multi button visible and shown otherwise.
        if (viewPager.getCurrentItem() == 0 && ((MulPhotoGridFragment) pagerAdapter.getItem(0)).getBtnMultiVisible()) {
            hideMultiSelectedView();
        } else if (viewPager.getCurrentItem() == 1 && ((MulVideoListFragment) pagerAdapter.getItem(1)).isMultiVisible()) {
            hideMultiSelectedView();
        } else {
            showMultiSelectedView();
        }
    }

    public void showMultiSelectedView() {
        multiSelectedView.setVisibility(View.VISIBLE);
    }

    public void hideMultiSelectedView() {
        multiSelectedView.setVisibility(View.INVISIBLE);
    }

    public boolean isMultiSelect() {
        return multiSelectMode;
    }

    /**
     * Has no effect outside select mode. A count of zero disables delete and download and dims
     * them to half alpha; any positive count restores both. Share is not touched.
     */
    public void updateSelectedCount(int number) {
        if (isMultiSelect()) {
            selectedCount = number;
            titleView.setText(String.format(getString(R.string.hc_select_number_item), selectedCount));

            if (number == 0) {
                deleteButton.setClickable(false);
                downloadButton.setClickable(false);

                deleteButton.setAlpha(0.5f);
                downloadButton.setAlpha(0.5f);
            } else {
                deleteButton.setClickable(true);
                downloadButton.setClickable(true);

                deleteButton.setAlpha(1);
                downloadButton.setAlpha(1);
            }

        }
    }

    boolean busy = false;

    private void initToolbar() {
        titleView = (TextView) findViewById(R.id.mul_toolbar_title);

        multiSelectButton = (ImageButton) findViewById(R.id.mul_btn_multi_selected);
        // Both fragments enter select mode together, so switching tabs keeps the mode. Delete and
        // download start disabled because nothing is selected yet.
        multiSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MulVideoListFragment) pagerAdapter.getItem(1)).enterSelectMode();
                ((MulPhotoGridFragment) pagerAdapter.getItem(0)).setMultiSelectMode();

                enterMultiSelect();
                // Download is hidden or shown according to the tab that is current when select
                // mode starts.
                if (viewPager.getCurrentItem() == 1) {
                    downloadButton.setVisibility(View.GONE);
                } else {
                    downloadButton.setVisibility(View.VISIBLE);
                }

                deleteButton.setClickable(false);
                downloadButton.setClickable(false);

                deleteButton.setAlpha(0.5f);
                downloadButton.setAlpha(0.5f);
            }
        });

        cancelView = (TextView) findViewById(R.id.mul_mulselect_cancel);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MulVideoListFragment) pagerAdapter.getItem(1)).exitSelectMode();
                ((MulPhotoGridFragment) pagerAdapter.getItem(0)).cancelMultiSelectMode();

                // Both fragments clear their selection before the toolbar and tab bars are
                // restored.
                exitMultiSelect();

            }
        });
    }

    private void initActionButtons() {

        // Token order follows the names passed: 0 is robot_uid, 1 is cusid and 2 is userticket.
        // deleteRemoteFiles uses indices 1 and 2.
        final String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid",
                "cusid", "userticket");

        // These list references are taken once. The click listeners read selection flags from them
        // at click time, so the fragments must keep updating these same list objects for
        // selections to be seen.
        final ArrayList<MediaItem> photoItems = ((MulPhotoGridFragment) pagerAdapter.getItem(0)).getPhotoList();
        final ArrayList<MulVideoData> videoItems = ((MulVideoListFragment) pagerAdapter.getItem(1)).getVideoList();

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The two confirmation dialogs differ only in their title and message and in which
                // list the OK handler reads.
                if (viewPager.getCurrentItem() == 0) {
                    CustomDialogBuilder dialog_builder = new CustomDialogBuilder(MediaMainActivity.this);
                    dialog_builder.setMessageColor(R.color.robot_dialog_text);
                    dialog_builder.setPositiveButtonColor(R.color.robot_dialog_text);
                    dialog_builder.setNegativeButtonColor(R.color.robot_dialog_text);
                    dialog_builder.setPositiveButton(getResources().getString(android.R.string.ok)
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Collects the server names of the selected photos and sends
                                    // them in one delete request.
                                    ArrayList<String> name = new ArrayList<>();

                                    for (MediaItem item : photoItems) {
                                        if (item.isSelected()) {
                                            name.add(item.getName());
                                        }
                                    }

                                    deleteRemoteFiles(authTokens, name.toArray(new String[0]));
                                }
                            });
                    dialog_builder.setNegativeButton(getResources().getString(android.R.string.cancel)
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog_builder.setTitleText(getResources().getString(R.string.mul_photo_delete_title));
                    dialog_builder.setMessageText(getResources().getString(R.string.mul_photo_delete_text));
                    dialog_builder.show();
                } else {
                    CustomDialogBuilder dialog_builder = new CustomDialogBuilder(MediaMainActivity.this);
                    dialog_builder.setMessageColor(R.color.robot_dialog_text);
                    dialog_builder.setPositiveButtonColor(R.color.robot_dialog_text);
                    dialog_builder.setNegativeButtonColor(R.color.robot_dialog_text);
                    dialog_builder.setPositiveButton(getResources().getString(android.R.string.ok)
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ArrayList<String> name = new ArrayList<>();

                                    // For videos, isFavorite marks a selected item and getTitle
                                    // gives the name sent to the server.
                                    for (MulVideoData item : videoItems) {
                                        if (item.isFavorite()) {
                                            name.add(item.getTitle());
                                        }
                                    }

                                    deleteRemoteFiles(authTokens, name.toArray(new String[0]));
                                }
                            });
                    dialog_builder.setNegativeButton(getResources().getString(android.R.string.cancel)
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog_builder.setTitleText(getResources().getString(R.string.mul_video_delete_title));
                    dialog_builder.setMessageText(getResources().getString(R.string.mul_video_delete_text));
                    dialog_builder.show();
                }
            }
        });

        shareButton = findViewById(R.id.mul_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share only writes a log line.
                Log.d("bb", "share");
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each selected photo is passed to downloadAndSaveImage. Select mode is then left
                // at once, without waiting for the downloads.
                if (viewPager.getCurrentItem() == 0) {
                    for (MediaItem item : photoItems) {
                        if (item.isSelected()) {
                            downloadManager.downloadAndSaveImage(MediaMainActivity.this, item.getThumbnail(),
                                    item.getDuration());
                        }
                    }

                    ((MulPhotoGridFragment) pagerAdapter.getItem(0)).cancelMultiSelectMode();
                    exitMultiSelect();
                } else {
                    // The video path runs only after the data-usage check reports success. On
                    // failure nothing happens and select mode stays on.
                    DataUsageUtils.checkDataUsage(MediaMainActivity.this, DataUsageUtils.DataUsageType.download, false, new DataUsageUtils.DataUsageCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                for (MulVideoData item : videoItems) {
                                    if (item.isFavorite()) {
                                        // Each selected video takes one of three paths, keyed by
                                        // its genre value as the local file name. If an external
                                        // copy exists, a toast shows the title. If an internal
                                        // copy exists, it is copied out. Otherwise the file is
                                        // downloaded from the server by title.
                                        if (downloadManager.existsExternalVideo(item.getGenre())) {
                                            Toast.makeText(MediaMainActivity.this, String.format(getResources()
                                                            .getString(R.string.mul_already_download),
                                                    item.getTitle()), Toast.LENGTH_SHORT).show();
                                        } else if (downloadManager.existsInFilesDir(item.getGenre())) {
                                            downloadManager.copyFile(downloadManager.getInternalFilePath(item.getGenre()),
                                                    downloadManager.getExternalVideoPath(item.getGenre()));
                                        } else {
                                            downloadFile(item.getTitle(), item.getGenre());
                                        }

                                        ((MulVideoListFragment) pagerAdapter.getItem(1)).exitSelectMode();
                                    }
                                }

                                ((MulPhotoGridFragment) pagerAdapter.getItem(0)).cancelMultiSelectMode();
                                exitMultiSelect();
                            }
                        }
                    });
                }
            }
        });
    }

    private void deleteRemoteFiles(String[] authTokens, String[] names) {
        try {
            // Sends cusid and userticket with the list of names; the progress callback is left
            // empty.
            serverApi.deleteFiles(authTokens[1], names, authTokens[2], new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... progress) {
                }

                @Override
                public void onResponse(Bundle response) {
                    // A null response means the request failed. It is only logged, and select mode
                    // stays on.
                    if (response == null) {
                        Log.e("hellop", "server fail");//资源删除失败
                    } else {
                        String serverResponse = response.getString("response");
                        Log.e("hellop", String.valueOf(serverResponse));

                        if (serverResponse != null) {
                            try {
                                JSONObject responseJson = new JSONObject(serverResponse);
                                String status = responseJson.getString("status");
                                // Only a case-insensitive "OK" status refreshes the UI: the photo
                                // tab resyncs its grid with the server, and the video tab reloads
                                // its list with argument 1. Other statuses change nothing. A
                                // response without "status" throws JSONException, which is
                                // printed.
                                if (status.equalsIgnoreCase("OK")) {
                                    exitMultiSelect();

                                    if (viewPager.getCurrentItem() == 0) {
                                        ((MulPhotoGridFragment) pagerAdapter.getItem(0)).syncServer();
                                        ((MulPhotoGridFragment) pagerAdapter.getItem(0)).cancelMultiSelectMode();
                                        ((MulVideoListFragment) pagerAdapter.getItem(1)).exitSelectMode();
                                    } else {
                                        ((MulVideoListFragment) pagerAdapter.getItem(1)).loadVideoList(1);
                                        ((MulVideoListFragment) pagerAdapter.getItem(1)).exitSelectMode();
                                        ((MulPhotoGridFragment) pagerAdapter.getItem(0)).cancelMultiSelectMode();
                                    }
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

    private void downloadFile(final String remoteName, final String localName) {
        try {

            // This method builds its own helper and file API and uses only the userticket token,
            // at index 0.
            String authTokens[] = AuthTokenHelper.getAuthTokens(this, "userticket");

            ArServerHelper helper = new ArServerHelper(this);
            ArServerHelper.FileApi serverApi = helper.getFileApi();

            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... progress) {
                }

                @Override
                public void onResponse(Bundle response) {
                    // The progress dialog is hidden on every response, including a null one.
                    hideProgressDialog();

                    if (response != null) {

                        try {
                            byte[] data = response.getByteArray("data");
                            // The downloaded bytes are saved internally under the local name. The
                            // SaveCallback passed here is empty.
                            downloadManager.saveInternalFile(localName, data, new MediaFileStore.SaveCallback() {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After the save attempt, the internal file is copied to the external
                        // video path, as in the existing-internal-copy case.
                        downloadManager.copyFile(downloadManager.getInternalFilePath(localName), downloadManager.getExternalVideoPath(localName));
                    }
                }
            };

            // The dialog is shown before the request is sent. The exception path hides it again.
            showProgressDialog();
            serverApi.downloadFile(remoteName, authTokens[0], callback);

        } catch (ArServerHelper.ArServerException e) {
            hideProgressDialog();
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        // Created on first use and reused. It is made non-cancelable, so the user cannot dismiss
        // it while a download runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(MediaMainActivity.this);
        }

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("下載中");
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the home page with a left transition instead of the default back
        // handling.
        CommonUtils2.openHomePage(this, "left");
    }

}
