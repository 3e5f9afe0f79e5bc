/*
 * Inflates a layout of playback controls into this RelativeLayout and keeps them in step with a
 * MediaPlayerControl supplied by the caller. The control must be set with
 * setMediaPlayerControlListener before setAnchorView, because inflation reads the video title from
 * it. A Handler owned by the view drives two timed messages. SHOW_PROGRESS refreshes the seek bar
 * and elapsed time once a second while playing, and CONTROLLER_TIMEOUT hides the top and bottom
 * bars. Taps reach onTap through a GestureDetector installed by setGestureListener, and seek bar
 * drags suspend the progress loop while seeking the player directly.
 */
package com.teltario.robot.multimediashare.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.robot.contentprovider.network.DataUsageUtils;
import com.teltario.robot.homecam.gesture.TapGestureListener;
import com.teltario.robot.homecam.gesture.TapListener;
import com.teltario.robot.multimediashare.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view with playback controls (back, title, play/pause, previous, next and a
 * progress slider) that is kept in sync with a {@link MediaPlayerControl}. The
 * top and bottom bars hide after a timeout and come back when the view is
 * tapped.
 */
public class MulVideoControllerView extends RelativeLayout implements TapListener {

    /**
     * Receives every button action and progress query; it is null until
     * setMediaPlayerControlListener, and the handler drops messages while it is null.
     */
    private MediaPlayerControl playerControl;

    /**
     * Only tested for null: until setAnchorView sets it, show and hide leave the bars untouched.
     */
    private ViewGroup anchor;

    private View rootView = null;

    /**
     * True once show has made the bars visible; toggleController reads it to choose between
     * showing for three seconds and hiding after 100 ms.
     */
    private boolean showing;

    /**
     * True while the play overlay is up (setPlayOverlay(true)); while it is true, hide keeps the
     * bars visible and onTap ignores taps.
     */
    private boolean controlsVisible = true;

    private static final int SHOW_PROGRESS = 2;

    private static final int CONTROLLER_TIMEOUT = 1;

    /**
     * Set while the user holds the seek bar thumb; setProgress returns 0 early and the progress
     * loop stops rescheduling itself.
     */
    private boolean dragging;

    private View topLayout;

    private View longPressTabBar;

    private View bottomLayout;

    private ImageButton pauseButton;

    private ImageButton backButton;

    private TextView titleView;

    private SeekBar seekBar;

    private TextView endTime;

    private TextView currentTime;

    private StringBuilder formatBuilder;

    private Formatter formatter;

    private ImageButton previousButton;

    private ImageButton nextButton;

    private ImageButton playButton;

    /**
     * Created with this view, so the delayed messages it posts refer back to this instance through
     * a weak reference.
     */
    private Handler handler = new ControllerHandler(this);

    /**
     * Set when a drag ends so the first progress tick afterwards leaves the seek bar where the
     * user released it; that tick clears the flag.
     */
    private boolean skipNextProgress = false;

    private GestureDetector gestureDetector;

    private Activity activity = null;

    /**
     * Playback operations driven by the controller.
     */
    public interface MediaPlayerControl {

        void seekTo(int pos);

        int getCurrentPosition();

        int getDuration();

        boolean isPlaying();

        boolean canPause();

        void pause();

        void start();

        void toggleMute();

        void release();

        void onBack();

        String getVideoTitle();

        void playPrevious();

        void playNext();

        void play();
    }

    public MulVideoControllerView(Activity context, boolean useFastForward) {
        super(context);
        // The activity is used later to obtain the layout inflater and is passed to the data-usage
        // check behind the play button.
        activity = context;
    }

