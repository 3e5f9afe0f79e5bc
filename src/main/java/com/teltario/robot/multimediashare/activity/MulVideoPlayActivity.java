/*
 * Plays one video at a time from a list handed over in the launching Intent, steps to the previous
 * or next entry, and offers delete-on-server and save-to-external-storage actions for the shown
 * video. Three MediaPlayers sit in left, center and right slots, and selectPlayer rotates which
 * one is current. Two SurfaceViews trade visibility on each step, so a freshly created surface
 * attaches the new current player. Pressing play downloads the file into internal storage when no
 * local copy exists and prepares the player from that file. A worker thread in checkToPlay then
 * waits for both the prepared flag and the surface flag before sizing the surfaces and telling
 * MulVideoControllerView that playback started. The controller calls back through the
 * MediaPlayerControl methods, whose start, pause, seek, position and duration calls act on
 * currentPlayer, while a thumbnail loaded by BitmapLoadTask covers the video until play is
 * pressed.
 */
package com.teltario.robot.multimediashare.activity;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.network.DataUsageUtils;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.homecam.utils.DateFormatUtils;
import com.teltario.robot.homecam.widget.CustomAlertBuilder;
import com.teltario.robot.homecam.widget.LoadingView;
import com.teltario.robot.homecam.widget.StatusDialog;
import com.teltario.robot.multimediashare.R;
import com.teltario.robot.multimediashare.Utils.MediaFileStore;
import com.teltario.robot.multimediashare.Utils.MulVideoData;
import com.teltario.robot.multimediashare.model.StringHolder;
import com.teltario.robot.multimediashare.fragment.MulVideoControllerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video player Activity
 */