    public MulVideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = null;
        // The cast throws ClassCastException if this view is inflated with a context that is not
        // an Activity.
        this.activity = (Activity) context;
    }

    public MulVideoControllerView(Activity context) {
        this(context, true);
    }

    protected View makeControllerView() {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The view fills its parent through FrameLayout parameters, and the layout below is
        // inflated as its children.
        setLayoutParams(frameParams);
        LayoutInflater inflate = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflater returns this view itself, so rootView and this are
        // the same object from here on.
        rootView = inflate.inflate(R.layout.mul_view_media_controller, this,
                true);

        initControllerView(rootView);
        return rootView;
    }

    private void initControllerView(View v) {

        topLayout = v.findViewById(R.id.mul_play_controller_layout_top);

        longPressTabBar = v.findViewById(R.id.mul_long_press_tab_bar);

        bottomLayout = v.findViewById(R.id.mul_play_controller_layout_bottom);
        backButton = (ImageButton) v.findViewById(R.id.mul_play_controller_top_back);
        backButton.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);

        if (backButton != null) {
            backButton.requestFocus();
            backButton.setOnClickListener(backListener);
        }

        titleView = (TextView) v.findViewById(R.id.mul_play_controller_top_title);
        // playerControl must already be set; otherwise this line throws NullPointerException.
        titleView.setText(playerControl.getVideoTitle());

        pauseButton = (ImageButton) v.findViewById(R.id.mul_play_controller_bottom_pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(playPauseListener);

        }

        seekBar = (SeekBar) v.findViewById(R.id.mul_play_controller_bottom_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekListener);
            // Progress is kept in thousandths of the duration; for example 30000 ms of a 120000 ms
            // video is progress 250.
            seekBar.setMax(1000);
        }

        endTime = (TextView) v.findViewById(R.id.mul_play_controller_bottom_time);
        currentTime = (TextView) v.findViewById(R.id.mul_play_controller_bottom_time_current);
        formatBuilder = new StringBuilder();
        // The formatter appends into formatBuilder, which stringForTime empties before each use.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        previousButton = (ImageButton) v.findViewById(R.id.mul_play_controller_bottom_previous);
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.playPrevious();
            }
        });

        nextButton = (ImageButton) v.findViewById(R.id.mul_play_controller_bottom_next);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.playNext();
            }
        });

        // Looked up on this view rather than on v, which gives the same result because rootView is
        // this view.
        playButton = (ImageButton) findViewById(R.id.mul_play_btn_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // play runs only if the data-usage callback reports unlocked; otherwise the tap
                // has no effect.
                DataUsageUtils.checkDataUsage(activity, DataUsageUtils.DataUsageType.download, false, new DataUsageUtils.DataUsageCallback() {
                    @Override
                    public void onResult(boolean isUnlocked) {
                        if (isUnlocked) {
                            playerControl.play();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts playback, begins progress updates and shows the controls.
     */
    public void onPlaybackStarted() {
        // The order matters: playback starts, the progress loop is kicked, controlsVisible is
        // cleared so hide can work, and showing is reset so toggleController takes its show branch
        // and hides after three seconds.
        playerControl.start();

        handler.sendEmptyMessage(SHOW_PROGRESS);
        setPlayOverlay(false);
        setTopBarStyle(true);
        resetShowing();
        toggleController();
        seekBar.setProgress(0);
        updateEndTime();
    }

    public void resetShowing() {
        showing = false;
    }

    private void show() {
        // When the bars are already showing, only the pause icon is refreshed. The pause button is
        // disabled if the player cannot pause, but it is not re-enabled here.
        if (!showing && anchor != null) {
            if (pauseButton != null) {
                pauseButton.requestFocus();
                if (!playerControl.canPause()) {
                    pauseButton.setEnabled(false);
                }
            }

            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            showing = true;
        }

        updatePausePlay();
    }

    // hides the top and bottom bars unless the play overlay is shown
    private void hide() {
        if (anchor == null) {
            return;
        }

        // While the overlay is up the bars stay visible, but showing is still cleared so the next
        // toggle shows them again.
        if (!controlsVisible) {
            try {
                bottomLayout.setVisibility(View.INVISIBLE);
                topLayout.setVisibility(View.INVISIBLE);

            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }

        }
        showing = false;

    }

    public void toggleController() {
        if (!isShowing()) {
            show();
            hideDelayed(3000);
        } else {
            // already showing: hide shortly
            hideDelayed(100);
        }
    }

    /**
     * true shows the play button, the long-press bar and the top bar, hides the bottom bar and
     * resets progress. false only clears the flag and changes no views.
     */
    public void setPlayOverlay(boolean isVideo) {
        if (isVideo) {
            playButton.setVisibility(View.VISIBLE);
            longPressTabBar.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(INVISIBLE);
            seekBar.setProgress(0);
            controlsVisible = true;
        } else {
            controlsVisible = false;
        }

    }

    public void hidePlayOverlay() {
        longPressTabBar.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
    }

    public void hideDelayed(long timeout) {
        // The message is obtained before the removal, but it is not yet queued, so only older
        // timeouts are dropped and just this one stays pending.
        Message msg = handler.obtainMessage(CONTROLLER_TIMEOUT);
        handler.removeMessages(CONTROLLER_TIMEOUT);
        handler.sendMessageDelayed(msg, timeout);
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    /**
     * Drops milliseconds and shows hours only when non-zero; 3725000 ms gives 3725 s, 1 h 2 min 5
     * s and "1:02:05", while 65000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private int setProgress() {
        // Returns the position that was shown, or 0 whenever it skipped the update.
        if (playerControl == null || dragging) {
            return 0;
        }
        int position = playerControl.getCurrentPosition();
        Log.d("VideoControllerView", "setSeekProgress: isPlaying = " + playerControl.isPlaying());
        // Under one second, or when paused, the elapsed time reads 00:00 and the seek bar is left
        // as it was.
        if (position < 1000 || !playerControl.isPlaying()) {
            currentTime.setText(stringForTime(0));
            return 0;
        }
        if (skipNextProgress) {
            skipNextProgress = false;
            return 0;
        }
        int duration = playerControl.getDuration();
        if (seekBar != null) {
            if (duration > 0) {
                // Computed in long so that 1000 * position cannot overflow int for videos longer
                // than about 35 minutes; 45000 ms of 180000 ms gives 250.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
                Log.i("PlayActivity", "newposition = " + pos);
            }
        }
        if (currentTime != null)
            currentTime.setText(stringForTime(position));

        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every event, including ACTION_DOWN, so the detector receives
        // complete gestures; without a detector, touches are swallowed and nothing happens.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void updatePausePlay() {
        // Returns early before inflation, so calling setMediaPlayerControlListener before
        // setAnchorView is harmless here.
        if (rootView == null || pauseButton == null || playerControl == null) {
            return;
        }

        if (playerControl.isPlaying()) {
            pauseButton.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_pause_s);
        } else {
            pauseButton.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_play_s);
        }
    }

    private void doPauseResume() {
        if (playerControl == null) {
            return;
        }

        // Pausing stops the progress loop; resuming restarts it, and that message keeps
        // rescheduling itself while the player plays.
        if (playerControl.isPlaying()) {
            playerControl.pause();
            handler.removeMessages(SHOW_PROGRESS);
        } else {
            playerControl.start();
            handler.sendEmptyMessage(SHOW_PROGRESS);

        }
        updatePausePlay();
    }

    private void doStop() {
        if (playerControl == null) {
            return;
        }
        playerControl.toggleMute();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the controller also disables the pause button and the seek bar, but not the
        // previous, next or play buttons.
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    //event handler
    private OnClickListener playPauseListener = new OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private OnClickListener prevListener = new OnClickListener() {
        public void onClick(View v) {
            playerControl.release();
        }
    };

    private OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {
            playerControl.onBack();
        }
    };
    private OnClickListener stopListener = new OnClickListener() {
        public void onClick(View v) {
            doStop();
            show();
        }
    };

    public void setMediaPlayerControlListener(MediaPlayerControl player) {
        playerControl = player;
        updatePausePlay();
    }

    /**
     * Set the view that acts as the anchor for the control view and inflate
     * the controls.
     *
     * @param view The view to which to anchor the controller when it is
     * visible.
     */
    public void setAnchorView(ViewGroup view) {
        // The layout is inflated and its listeners bound on every call.
        anchor = view;
        makeControllerView();
    }

    /**
     * Keeps the view weakly, so pending delayed messages do not keep it reachable; once it is
     * collected, arriving messages are ignored.
     */
    private static class ControllerHandler extends Handler {

        private final WeakReference<MulVideoControllerView> viewRef;

        ControllerHandler(MulVideoControllerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MulVideoControllerView view = viewRef.get();
            if (view == null || view.playerControl == null) {
                return;
            }

            switch (msg.what) {
                case CONTROLLER_TIMEOUT:
                    //disappearance view
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    // while playing, refresh the progress every second
                    view.setProgress();
                    // The loop ends when the user drags or playback stops; onStopTrackingTouch and
                    // doPauseResume start it again.
                    if (!view.dragging && view.playerControl.isPlaying()) {
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000L);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void resetToStart() {
        // Rewinds the player and refreshes the title, but leaves the seek bar and time labels to
        // the next progress update.
        pauseButton.requestFocus();
        playerControl.seekTo(0);
        titleView.setText(playerControl.getVideoTitle());
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            // Both pending messages are cancelled so the progress loop cannot move the thumb and
            // the bars cannot hide during the drag.
            handler.removeMessages(SHOW_PROGRESS);
            handler.removeMessages(CONTROLLER_TIMEOUT);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (playerControl == null) {
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Inverse of setProgress: progress 250 of a 120000 ms video seeks to 30000 ms. A seek
            // is issued for every change while dragging.
            long newposition = (long) playerControl.getDuration() * progress / 1000L;
            playerControl.seekTo((int) newposition);
            if (currentTime != null) {
                currentTime.setText(stringForTime((int) newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            // The progress loop restarts only if the player is still playing, and the bars hide
            // three seconds after release.
            skipNextProgress = true;
            if (playerControl.isPlaying()) {
                handler.sendEmptyMessage(SHOW_PROGRESS);
            }
            hideDelayed(3000);
            playerControl.getCurrentPosition();
        }
    };

    public void setTitle(String title) {
        titleView.setText(title);
    }

    private void updateEndTime() {
        if (playerControl == null || endTime == null) {

            return;
        }
        int duration = playerControl.getDuration();
        endTime.setText(stringForTime(duration));
    }

    public void setGestureListener(Context context) {
        // Taps are only detected after this is called; TapGestureListener calls back into onTap.
        gestureDetector = new GestureDetector(context, new TapGestureListener(context, this));
    }

    @Override
    public void onTap() {
        // Taps toggle the bars only while the play overlay is not shown.
        if (!controlsVisible) {
            toggleController();
        }
    }

    public void onPlaybackCompleted(boolean isError) {
        // Stops the progress loop, fills the seek bar to its maximum of 1000 and copies the end
        // time into the elapsed label.
        handler.removeMessages(MulVideoControllerView.SHOW_PROGRESS);
        seekBar.setProgress(1000);
        currentTime.setText(endTime.getText());
        // The player control's onBack runs only when playback ended without an error.
        if (!isError) {
            playerControl.onBack();
        }
    }

    public void setTopBarStyle(boolean flag) {
        // true gives a white back icon and title with one top background; false restores the tint
        // used at inflation with the other background.
        if (flag) {
            backButton.getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            titleView.setTextColor(Color.parseColor("#ffffff"));
            topLayout.setBackgroundResource(R.drawable.mul_asus_zenbomobile_cn_bg_topcover);
        } else {
            backButton.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);
            titleView.setTextColor(Color.parseColor("#0bafec"));
            topLayout.setBackgroundResource(R.drawable.mul_asus_zenbomobile_cn_bg_topcover_w);
        }
    }

}