public class MulVideoPlayActivity extends RobotAvatarActivity
        implements MediaPlayer.OnPreparedListener,
        MulVideoControllerView.MediaPlayerControl {

    private static final String TAG = "MulVideoPlayActivity";
    /**
     * Created at the end of onCreate on the main thread; it is only used from the delete dialog's
     * click handler, which cannot run before onCreate finishes.
     */
    private Handler mainHandler;

    // file api
    private ArServerHelper.FileApi apiClient;
    // media downloader
    private MediaFileStore downloadManager;

    // media player
    private MediaPlayer leftPlayer;
    /**
     * Always refers to the same object as one of leftPlayer, playerCenter or playerRight;
     * selectPlayer decides which one.
     */
    private MediaPlayer currentPlayer;
    /**
     * Holds the player that was current before the last previous or next step, after it has been
     * detached, stopped and reset.
     */
    private MediaPlayer previousPlayer;
    /**
     * Occupies slot 1 of PlayQueueForPlayer and is the first current player, created directly in
     * initViews rather than on a background thread.
     */
    private MediaPlayer playerCenter;
    /**
     * Occupies slot 2 of PlayQueueForPlayer; like leftPlayer (slot 0) it is assigned on a
     * background thread started from initViews.
     */
    private MediaPlayer playerRight;

    // surface view
    SurfaceView videoSurface2;
    /**
     * Only one of the two surfaces is visible at a time; playPrevious and playNext swap them so
     * the surface callback fires again for the new current player.
     */
    SurfaceView videoSurface;

    // thumbnail view
    private ImageView thumbnailView;

    // video ctrl
    MulVideoControllerView controllerView;

    // is loading?
    private LoadingView loadingView;

    // activity status
    private boolean isSurfaceViewCreated = false;
    /**
     * Set by onPrepared only for currentPlayer; checkToPlay waits until this and
     * isSurfaceViewCreated are both true.
     */
    private boolean isPrepareActionDown = false;
    /**
     * Mirrors whether loadingView is attached to the content view, so showLoading never adds it
     * twice and hideLoading only removes it when present.
     */
    private boolean isLoading = false;
    /**
     * Starts false and is never set again in this class.
     */
    private boolean isVideoReady = false;
    /**
     * Set when preparePlayer hits an IOException or the player reports MEDIA_ERROR_UNKNOWN; while
     * true, play() shows the error dialog instead of starting.
     */
    private boolean isErrorStatus = false;
    /**
     * Set for any player error and passed to the controller when playback completes; cleared on
     * every previous or next step.
     */
    private boolean isError = false;
    /**
     * Becomes true once play() is called, so an error arriving afterwards shows the error dialog
     * at once instead of waiting for the next play press.
     */
    private boolean isDisplayedVideoError = false;
    /**
     * Index is the player slot (0 leftPlayer, 1 playerCenter, 2 playerRight) and value is its role
     * (-1 previous, 0 current, 1 next); selectPlayer only swaps two entries, so the array always
     * holds -1, 0 and 1 once each.
     */
    private int[] PlayQueueForPlayer = {-1, 0, 1};
    /**
     * Slot in PlayQueueForPlayer whose value is 0, i.e. the slot of currentPlayer.
     */
    private int currentplayerIndex = 1;

    /**
     * Index of currentVideo in videoList; the initializer is replaced by the Intent value in
     * onCreate.
     */
    private int currentVideoPosition = 1;
    /**
     * Neighbours of currentVideo in videoList; either may stay null when currentVideo sits at an
     * end of the list.
     */
    private MulVideoData previousVideo = null;
    private MulVideoData currentVideo = null;
    private MulVideoData nextVideo = null;
    private int vitualIndex = -1;
    private int currentIndex = 1;
    private ArrayList<MulVideoData> videoList = new ArrayList<>();

    /**
     * Order matters: the list and neighbours must be set before initViews and playIfCached, and
     * initViews must create currentPlayer and the views before playIfCached and showThumbnail use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mul_activity_play);

        Intent intent = getIntent();

        // The Intent must carry an ArrayList of MulVideoData under this key; the cast is
        // unchecked.
        videoList = (ArrayList<MulVideoData>) getIntent().getSerializableExtra("VIDEO_PLAY_DATA");
        // The Intent must carry a valid index; the default of -1 would make videoList.get throw.
        currentVideoPosition = intent.getIntExtra("VIDEO_POSITION_OF_LIST", -1);

        currentVideo = videoList.get(currentVideoPosition);
        // With five videos, position 0 sets only nextVideo, position 4 only previousVideo, and
        // position 2 both; a one-element list leaves both neighbours null.
        if (currentVideoPosition == 0 && videoList.size() > 1) {
            nextVideo = videoList.get(currentVideoPosition + 1);
        } else if (currentVideoPosition == videoList.size() - 1 && videoList.size() > 1) {
            previousVideo = videoList.get(currentVideoPosition - 1);
        } else if (videoList.size() > 2) {
            previousVideo = videoList.get(currentVideoPosition - 1);
            nextVideo = videoList.get(currentVideoPosition + 1);
        }

        // Both clients must exist before playIfCached and any download or delete action run.
        apiClient = new ArServerHelper(this).getFileApi();
        downloadManager = new MediaFileStore(this);

        initViews();

        // Prepares the player right away only when a local copy exists; otherwise the download
        // waits until play() is pressed.
        playIfCached();

        // display thumbnail as default
        Log.i(TAG, "togglePreviewView");
        // The thumbnail and play overlay cover the surface until the user starts playback.
        showThumbnail(currentPlayer);
        setupButtons();

        mainHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The tokens are read once here and captured by the delete listener, so every later delete
     * uses the tokens current at setup time.
     */
    private void setupButtons() {
        final String[] AuthTokens = AuthTokenHelper.getAuthTokens(MulVideoPlayActivity.this, "robot_uid", "cusid", "userticket");
        findViewById(R.id.mul_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomDialogBuilder dialog = new CustomDialogBuilder(MulVideoPlayActivity.this);

                int dialogPositiveButtonTextColorNormal = R.color.robot_dialog_text;
                int dialogTitleTextColorNormal = R.color.robot_dialog_text;
                int dialogNegativeButtonTextColorNormal = R.color.robot_dialog_text;
                dialog.setTitleColor(dialogTitleTextColorNormal);
                dialog.setPositiveButtonColor(dialogPositiveButtonTextColorNormal);
                dialog.setNegativeButtonColor(dialogNegativeButtonTextColorNormal);

                dialog.setPositiveButton(MulVideoPlayActivity.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posting defers the delete to the main looper, after the dialog click
                        // handler has returned.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteVideo(AuthTokens, new String[]{currentVideo.getTitle()});
                            }
                        });
                        // The analytics event is sent as soon as OK is pressed, whatever the
                        // server later answers.
                        AnalyticsTracker.sendEvent(MulVideoPlayActivity.this, "MultiMedia", "Delete", "Delete Video",  null);
                    }
                });
                dialog.setNegativeButton(MulVideoPlayActivity.this.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.setMessageText(MulVideoPlayActivity.this.getResources().getString(R.string.mul_video_delete_text));
                dialog.show();
            }
        });

        findViewById(R.id.mul_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.sendEvent(MulVideoPlayActivity.this, "MultiMedia", "Download", "Download Video", null);
                // The download only goes ahead when the data usage check calls back with isAllow
                // true.
                DataUsageUtils.checkDataUsage(MulVideoPlayActivity.this, DataUsageUtils.DataUsageType.download, false, new DataUsageUtils.DataUsageCallback() {
                    @Override
                    public void onResult(boolean isAllow) {
                        if (isAllow) {
                            Log.d("asd", "a = " + currentVideo.getGenre());
                            Log.d("asd", "b = " + currentVideo.getUrl());

                            // Three cases: already in external storage shows a toast; present in
                            // internal storage is just copied out; otherwise the file is fetched
                            // from the server and copied out once downloaded, without starting
                            // playback.
                            if(downloadManager.existsExternalVideo(currentVideo.getGenre())){
                                Toast.makeText(MulVideoPlayActivity.this, String.format(getResources().getString(R.string.mul_already_download), currentVideo.getUrl()), Toast.LENGTH_SHORT).show();
                            } else if (downloadManager.existsInFilesDir(currentVideo.getGenre())) {
                                String internalPath = downloadManager.getInternalFilePath(currentVideo.getGenre());
                                MediaFileStore fileStore = new MediaFileStore(MulVideoPlayActivity.this);
                                downloadManager.copyFile(internalPath, fileStore.getExternalVideoPath(currentVideo.getGenre()));
                            } else {
                                downloadVideo(currentVideo.getTitle(), currentVideo.getGenre(), true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the loading view, asks the server to delete the given files, and on an OK status posts
     * an "update" StringHolder on EventBus and finishes the activity.
     */
    private void deleteVideo(String[] authTokens, String[] files) {
        try {
            showLoading();
            // authTokens[1] and authTokens[2] are passed as they come from the token array built
            // in setupButtons.
            apiClient.deleteFiles(authTokens[1], files, authTokens[2], new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle data) {
                    JSONObject JO;
                    // A null bundle is treated as a server failure and only logged; the loading
                    // view is still hidden below.
                    if (data == null) {
                        Log.e("hellop", "server fail");
                    } else {
                        String response = data.getString("response");
                        Log.e("hellop", String.valueOf(response));
                        if (response != null) {
                            try {
                                JO = new JSONObject(response);
                                String action = JO.getString("status");
                                // Any other status, or a reply that fails to parse, leaves the
                                // activity open with the loading view removed.
                                if (action.equalsIgnoreCase("OK")) {
                                    // delete video
                                    EventBus.getDefault().post(new StringHolder("update"));
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Removing the loading view touches the view tree, so it is done on the UI
                    // thread whatever thread delivers the response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                }

                @Override
                public void onProgress(Integer... values) {

                }

            });

        } catch (ArServerHelper.ArServerException e) {
            // A failure to start the request is handled here on the calling thread, so the loading
            // view can be removed directly.
            e.printStackTrace();
            hideLoading();
        }

    }

    /**
     * Creates the center player, wires the controller and both surfaces, and starts background
     * creation of the left and right players.
     */
    private void initViews() {
        try {
            currentPlayer = playerCenter = new MediaPlayer();

            controllerView =
                    (MulVideoControllerView) findViewById(R.id.mul_videoControllerView);
            // The activity serves as both the controller's MediaPlayerControl and its gesture
            // listener.
            controllerView.setMediaPlayerControlListener(this);
            controllerView.setAnchorView((FrameLayout) findViewById(R.id.hc_videoSurfaceContainer));
            controllerView.setGestureListener(this);
            controllerView.setLayoutTransition(new LayoutTransition());

            videoSurface =
                    (SurfaceView) findViewById(R.id.mul_videoSurface);
            // Both surfaces share one callback, so whichever surface is created attaches the
            // player that is current at that moment.
            videoSurface.getHolder().addCallback(surfaceCallback);

            videoSurface2 =
                    (SurfaceView) findViewById(R.id.mul_videoSurface2);
            videoSurface2.getHolder().addCallback(surfaceCallback);

            thumbnailView = (ImageView) findViewById(R.id.mul_play_video_thumbnail);

            // Only the center player is configured here; createPlayerRight and createPlayerLeft
            // give the other two the same stream type, wake setting and listeners.
            currentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            currentPlayer.setScreenOnWhilePlaying(true);

            currentPlayer.setOnPreparedListener(this);
            currentPlayer.setOnErrorListener(errorListener);
            currentPlayer.setOnCompletionListener(completionListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Registered only on videoSurface; returning false leaves the touch unconsumed.
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controllerView.toggleController();
                return false;
            }
        });

        // These return immediately and assign playerRight and leftPlayer later, on their own
        // threads.
        createPlayerRight();

        createPlayerLeft();
    }

    /**
     * Sets the current video's internal file as the data source and prepares synchronously on the
     * calling thread; the player must be idle (new or reset) for setDataSource to succeed.
     */
    private void preparePlayer() {
        if (currentPlayer == null) {
            return;
        }

        try {
            currentPlayer.setDataSource(downloadManager.getInternalFilePath(currentVideo.getGenre()));
            currentPlayer.prepare();
        } catch (IOException e) {
            // Marks the video as failed so the next play() shows the error dialog instead of
            // waiting for a prepare that never comes.
            isErrorStatus = true;
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the video has both a title and a genre, and prepares only if hasLocalCopy
     * finds the file.
     */
    private void playIfCached() {
        if (currentVideo.getTitle() != null && currentVideo.getGenre() != null) {
            if (hasLocalCopy(currentVideo.getGenre())) {
                preparePlayer();
            }
        }
    }

    /**
     * The complement of playIfCached: fetches the file and, because addInDownloadList is false,
     * prepares the player once the download responds.
     */
    private void downloadIfMissing() {
        if (currentVideo.getTitle() != null && currentVideo.getGenre() != null) {
            // not existed in cached nor external disk, get from server
            if (!hasLocalCopy(currentVideo.getGenre())) {
                downloadVideo(currentVideo.getTitle(), currentVideo.getGenre(), false);
            }
        }
    }

    /**
     * Touches that reach the activity are not consumed; the controller gets them through the
     * surface's touch listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves like the controller's own back action.
        handleBack();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Players are released before super.onDestroy so no MediaPlayer outlives the activity.
        releasePlayers();
        super.onDestroy();
    }

    /**
     * Any error sets isError; only MEDIA_ERROR_UNKNOWN also marks the video as failed and, after
     * play() has been pressed, shows the error dialog.
     */
    MediaPlayer.OnErrorListener errorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
                    Log.i(TAG, "onError()" + mediaPlayer + ", what = " + i + ", extra = " + j);
                    isError = true;
                    if (i == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        isErrorStatus = true;
                        if (isDisplayedVideoError) {
                            showVideoError();
                        }

                    }
                    // Returning false means MediaPlayer also calls the completion listener, which
                    // then reports the error to the controller.
                    return false;
                }
            };

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Prepared events from a player that is no longer current are ignored, so a late event
        // cannot open the playback gate for the wrong video.
        if (mp == currentPlayer) {

            Log.i(TAG, "onPrepared-Height=" + mp.getVideoHeight());
            Log.i(TAG, "onPrepared-Width=" + mp.getVideoWidth());

            isPrepareActionDown = true;

        }
    }

    MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Passes isError so the controller can tell a normal end from a failure.
                    controllerView.onPlaybackCompleted(isError);
                }
            };

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            Log.i(TAG, "videoHolder-surfaceDestroyed()");
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {

            Log.i(TAG, "videoHolder-surfaceCreated()");
            // The display is bound here rather than at prepare time, because the surface only
            // exists after this callback.
            currentPlayer.setDisplay(surfaceholder);
            isSurfaceViewCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int param, int x, int y) {

            Log.i(TAG, "videoHolder-surfaceChanged()");

        }
    };

    /**
     * With controls visible or while loading, back closes the activity; otherwise playback is
     * rewound to the start and the thumbnail, play overlay and default controller state come back.
     */
    private void handleBack() {
        if (controllerView.isControlsVisible() || isLoading) {
            finish();
        } else {
            currentPlayer.pause();
            currentPlayer.seekTo(0);
            thumbnailView.setVisibility(View.VISIBLE);
            controllerView.setPlayOverlay(true);
            controllerView.resetShowing();
            controllerView.setTopBarStyle(false);
        }
    }

    /**
     * Releases currentPlayer and each of the three slot players, then clears the view references.
     */
    private void releasePlayers() {
        Log.i(TAG, "releasePlayer()");

        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
        if (leftPlayer != null) {
            leftPlayer.release();
            leftPlayer = null;
        }
        if (playerCenter != null) {
            playerCenter.release();
            playerCenter = null;
        }
        if (playerRight != null) {
            playerRight.release();
            playerRight = null;
        }
        if (videoSurface != null) {
            videoSurface = null;
        }
        if (controllerView != null) {
            controllerView = null;
        }
        if (thumbnailView != null) {
            thumbnailView = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
    }

    /**
     * Returns {width, height} of the default display in pixels.
     */
    private int[] getScreenSize() {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int[] screenSize = {
                metrics.widthPixels,
                metrics.heightPixels
        };

        Log.i(TAG, "getDeviceWidthAndHeight-Width=" + screenSize[0]);
        Log.i(TAG, "getDeviceWidthAndHeight-Height=" + screenSize[1]);

        return screenSize;
    }

    /**
     * Fits the video to the full screen height and scales the width by the video's aspect ratio;
     * for a 1920x1080 video on a screen 720 pixels high, w = 1920 * 720 / 1080 = 1280 and h = 720.
     * Integer division truncates, and videoH must not be zero.
     */
    private int[] computeFitSize(
            int videoW,
            int videoH,
            int screenW,
            int screenH
    ) {
        int w = videoW * screenH / videoH;
        int h = screenH;
        return new int[]{w, h};
    }

    /**
     * Both surfaces get the same size, so whichever is visible matches the current video.
     */
    private void resizeSurfaces(int videoWidth, int videoHeight) {
        int[] screen = getScreenSize();
        int[] fit = computeFitSize(
                videoWidth,
                videoHeight,
                screen[0],
                screen[1]
        );

        FrameLayout.LayoutParams params;

        params = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
        params.width = fit[0];
        params.height = fit[1];
        videoSurface.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) videoSurface2.getLayoutParams();
        params.width = fit[0];
        params.height = fit[1];
        videoSurface2.setLayoutParams(params);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * The getters and commands below fall back to 0, false or nothing once releasePlayers has
     * cleared currentPlayer.
     */
    @Override
    public int getCurrentPosition() {
        if (currentPlayer != null) {
            return currentPlayer.getCurrentPosition();
        }
        return 0;

    }

    @Override
    public int getDuration() {
        if (currentPlayer != null) {
            return currentPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (currentPlayer != null) {
            return currentPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void pause() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }

    }

    @Override
    public void seekTo(int i) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(i);
        }

    }

    @Override
    public void start() {
        if (currentPlayer != null) {
            currentPlayer.start();
        }

    }

    @Override
    public void toggleMute() {
    }

    /**
     * Compares the requested orientation, not the device's actual one, so an unspecified request
     * counts as portrait.
     */
    public boolean isLandscape() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Used by the controller to flip between landscape and portrait; the first call with no
     * orientation request switches to landscape.
     */
    @Override
    public void release() {

        if (isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    @Override
    public void onBack() {
        handleBack();
    }

    /**
     * The controller title is the formatted value from getDuration, or an empty string when
     * formatting yields null or nothing.
     */
    @Override
    public String getVideoTitle() {

        String s = formatDate(currentVideo.getDuration());

        if (!TextUtils.isEmpty(s)) {
            return s;
        } else {
            return "";
        }
    }

    /**
     * Steps back one entry: resets the per-video flags, detaches and resets the old player,
     * rotates to the left role, shifts the neighbour videos, and shows the new video's thumbnail.
     */
    @Override
    public void playPrevious() {
        // At the first entry nothing changes apart from the toast.
        if (currentVideoPosition == 0) {
            Toast.makeText(this, getString(R.string.hc_this_is_the_top_video), Toast.LENGTH_SHORT).show();
            return;
        }

        // These flags describe the old video and the old surface; both gates in checkToPlay must
        // be earned again by the new player.
        isErrorStatus = false;
        isError = false;
        isDisplayedVideoError = false;
        isPrepareActionDown = false;
        isSurfaceViewCreated = false;
        previousPlayer = currentPlayer;
        if (previousPlayer != null) {
            // The old player is detached from its surface before being stopped so the new player
            // can take a surface.
            previousPlayer.setDisplay(null);
            previousPlayer.stop();
            // Resetting returns the player to the idle state, so a later rotation can hand it back
            // and preparePlayer can give it a new data source.
            previousPlayer.reset();
        }
        currentPlayer = selectPlayer(-1);
        currentVideoPosition--;
        // The old current video becomes nextVideo; previousVideo is refilled from the list only
        // when one exists. At index 0 it keeps its old value, which is not read before playNext
        // overwrites it.
        MulVideoData T = currentVideo;
        currentVideo = previousVideo;
        nextVideo = T;

        if (currentVideoPosition != 0) {
            previousVideo = videoList.get(currentVideoPosition - 1);
        }

        playIfCached();
        // Hiding one surface and showing the other makes the shown one create a new surface, whose
        // callback attaches the new currentPlayer and sets isSurfaceViewCreated.
        if (videoSurface.getVisibility() == View.VISIBLE) {
            videoSurface.setVisibility(View.GONE);
            videoSurface2.setVisibility(View.VISIBLE);
        } else {
            videoSurface.setVisibility(View.VISIBLE);
            videoSurface2.setVisibility(View.GONE);
        }
        showThumbnail(currentPlayer);
        controllerView.resetToStart();
    }

    /**
     * Mirror of playPrevious: moves one entry forward using the next role and shifts the neighbour
     * videos the other way.
     */
    @Override
    public void playNext() {
        // On the last entry, or when the list has one element, only the toast is shown.
        if (currentVideoPosition == videoList.size() - 1) {
            Toast.makeText(this, getString(R.string.hc_this_is_the_last_video), Toast.LENGTH_SHORT).show();
            return;
        }

        isErrorStatus = false;
        isError = false;
        isDisplayedVideoError = false;
        isPrepareActionDown = false;
        isSurfaceViewCreated = false;
        previousPlayer = currentPlayer;
        if (previousPlayer != null) {
            previousPlayer.setDisplay(null);
            previousPlayer.stop();
            previousPlayer.reset();
        }
        currentPlayer = selectPlayer(1);
        currentVideoPosition++;
        MulVideoData T = currentVideo;
        // nextVideo is refilled only when another entry follows; on the last entry it keeps its
        // old value until playPrevious replaces it.
        currentVideo = nextVideo;
        previousVideo = T;

        if (currentVideoPosition != videoList.size() - 1) {
            nextVideo = videoList.get(currentVideoPosition + 1);
        }

        playIfCached();
        if (videoSurface.getVisibility() == View.VISIBLE) {
            videoSurface.setVisibility(View.GONE);
            videoSurface2.setVisibility(View.VISIBLE);
        } else {
            videoSurface.setVisibility(View.VISIBLE);
            videoSurface2.setVisibility(View.GONE);
        }
        showThumbnail(currentPlayer);
        controllerView.resetToStart();
    }

    /**
     * Started from the play overlay: shows the loading view, downloads if needed, then waits in
     * checkToPlay for the player and surface to be ready.
     */
    @Override
    public void play() {
        // Set before the error check so any error reported from now on opens the dialog right
        // away.
        isDisplayedVideoError = true;
        if (isErrorStatus) {
            showVideoError();
            return;
        }
        controllerView.hidePlayOverlay();
        thumbnailView.setVisibility(View.GONE);
        showLoading();
        // The download finishes asynchronously, so checkToPlay is started at once and waits for
        // the prepared flag set after preparePlayer.
        downloadIfMissing();
        checkToPlay();
    }

    /**
     * Creates the loading view lazily on the first call and attaches it to the activity's content
     * FrameLayout only when it is not already attached.
     */
    private void showLoading() {
        View root = findViewById(android.R.id.content);
        if (loadingView == null) {
            loadingView = new LoadingView(this);
            ((FrameLayout) root).setLayoutTransition(new LayoutTransition());
            loadingView.setText(null);
            loadingView.hideBackground();
        }
        // Adding a view that already has a parent throws, hence the isLoading check.
        if (!isLoading) {
            ((FrameLayout) root).addView(loadingView);
        }
        isLoading = true;
    }

    /**
     * Safe to call repeatedly: the view is removed only while isLoading is true.
     */
    private void hideLoading() {
        View root = findViewById(android.R.id.content);
        if (isLoading && loadingView != null) {
            ((FrameLayout) root).removeView(loadingView);
        }
        isLoading = false;
    }

    /**
     * Builds playerRight on a background thread with the same stream type, wake setting and
     * listeners as the center player; the field is set some time after this returns.
     */
    private void createPlayerRight() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                playerRight = new MediaPlayer();
                playerRight.setAudioStreamType(AudioManager.STREAM_MUSIC);
                playerRight.setScreenOnWhilePlaying(true);
                playerRight.setOnPreparedListener(MulVideoPlayActivity.this);
                playerRight.setOnCompletionListener(completionListener);
                playerRight.setOnErrorListener(errorListener);
            }
        }).start();
    }


    /**
     * Same as createPlayerRight, for leftPlayer.
     */
    private void createPlayerLeft() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                leftPlayer = new MediaPlayer();
                leftPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                leftPlayer.setScreenOnWhilePlaying(true);
                leftPlayer.setOnPreparedListener(MulVideoPlayActivity.this);
                leftPlayer.setOnCompletionListener(completionListener);
                leftPlayer.setOnErrorListener(errorListener);
            }
        }).start();
    }

    /**
     * Starts a worker thread that waits for readiness and then, on the UI thread, sizes the
     * surfaces, tells the controller playback started, and hides the loading view.
     */
    private void checkToPlay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "checkToPlay - isPrepareActionDown = " + isPrepareActionDown + ", isSurfaceViewCreated = " + isSurfaceViewCreated);
                while (!isFinishing()) {
                    // Busy-waits on this worker thread until the current player is prepared and a
                    // surface has been created, or the player is closed (after a failed download
                    // nothing prepares). previous() and next() reset both flags.
                    if (isPrepareActionDown && isSurfaceViewCreated) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A width or height of 0 skips resizing, which also keeps
                                // computeFitSize from dividing by zero.
                                if (currentPlayer.getVideoWidth() != 0 && currentPlayer.getVideoHeight() != 0) {
                                    resizeSurfaces(currentPlayer.getVideoWidth(), currentPlayer.getVideoHeight());
                                }
                                controllerView.onPlaybackStarted();
                                hideLoading();
                            }
                        });
                        // The loop ends after posting one UI update, so each checkToPlay call
                        // starts playback at most once.
                        break;
                    }
                }
            }
        }).start();
    }

    // Rotates the three players: marks the slot holding the requested direction as current
    private MediaPlayer selectPlayer(int index) {
        // From {-1, 0, 1} with slot 1 current, selectPlayer(1) finds 1 in slot 2, writes 0 there
        // and 1 into slot 1, giving {-1, 1, 0} and returning playerRight; a second selectPlayer(1)
        // swaps slots 1 and 2 back and returns playerCenter. The index must be present in the
        // array, or P stays -1 and the write throws.
        int P = -1;
        for (int i = 0; i < PlayQueueForPlayer.length; ++i) {
            if (PlayQueueForPlayer[i] == index) {
                P = i;
            }
        }
        // The found slot becomes current and the old current slot takes the requested role, a
        // plain swap of two entries.
        PlayQueueForPlayer[P] = 0;
        PlayQueueForPlayer[currentplayerIndex] = index;
        currentplayerIndex = P;

        if (currentplayerIndex == 0) {
            return leftPlayer;
        } else if (currentplayerIndex == 1) {
            return playerCenter;
        } else if (currentplayerIndex == 2) {
            return playerRight;
        } else {
            return null;
        }
    }

    /**
     * Always resets to the built-in icon first, so the previous video's picture never lingers; a
     * real thumbnail then replaces it only when the download and decode succeed.
     */
    private void showThumbnail(MediaPlayer player) {
        Log.e("aaa", "path = " + currentVideo.getArtist());
        Log.e("aaa", "patha = " + ((currentVideo.getArtist() != null) && !"null".equals(currentVideo.getArtist())));
        thumbnailView.setImageResource(R.drawable.hc_asus_toby_icon_bigvideo);
        // The artist value is used as the thumbnail URL and is skipped when null or the literal
        // text "null".
        if ((currentVideo.getArtist() != null) && !"null".equals(currentVideo.getArtist())) {
            BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(thumbnailView);
            bitmapLoadTask.execute(currentVideo.getArtist());
        }
        thumbnailView.setVisibility(View.VISIBLE);
        controllerView.setPlayOverlay(true);
    }

    /**
     * Replaces every "T" with a space, then lets DateFormatUtils convert dashes to slashes; a null
     * argument would throw.
     */
    private String formatDate(String videoTime) {
        String T = videoTime.replace("T", " ");
        DateFormatUtils dateFormatUtils = new DateFormatUtils();
        T = dateFormatUtils.convertDashToSlash(T);
        return T;
    }

    /**
     * A genre containing a slash counts as already local; otherwise the internal files directory
     * is checked for currentVideo's genre.
     */
    private boolean hasLocalCopy(String genre) {
        return genre.contains("/")
                || downloadManager.existsInFilesDir(currentVideo.getGenre());
    }

    /**
     * Downloads the server file named by key into the internal path derived from url; afterwards
     * it either prepares the player (shouldPlay) or copies the file to external storage
     * (addInDownloadList), never both.
     */
    private void downloadVideo(final String key, final String url, final boolean addInDownloadList) {
        final boolean shouldPlay = !addInDownloadList;

        try {
            String[] authTokens = AuthTokenHelper.getAuthTokens(this, "userticket");
            ArServerHelper helper = new ArServerHelper(this);
            final ArServerHelper.FileApi fileApi = helper.getFileApi();
            HttpClient.ProgressListener downloadProgressListener = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onResponse(Bundle data) {
                    JSONObject JO;
                    if (data != null) {
                        String response = data.getString("response");
                        Log.e(TAG, String.valueOf(response));
                        if (response != null) {
                            try {
                                JO = new JSONObject(response);
                                String action = JO.getString("status");
                                // A missing file hides the loading view, asks listeners via
                                // EventBus to refresh, and shows a dialog that finishes the
                                // activity.
                                if (action.equalsIgnoreCase("FILE_NOT_FOUND")) {
                                    hideLoading();
                                    EventBus.getDefault().post(new StringHolder("update"));
                                    showErrorDialog("檔案不存在");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A status other than FILE_NOT_FOUND, or a reply that fails to parse,
                        // continues to preparing or copying as if the download succeeded.
                        if (shouldPlay) {
                            preparePlayer();
                        }

                        if (addInDownloadList) {
                            String internalPath = downloadManager.getInternalFilePath(url);
                            String externalPath = downloadManager.getExternalVideoPath(url);
                            downloadManager.copyFile(internalPath, externalPath);
                        }
                    }
                }
            };
            // The parent directory is created before the download so the file can be written to
            // the internal path.
            downloadManager.ensureParentDir(downloadManager.getInternalFilePath(url));
            fileApi.downloadFileWithProgress(key, downloadManager
                            .getInternalFilePath(url), authTokens[0],
                    downloadProgressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so its OK button is the only way out, and it also finishes the
     * activity.
     */
    private void showErrorDialog(String message) {
        CustomAlertBuilder dialog = new CustomAlertBuilder(this);

        dialog.setLeftButton(getString(android.R.string.ok),
                new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        finish();
                    }
                });

        dialog.setCancelable(false).setMessage(message).show();
    }

    /**
     * Creates a StatusDialog for the VIDEO_STATUS_ERROR status with a confirm handler that does
     * nothing.
     */
    private void showVideoError() {
        new StatusDialog(this, "VIDEO_STATUS_ERROR").setListener(new StatusDialog.StatusDialogListener() {

            @Override
            public void onConfirm() {
            }
        });
    }

    /**
     * Downloads an image from a URL on a background thread and places the decoded bitmap into the
     * given ImageView when decoding succeeds.
     */
    public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Filled by download and read by getBytes in the same doInBackground call.
         */
        private ByteArrayOutputStream buffer;
        private ImageView imageView;

        public BitmapLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Starts the actual download process
         *
         * @param path The URL from which the File is to be downloaded
         * @throws IOException
         */
        private void download(String path) throws IOException {
            InputStream is = null;
            URL url;
            // A fresh buffer per call, so getBytes never returns null after download, though the
            // array may be empty.
            buffer = new ByteArrayOutputStream();
            try {
                url = new URL(path);
                is = url.openStream();

                byte[] block = new byte[4096];
                int length;
                // Reads 4096-byte blocks until read returns -1 or 0, appending each block to the
                // buffer.
                while ((length = is.read(block)) > 0) {
                    buffer.write(block, 0, length);
                }
            } catch (IOException e) {
                // A read or connect failure is only logged, leaving whatever bytes arrived so far;
                // decoding a partial or empty array yields null.
                e.printStackTrace();
            } finally {
                // Only a failure while closing the stream propagates to doInBackground.
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * Valid only after download has run; before that buffer is null.
         */
        public byte[] getBytes() {
            return buffer.toByteArray();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if (params[0] != null) {
                try {
                    download(params[0]);
                    // decodeByteArray returns null for undecodable data, which onPostExecute
                    // ignores.
                    if (getBytes() != null) {
                        bitmap = BitmapFactory.decodeByteArray(getBytes(), 0, getBytes().length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap from a failed download or decode leaves the default icon in place.
            if (result != null) {
                showBitmap(result);
            }
        }

        /**
         * A null ImageView is skipped.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

}
