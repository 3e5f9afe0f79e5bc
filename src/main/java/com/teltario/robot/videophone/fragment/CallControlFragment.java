/*
 * Runs the screen for one video call and hosts a child CallFragment that carries the media
 * session. The fragment turns the child's PhoneEventListener callbacks into visibility and
 * checked-state changes for the buttons, status text, avatar and video views, then forwards each
 * callback to an optional PhoneCallListener. Landscape and portrait toggle pairs are kept in step,
 * headset plug and Bluetooth broadcasts steer the speakerphone, and a self-reposting Runnable
 * shows elapsed time. On hangup, finishCall writes a call-log row, sends a protected broadcast,
 * finishes the activity and posts a HangupEvent. State saved in onSaveInstanceState is copied back
 * into the arguments in onCreate. setupEvent then replays listener callbacks, which needs init to
 * have built phoneEventListener first.
 */
package com.teltario.robot.videophone.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teltario.robot.commonlibs.AsusTokenHelper;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.event.MigrationEvent;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.CallType;
import com.teltario.robot.videophone.R;
import com.teltario.robot.videophone.listener.PhoneCallListener;
import com.teltario.robot.videophone.widget.CircleImageView;
import callhelp.robot.asus.com.webrtcui.HangupEvent;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.fragment.BaseRtcParentFragment;
import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The base class calls the overridden hooks setupLayout, init, setupView, setupEvent and
 * setupAdapter; this class puts the layout, child creation, initial view state and button
 * listeners in those hooks.
 */
public class CallControlFragment extends BaseRtcParentFragment {
    /**
     * Shown as the contact name, saved across recreation, and checked for a fixed suffix in
     * setContactPhoto.
     */
    private String contactName;

    /**
     * Read from the arguments or from saved state. It picks the "calling video" or "incoming
     * video" status text, and together with selfCameraOn it decides whether OnPhoneConnected
     * builds the video layout.
     */
    private boolean localVideoEnable;
    /**
     * Sets the initial checked state of both audio toggles in setupEvent, and the child's starting
     * audio state when a new child is built.
     */
    private boolean localAudioEnable;
    /**
     * Mirrors the remote side's screen-sharing state. While true, OnRemoteVideoStatusChange leaves
     * the layout alone, and onConfigurationChanged hides the local view and shows the remote one.
     */
    private boolean screenSharing = false;

    /**
     * Zero until the first OnPhoneConnected stores the wall-clock millis of the connection.
     * finishCall treats a value above zero as "the call was connected".
     */
    private long timeStart = 0;
    /**
     * Written only by timerRunnable, as the millis elapsed since timeStart.
     */
    private long callDuration = 0;

    /**
     * Found through the child fragment manager by the tag "call_fragment_tag", so a recreated
     * instance reuses the child that already exists instead of starting a second call.
     */
    private CallFragment callFragment;
    /**
     * Receives every forwarded callback. Each forward is null-checked, but hangup calls
     * setAnswered on it directly, so it has to be set before hangup runs while a child exists.
     */
    private PhoneCallListener callListener;
    private PhoneEventListener phoneEventListener;

    /**
     * Throughout the class, callRequest != null means an outgoing call and anything else means an
     * incoming call described by callEvent.
     */
    private CallEvent callEvent;
    /**
     * Set only through createForRequest or restored state. finishCall uses its callee as the log
     * row's uid.
     */
    private CallRequest callRequest;

    /**
     * The zone is never set on this formatter, so start_time in the call log is written in the
     * device's default time zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats a duration, not a clock time. The Runnable sets GMT first so the millis are read as
     * elapsed time: 125000 ms prints "02:05".
     */
    private SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
    /**
     * Used once the duration reaches one hour: 3725000 ms prints "01:02:05".
     */
    private SimpleDateFormat longDurationFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Becomes true in OnPhoneConnected and survives recreation. Remote-video layout changes, the
     * error dialog and some error toasts depend on it.
     */
    private boolean connected = false;
    /**
     * True only when onCreate received saved state. It makes OnPhoneConnected keep the saved
     * timeStart, and makes updateVideoLayout set the child's videoVisible flag instead of
     * committing view properties. setupEvent clears it when the call had not connected.
     */
    private boolean restored = false;
    /**
     * Starts true, is restored from saved state, and is then reassigned in init from the
     * arguments, with a default of true.
     */
    private boolean selfCameraOn = true;
    /**
     * Saved under "remote_audio_enabled" and read back in onCreate.
     */
    private boolean remoteAudioEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver headsetReceiver = null;
    /**
     * First set in setupEvent from AudioManager, then updated by headsetReceiver. Whenever video
     * or screen sharing wants the speaker on, a connected headset keeps it off.
     */
    private boolean headsetConnected = false;
    /**
     * When false, the audio-only layouts hide the speaker toggles and show the camera switches in
     * their place. No speaker toggle is ever forced on in that case.
     */
    private boolean hasSpeaker = true;

    /**
     * Looked up lazily on first use and cached. setupCallFragment clears the cache whenever it
     * builds a new child.
     */
    private View localVideoDisabledView;
    private View remoteVideoDisabledView;
    private Activity activity;
    /**
     * Built at most once by the OnError default branch and then shown again on later errors.
     * OnPhoneConnected dismisses it if it is showing.
     */
    private AlertDialog unstableDialog;

    /**
     * finishCall sets this to null after removing the timer, and onDestroy checks for null for
     * that reason.
     */
    private Handler handler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Recomputed from timeStart on every tick rather than counted up, so ticks that are
            // delayed or skipped cause no drift.
            callDuration = System.currentTimeMillis() - timeStart;
            TextView timeText = (TextView) $(R.id.call_time);
            // Picks the format by length. At 3599999 ms mm:ss prints "59:59"; from 3600000 ms
            // HH:mm:ss is used.
            if (callDuration >= 3600 * 1000) {
                // GMT carries no offset, so the elapsed millis are not shifted by the device's own
                // zone offset.
                longDurationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                timeText.setText(longDurationFormat.format(callDuration));
            } else {
                durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                timeText.setText(durationFormat.format(callDuration));
            }
            // Re-posts itself every 100 ms. The display keeps ticking until finishCall or onDestroy
            // removes the callback.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The fragment is built first, because its constructor always creates an argument Bundle, so
     * every with-method and create-method writes into that same Bundle. Both create-methods return
     * the one instance they hold. The keys must match the ones read in init, setupCallFragment and
     * onCreate.
     */
    public static class CallControlBuilder {
        private final CallControlFragment fragment;

        public CallControlBuilder() {
            this.fragment = new CallControlFragment();
        }

        /**
         * This key is read only when setupCallFragment has to build a new child. After a
         * recreation it is overwritten from saved state.
         */
        public CallControlBuilder withLocalVideo(boolean enableLocalVideo) {
            Bundle args = fragment.getArguments();
            args.putBoolean("local_video_enable", enableLocalVideo);
            return this;
        }

        public CallControlBuilder withLocalAudio(boolean enableLocalAudio) {
            Bundle args = fragment.getArguments();
            args.putBoolean("local_audio_enable", enableLocalAudio);
            return this;
        }

        /**
         * Read in init with a default of true. In OnPhoneConnected it only matters together with
         * localVideoEnable.
         */
        public CallControlBuilder withSelfCamera(boolean selfCameraOn) {
            Bundle args = fragment.getArguments();
            args.putBoolean("self_camera_on", selfCameraOn);
            return this;
        }

        /**
         * Marks the call as incoming: callRequest stays unset, so the answer button, incoming
         * status text and the audio-only starting layout are used.
         */
        public CallControlFragment createForEvent(String contactName, CallEvent callEvent) {
            Bundle args = fragment.getArguments();
            args.putString("contact_name", contactName);
            args.putParcelable("call_event", callEvent);
            return fragment;
        }

        /**
         * Marks the call as outgoing. setupView shows the calling buttons and the video layout
         * straight away, and the child starts with local video on.
         */
        public CallControlFragment createForRequest(String contactName, CallRequest callRequest) {
            Bundle args = fragment.getArguments();
            args.putString("contact_name", contactName);
            args.putParcelable("call_request", callRequest);
            return fragment;
        }
    }

    /**
     * Attaching an empty Bundle here lets the builder and onCreate write into getArguments()
     * without a null check.
     */
    public CallControlFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    /**
     * Once connected, or for any outgoing call (callEvent null), the requested orientation goes
     * back to unspecified so the screen may rotate. An unanswered incoming call keeps whatever was
     * requested before. Then the orientation's button row is shown and every size, weight,
     * background and video rectangle is read again from resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("zxc", "onConfigurationChanged: ");
        if (activity != null && (connected || callEvent == null)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // A configuration that is neither landscape nor portrait leaves both button rows as they
        // were.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            $(R.id.btns_layout_land).setVisibility(View.VISIBLE);
            $(R.id.btns_layout_port).setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            $(R.id.btns_layout_land).setVisibility(View.GONE);
            $(R.id.btns_layout_port).setVisibility(View.VISIBLE);
        }

        // After a configuration change these lookups resolve against the new configuration, so
        // dimension and integer resources defined per orientation take effect here.
        Resources resources = getResources();

        setTopMargin($(R.id.contact_name), resources.getDimensionPixelSize(R.dimen.vp_contact_name_margin_top));

        CircleImageView contactImg = (CircleImageView) $(R.id.contact_img);
        ViewGroup.LayoutParams layoutParams1 = contactImg.getLayoutParams();
        // Width, height, top margin and mask radius of the avatar all come from resources, so they
        // can differ per orientation.
        layoutParams1.width = resources.getDimensionPixelSize(R.dimen.vp_contact_tb_width);
        layoutParams1.height = resources.getDimensionPixelSize(R.dimen.vp_contact_tb_height);
        setTopMargin(contactImg, resources.getDimensionPixelSize(R.dimen.vp_image_layout_margin_top));
        contactImg.setMaskRadius(resources.getDimensionPixelSize(R.dimen.vp_contact_tb_mask_radius));

        View fakeArea = $(R.id.fake_contact_area);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) fakeArea.getLayoutParams();
        // The contact area and the button area split the column by these two integer weights.
        // requestLayout is needed because the params are changed in place.
        layoutParams2.weight = resources.getInteger(R.integer.vp_call_activity_top_weight);
        fakeArea.requestLayout();

        View buttonArea = $(R.id.btn_area);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) buttonArea.getLayoutParams();
        layoutParams3.weight = resources.getInteger(R.integer.vp_call_activity_bottom_weight);
        buttonArea.requestLayout();

        $(R.id.contact_blur_bg).setBackground(resources.getDrawable(R.drawable.rtc_asus_toby_mpbile_bg_2));

        // True when either side is sending video. Example: during screen sharing with both cameras
        // off, the local view is hidden and the remote view is visible, because screen sharing
        // alone forces the remote view on.
        boolean nativeVideoState = callFragment.isLocalVideoEnable() || callFragment.isRemoteVideoEnable();

        RtcFragment.VideoViewPropertyBuilder videoViewPropertyBuilder = callFragment.getVideoViewPropertyBuilder();
        videoViewPropertyBuilder
                .setConnectedLocalX(resources.getInteger(R.integer.vp_local_camera_percent_x))
                .setConnectedLocalY(resources.getInteger(R.integer.vp_local_camera_percent_y))
                .setConnectedLocalWidth(resources.getInteger(R.integer.vp_local_camera_percent_width))
                .setConnectedLocalHeight(resources.getInteger(R.integer.vp_local_camera_percent_height))
                .setConnectingLocalX(0)
                .setConnectingLocalY(0)
                .setConnectingLocalWidth(100)
                .setConnectingLocalHeight(100)
                .setRemoteX(resources.getInteger(R.integer.vp_remote_camera_percent_x))
                .setRemoteY(resources.getInteger(R.integer.vp_remote_camera_percent_y))
                .setRemoteWidth(resources.getInteger(R.integer.vp_remote_camera_percent_width))
                .setRemoteHeight(resources.getInteger(R.integer.vp_remote_camera_percent_height))
                .setLocalVisible(!screenSharing && nativeVideoState)
                .setRemoteVisible(screenSharing || nativeVideoState)
                .commit();

        // Called after the views have been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A null view, or a view whose layout params carry no margins, is skipped without any change.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view != null) {
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = topMargin;
                view.requestLayout();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only one of the two call descriptors is saved. The request wins when present; otherwise
        // the event is saved, even if it is null.
        if (callRequest != null)
            outState.putParcelable("call_request", callRequest);
        else
            outState.putParcelable("call_event", callEvent);
        outState.putString("contact_name", contactName);
        // These keys mirror the reads in onCreate. The start time and connected flag are saved so
        // the timer and connected layout can resume after recreation.
        outState.putBoolean("local_video_enable", localVideoEnable);
        outState.putBoolean("local_audio_enable", localAudioEnable);
        outState.putBoolean("is_screensharing", screenSharing);
        outState.putLong("time_start", timeStart);
        outState.putBoolean("is_connected", connected);
        outState.putBoolean("self_camera_on", selfCameraOn);
        outState.putBoolean("remote_audio_enabled", remoteAudioEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved values are copied back into the argument Bundle, so init and
        // setupCallFragment read them exactly as on a first start.
        if (savedInstanceState != null) {
            localVideoEnable = savedInstanceState.getBoolean("local_video_enable");
            selfCameraOn = savedInstanceState.getBoolean("self_camera_on");
            localAudioEnable = savedInstanceState.getBoolean("local_audio_enable");
            screenSharing = savedInstanceState.getBoolean("is_screensharing");
            timeStart = savedInstanceState.getLong("time_start");
            connected = savedInstanceState.getBoolean("is_connected");
            remoteAudioEnabled = savedInstanceState.getBoolean("remote_audio_enabled");
            // Marks this instance as recreated. setupEvent later replays the callbacks to rebuild
            // the UI from the existing child.
            restored = true;
            Bundle args = getArguments();
            args.putBoolean("local_video_enable", localVideoEnable);
            args.putBoolean("local_audio_enable", localAudioEnable);
            args.putParcelable("call_event", savedInstanceState.getParcelable("call_event"));
            args.putString("contact_name", savedInstanceState.getString("contact_name"));
            args.putParcelable("call_request", savedInstanceState.getParcelable("call_request"));
        }
        // Cached for orientation requests, audio queries and finishCall. finishCall sets it to
        // null once the call ends.
        activity = getActivity();
        getChildFragmentManager();
        // Decides whether speaker toggles appear in the audio-only layouts.
        hasSpeaker = CommonUtils2.hasPhone(getContext());
        // One receiver handles wired headset plug, Bluetooth ACL connect, disconnect-request and
        // disconnect, a vendor headset event, and screen off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("zxc", "onReceive: " + action);
                // Turning the screen off unchecks the portrait video toggle. Its listener then
                // disables local video and unchecks the landscape twin. The view check covers
                // broadcasts that arrive before the view exists.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ToggleButton toggleButton = (ToggleButton) $(R.id.switch_video_port);
                    if (toggleButton != null) {
                        toggleButton.setChecked(false);
                    }
                    return;
                }
                if (activity != null) {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    boolean bluetoothConnected = audioManager.isBluetoothA2dpOn();
                    boolean wiredConnected = audioManager.isWiredHeadsetOn();
                    // Only the headset-plug intent carries "state". The other actions default to
                    // 0, so for them the decision rests only on the AudioManager queries.
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1 || wiredConnected || bluetoothConnected) {
                        headsetConnected = true;
                        ToggleButton toggleButtonSpeakerPort = (ToggleButton) $(R.id.switch_speaker_port);
                        // Unchecking the speaker toggle turns the speakerphone off through
                        // speakerListener, so audio moves to the headset.
                        toggleButtonSpeakerPort.setChecked(false);
                        // A2DP output on its own does not carry call audio, so SCO is started when
                        // it is not already on. Before Android M, SCO is also switched on
                        // explicitly first.
                        if (bluetoothConnected && !audioManager.isBluetoothScoOn()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                audioManager.setBluetoothScoOn(true);
                            audioManager.startBluetoothSco();
                        }
                    } else {
                        headsetConnected = false;
                        // Once no headset is left, the speaker is turned on only while either side
                        // has video. An audio-only call keeps its current speaker choice.
                        if (hasSpeaker && callFragment != null) {
                            if (callFragment.isLocalVideoEnable() || callFragment.isRemoteVideoEnable()) {
                                ToggleButton toggleButton = (ToggleButton) $(R.id.switch_speaker_port);
                                toggleButton.setChecked(true);
                            }
                        }
                        // Stops the SCO link started above when the Bluetooth headset goes away.
                        if (audioManager.isBluetoothScoOn()) {
                            audioManager.stopBluetoothSco();
                        }
                    }
                }
            }
        };
        getContext().registerReceiver(headsetReceiver, filter);
        // EventBus registration delivers MigrationEvent to onEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headsetReceiver != null) {
            // headsetReceiver is always set in onCreate, so it is always registered before this
            // point.
            getContext().unregisterReceiver(headsetReceiver);
        }
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Stops the elapsed-time ticks. The null check is needed because finishCall may
            // already have cleared the handler.
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    protected int setupLayout() {
        return R.layout.vp_call_control;
    }

    @Override
    protected void init() {
        Bundle args = getArguments();
        // After a recreation these arguments already hold the saved values copied in by onCreate.
        callEvent = args.getParcelable("call_event");
        contactName = args.getString("contact_name");
        callRequest = args.getParcelable("call_request");
        selfCameraOn = args.getBoolean("self_camera_on", true);

        // Must run before setupEvent, since setupEvent uses both callFragment and
        // phoneEventListener.
        setupCallFragment();
    }

    @Override
    protected void setupAdapter() {
    }

    public void setCallListener(PhoneCallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * A child restored by the child fragment manager is reused as is. Otherwise a new one is
     * built: an outgoing child starts with local video on and videoVisible true, an incoming child
     * with local video off. The listener is attached in both cases.
     */
    private void setupCallFragment() {
        callFragment = (CallFragment) getChildFragmentManager().findFragmentByTag("call_fragment_tag");
        if (callFragment == null) {
            // Only a brand-new child takes these flags from the arguments. A reused child keeps
            // the values onCreate restored.
            localVideoEnable = getArguments().getBoolean("local_video_enable");
            localAudioEnable = getArguments().getBoolean("local_audio_enable");
            if (callRequest != null) {
                //call out
                if (localVideoDisabledView != null) {
                    // Clearing the cached disabled views makes the next use look them up again.
                    localVideoDisabledView = null;
                }
                if (remoteVideoDisabledView != null) {
                    remoteVideoDisabledView = null;
                }
                callFragment = new CallFragment.CallFragmentBuilder()
                        .withLocalVideo(true)
                        .withLocalAudio(localAudioEnable)
                        .buildWithRequest(callRequest);
                callFragment.videoVisible = true;
            } else {
                //call in
                if (localVideoDisabledView != null) {
                    localVideoDisabledView = null;
                }
                if (remoteVideoDisabledView != null) {
                    remoteVideoDisabledView = null;
                }
                callFragment = new CallFragment.CallFragmentBuilder()
                        .withLocalVideo(false)
                        .withLocalAudio(localAudioEnable)
                        .buildWithEvent(callEvent);
                callFragment.videoVisible = false;
            }
            // The child is added under the tag that the lookup above searches for, which is what
            // lets a recreated instance find it.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frame_container, callFragment, "call_fragment_tag")
                    .commit();
        }

        // Each callback passes its body to runOnUiThread and forwards to callListener when one is
        // set. setupEvent also calls these methods directly to rebuild the UI after recreation.
        phoneEventListener = new PhoneEventListener() {
            @Override
            public void OnInitDone() {
                Log.d("zxc", "OnInitDone");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only forwards; no local state changes on init.
                        if (callListener != null)
                            callListener.OnInitDone();
                    }
                });
            }

            @Override
            public void OnPhoneConnected() {
                Log.d("zxc", "OnPhoneConnected");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("zxc", "OnPhoneConnected, run");
                        // Set first so the OnRemoteVideoStatusChange call made further down passes
                        // its connected check.
                        connected = true;

                        if (unstableDialog != null && unstableDialog.isShowing()) {
                            unstableDialog.dismiss();
                        }

                        // Runs for the first connection (timeStart still 0) or for a restored
                        // instance. A restored instance keeps its saved timeStart, so a call that
                        // started 60 s earlier shows "01:00" at once. A later reconnect of a live
                        // instance skips this block.
                        if (timeStart <= 0 || restored) {
                            if (!restored) {
                                timeStart = System.currentTimeMillis();
                            }
                            handler.postDelayed(timerRunnable, 100);
                            $(R.id.status).setVisibility(View.GONE);
                            $(R.id.call_time).setVisibility(View.VISIBLE);
                            $(R.id.btn_hangup_incoming).setVisibility(View.GONE);
                            // Only incoming calls have an answer button to hide and an orientation
                            // to unlock.
                            if (callEvent != null) {
                                $(R.id.btn_answer).setVisibility(View.GONE);
                                if (activity != null) {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                            }
                            $(R.id.btn_hangup_port).setVisibility(View.VISIBLE);
                            $(R.id.switch_video_port).setVisibility(View.VISIBLE);
                            $(R.id.switch_audio_port).setVisibility(View.VISIBLE);
                            boolean localVideoEnable = callFragment.isLocalVideoEnable();
                            boolean remoteVideoEnable = callFragment.isRemoteVideoEnable();
                            // The video layout is chosen when the call asked for local video with
                            // the self camera on, or when either side already has video. Otherwise
                            // the audio-only layout shows the speaker toggle, or the camera switch
                            // on a device without a speaker.
                            if ((CallControlFragment.this.localVideoEnable && selfCameraOn) || localVideoEnable || remoteVideoEnable) {
                                if (localVideoEnable || remoteVideoEnable) {
                                    updateVideoViews(true);
                                }
                                if (localVideoDisabledView == null) {
                                    localVideoDisabledView = $(R.id.local_video_disabled_view);
                                }
                                // The local placeholder covers the preview while the child's local
                                // video is off, even when the video layout was chosen.
                                if (!localVideoEnable) {
                                    localVideoDisabledView.setVisibility(View.VISIBLE);
                                }
                                if (!remoteVideoEnable) {
                                    //remote view gone. show avatar
                                    OnRemoteVideoStatusChange(false);
                                }
                            } else {
                                View toggleButton = $(R.id.switch_speaker_port);
                                if (hasSpeaker) {
                                    ((ToggleButton) toggleButton).setChecked(false);
                                    toggleButton.setVisibility(View.VISIBLE);
                                    $(R.id.switch_speaker_land).setVisibility(View.VISIBLE);
                                    $(R.id.switch_camera_port).setVisibility(View.GONE);
                                    $(R.id.switch_camera_land).setVisibility(View.GONE);
                                } else {
                                    toggleButton.setVisibility(View.GONE);
                                    $(R.id.switch_speaker_land).setVisibility(View.GONE);
                                    $(R.id.switch_camera_port).setVisibility(View.VISIBLE);
                                    $(R.id.switch_camera_land).setVisibility(View.VISIBLE);
                                }
                            }
                            // Pushes the choices made on the toggles before connecting into the
                            // child. The landscape toggles are read because the listeners keep
                            // them equal to the portrait ones.
                            ToggleButton toggleButtonAudioLand = (ToggleButton) $(R.id.switch_audio_land);
                            callFragment.setLocalAudioEnable(toggleButtonAudioLand.isChecked());
                            callFragment.setLocalVideoEnable(((ToggleButton) $(R.id.switch_video_land)).isChecked());
                        }
                        if (callListener != null)
                            callListener.OnPhoneConnected();

                    }
                });
            }

            @Override
            public void OnPhoneDisconnect() {
                Log.d("zxc", "OnPhoneDisconnect");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only forwards. The screen stays open until a hangup event arrives.
                        if (callListener != null)
                            callListener.OnPhoneDisconnect();
                    }
                });
            }

            @Override
            public void OnHangupEvent() {
                Log.d("zxc", "OnHangupEvent");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finishCall runs before the forward, so by the time callListener hears
                        // about the hangup, the log row is written and the activity is finishing.
                        finishCall();
                        if (callListener != null)
                            callListener.OnHangupEvent();
                    }
                });
            }

            @Override
            public void OnLocalVideoStatusChange(final boolean enable) {
                Log.d("zxc", "OnLocalVideoStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only forwards. The local video layout is driven by the toggle listener,
                        // not by this callback.
                        if (callListener != null)
                            callListener.OnLocalVideoStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnLocalAudioStatusChange(final boolean enable) {
                Log.d("zxc", "OnLocalAudioStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callListener != null)
                            callListener.OnLocalAudioStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnRemoteVideoStatusChange(final boolean enable) {
                Log.d("zxc", "OnRemoteVideoStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Layout changes happen only while connected and not screen sharing. The
                        // callback is still forwarded in every case.
                        if (connected && !screenSharing) {
                            TextView statusText = (TextView) $(R.id.status);
                            // Four cases: local video off or on, combined with remote video on or
                            // off. Only the local-off cases change the video area, through
                            // updateVideoViews.
                            if (!callFragment.isLocalVideoEnable()) {
                                //local video is off
                                if (localVideoDisabledView == null) {
                                    localVideoDisabledView = $(R.id.local_video_disabled_view);
                                }
                                if (remoteVideoDisabledView == null) {
                                    remoteVideoDisabledView = $(R.id.remote_video_disabled_view);
                                }
                                // Local off and remote on: the orientation is unlocked, the timer
                                // is shown, the local placeholder covers the missing preview, and
                                // the remote video is uncovered.
                                if (enable) {
                                    //remote video enable
                                    if (activity != null) {
                                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    }
                                    statusText.setVisibility(View.GONE);
                                    $(R.id.call_time).setVisibility(View.VISIBLE);
                                    if (localVideoDisabledView != null) {
                                        localVideoDisabledView.setVisibility(View.VISIBLE);
                                    }
                                    if (remoteVideoDisabledView != null) {
                                        remoteVideoDisabledView.setVisibility(View.GONE);
                                    }
                                } else {
                                    //remote video disable
                                    statusText.setText(R.string.vp_remote_video_off);
                                    // Local off and remote off: the status text is set but stays
                                    // hidden, the timer is shown, and both placeholders cover
                                    // their views.
                                    statusText.setVisibility(View.GONE);
                                    $(R.id.call_time).setVisibility(View.VISIBLE);
                                    if (localVideoDisabledView != null) {
                                        localVideoDisabledView.setVisibility(View.VISIBLE);
                                    }
                                    if (remoteVideoDisabledView != null) {
                                        remoteVideoDisabledView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Shows the video area only when the remote side sends video. With
                                // local video off and no remote video, the layout falls back to
                                // the avatar.
                                updateVideoViews(enable);
                            } else {
                                //local video is on
                                if (enable) {
                                    //remote video enable
                                    statusText.setVisibility(View.GONE);
                                    $(R.id.call_time).setVisibility(View.VISIBLE);
                                    if (localVideoDisabledView != null) {
                                        localVideoDisabledView.setVisibility(View.GONE);
                                    }
                                    if (remoteVideoDisabledView != null) {
                                        remoteVideoDisabledView.setVisibility(View.GONE);
                                    }
                                } else {
                                    //remote video disable
                                    statusText.setText(R.string.vp_remote_video_off);
                                    // Local on and remote off: the "remote video off" text takes
                                    // the place of the timer, and only the remote placeholder is
                                    // shown.
                                    statusText.setVisibility(View.VISIBLE);
                                    $(R.id.call_time).setVisibility(View.GONE);
                                    if (localVideoDisabledView != null) {
                                        localVideoDisabledView.setVisibility(View.GONE);
                                    }
                                    if (remoteVideoDisabledView != null) {
                                        remoteVideoDisabledView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        if (callListener != null)
                            callListener.OnRemoteVideoStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnRemoteAudioStatusChange(final boolean enable) {
                Log.d("zxc", "OnRemoteAudioStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only forwards. Remote audio state does not change any view here.
                        if (callListener != null)
                            callListener.OnRemoteAudioStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnDataChannelMessage(final String message) {
                Log.d("zxc", "OnDataChannelMessage");
                // This data-channel message is treated as the remote camera turning off. It is
                // handled before the forward, and the target method queues its own work, so it
                // needs no wrapping here.
                if ("CAMERA_OPEN_FAIL".equals(message)) {
                    OnRemoteVideoStatusChange(false);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callListener != null)
                            callListener.OnDataChannelMessage(message);
                    }
                });
            }

            @Override
            public void OnRemoteScreenSharingStatusChange(final boolean enable) {
                Log.d("zxc", "OnRemoteScreenSharingStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored first so onConfigurationChanged and OnRemoteVideoStatusChange see
                        // the new state.
                        screenSharing = enable;
                        if (enable) {
                            //screen sharing.
                            if (activity != null) {
                                // Shared screens are shown in landscape, following the sensor.
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                            // Unchecking the landscape video toggle turns local video off through
                            // its listener, which also unchecks the portrait twin.
                            if (callFragment.isLocalVideoEnable()) {
                                ((ToggleButton) $(R.id.switch_video_land)).setChecked(false);
                            }
                            if (remoteVideoDisabledView != null) {
                                remoteVideoDisabledView.setVisibility(View.GONE);
                            }
                            // Only the remote stream, which carries the shared screen, stays
                            // visible.
                            callFragment.getVideoViewPropertyBuilder().setLocalVisible(false).setRemoteVisible(true).commit();

                            //turn on speaker if no headset
                            ToggleButton toggleButton = (ToggleButton) $(R.id.switch_speaker_port);
                            // The speaker is turned on unless a headset is connected. On a device
                            // without a speaker the toggle is not touched.
                            if (hasSpeaker) {
                                if (headsetConnected) {
                                    toggleButton.setChecked(false);
                                } else {
                                    toggleButton.setChecked(true);
                                }
                            }


                            // INVISIBLE rather than GONE keeps the space of each control, so the
                            // layout does not shift while sharing.
                            $(R.id.switch_video_land).setVisibility(View.INVISIBLE);
                            $(R.id.switch_audio_land).setVisibility(View.INVISIBLE);
                            $(R.id.switch_camera_land).setVisibility(View.INVISIBLE);
                            $(R.id.switch_speaker_land).setVisibility(View.INVISIBLE);
                            $(R.id.switch_video_port).setVisibility(View.INVISIBLE);
                            $(R.id.switch_audio_port).setVisibility(View.INVISIBLE);
                            $(R.id.switch_camera_port).setVisibility(View.INVISIBLE);
                            $(R.id.switch_speaker_port).setVisibility(View.INVISIBLE);
                            $(R.id.contact_area).setVisibility(View.INVISIBLE);
                        } else {
                            //disable screen sharing.
                            $(R.id.contact_area).setVisibility(View.VISIBLE);
                            $(R.id.switch_video_land).setVisibility(View.VISIBLE);
                            $(R.id.switch_audio_land).setVisibility(View.VISIBLE);
                            $(R.id.switch_camera_land).setVisibility(View.VISIBLE);
                            $(R.id.switch_speaker_land).setVisibility(View.VISIBLE);
                            $(R.id.switch_video_port).setVisibility(View.VISIBLE);
                            $(R.id.switch_audio_port).setVisibility(View.VISIBLE);
                            $(R.id.switch_camera_port).setVisibility(View.VISIBLE);
                            $(R.id.switch_speaker_port).setVisibility(View.VISIBLE);

                            ((ToggleButton) $(R.id.switch_video_land)).setChecked(false);
                            // Local video was unchecked just before this. Without remote video the
                            // layout falls back to audio-only; otherwise the local view is shown
                            // again and the speaker toggles give way to the camera switches.
                            if (!callFragment.isRemoteVideoEnable()) {
                                if (activity != null) {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                                updateVideoViews(false);
                            } else {
                                if (activity != null) {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                                callFragment.getVideoViewPropertyBuilder().setLocalVisible(true).commit();

                                ToggleButton toggleButtonSpeakPort = (ToggleButton) $(R.id.switch_speaker_port);
                                if (hasSpeaker) {
                                    if (headsetConnected) {
                                        toggleButtonSpeakPort.setChecked(false);
                                    } else {
                                        toggleButtonSpeakPort.setChecked(true);
                                    }
                                }
                                $(R.id.switch_speaker_port).setVisibility(View.GONE);
                                $(R.id.switch_speaker_land).setVisibility(View.GONE);
                                $(R.id.switch_camera_port).setVisibility(View.VISIBLE);
                                $(R.id.switch_camera_land).setVisibility(View.VISIBLE);
                            }
                        }
                        if (callListener != null)
                            callListener.OnRemoteScreenSharingStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnLocalScreenSharingStatusChange(final boolean enable) {
                Log.d("zxc", "OnLocalScreenSharingStatusChange, enable = " + enable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only forwards.
                        if (callListener != null)
                            callListener.OnLocalScreenSharingStatusChange(enable);
                    }
                });
            }

            @Override
            public void OnError(final RtcError error) {
                Log.d("zxc", "OnError");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener hears about every error before the local handling below.
                        if (callListener != null) {
                            callListener.OnError(error);
                        }
                        // Code 3 shows a camera toast. Code 4 refreshes the ticket, shows an
                        // unauthorized toast and hangs up. Any other code offers a wait-or-decline
                        // dialog, but only when connected or for an incoming call; an outgoing
                        // call that has not connected only forwards.
                        switch (error.getErrorCode()) {
                            case 3:
                                if (activity != null) {
                                    Toast.makeText(activity, "Camera open failed.", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 4:
                                if (getActivity() != null) {
                                    AsusTokenHelper tokenHelper = new AsusTokenHelper(getActivity());
                                    // The callback may arrive after the toast and hangup below,
                                    // since those run at once. On success it starts the logout
                                    // activity in a new task.
                                    tokenHelper.refreshTicket(new AsusTokenHelper.TicketCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                Intent intent = new Intent();
                                                intent.setClassName(activity, "com.teltario.robot.avatar.accounthelper.LogoutActivity");
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setAction("logout");
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                                Toast.makeText(getContext(), R.string.rtc_unauthorized, Toast.LENGTH_SHORT).show();
                                hangup();
                                break;
                            default:
                                if (connected || callEvent != null) {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        // Built once and reused, so repeated errors show the same
                                        // non-cancelable dialog again. The wait button only closes
                                        // it.
                                        if (unstableDialog == null) {
                                            unstableDialog = new AlertDialog.Builder(activity)
                                                    .setMessage(getString(R.string.rtc_unstable))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.rtc_decline), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            hangup();
                                                        }
                                                    })
                                                    .setNegativeButton(getString(R.string.rtc_wait), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                                    .create();
                                        }
                                        unstableDialog.show();
                                    } else {
                                        // With no activity to host the dialog, the call is ended
                                        // instead.
                                        hangup();
                                    }
                                }
                        }
                    }
                });
            }
        };
        callFragment.setPhoneEventListener(phoneEventListener);
    }

    /**
     * Builds a call-log row from the start time and whole-second duration, the direction and the
     * other party's uid. An outgoing row always carries its type; an incoming row gets its type
     * only if it connected. Example: connected 125900 ms ago gives duration 125. The row is
     * inserted only for outgoing or connected calls, so an unanswered incoming call writes nothing
     * here.
     */
    private void finishCall() {
        Uri contentUri = ContentUris2.CallLogs.contentUri;
        ContentValues values = new ContentValues();
        if (timeStart > 0) {
            values.put("start_time", dateTimeFormat.format(new Date(timeStart)));
            long duration = (System.currentTimeMillis() - timeStart) / 1000;
            values.put("duration", duration);
        } else {
            // A call that never connected is logged at the current time with zero duration.
            values.put("start_time", dateTimeFormat.format(new Date(System.currentTimeMillis())));
            values.put("duration", 0);
        }
        if (callRequest != null) {
            //callout
            values.put("type", CallType.OUTGOING_CALL.getCode());
            values.put("uid", callRequest.getCallee());
        } else {
            //callin
            if (timeStart > 0) {
                values.put("type", CallType.INCOMING_CALL.getCode());
            }
            // Requires callEvent to be set whenever callRequest is not.
            values.put("uid", callEvent.getCaller());
        }

        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
            // Clearing the handler stops any further timer ticks.
            handler = null;
        }

        if (activity != null) {
            if (callRequest != null || timeStart > 0) {
                // activity is set to null right after, so if finishCall runs a second time it
                // skips the insert, the broadcast and finish.
                activity.getContentResolver().insert(contentUri, values);
            }
            // The broadcast names a permission, so only receivers holding it get the HANGUP
            // intent.
            activity.sendBroadcast(new Intent("com.teltario.robot.videophone.action.HANGUP"), "com.teltario.robot.videophone.permission.HANGUP");
            activity.finish();
            activity = null;
        }

        if (callFragment != null) {
            try {
                // A commit after the host has saved its state throws IllegalStateException. In
                // that case removing the child is skipped.
                getChildFragmentManager().beginTransaction().remove(callFragment).commit();
            } catch (IllegalStateException e) {
                //do nothing
            }
        }
        // Posted last, after the log row and activity finish, for any EventBus subscriber.
        EventBus.getDefault().post(new HangupEvent());
    }

    private void updateVideoViews(boolean layoutVisible) {
        RtcFragment.VideoViewPropertyBuilder videoViewPropertyBuilder = callFragment.getVideoViewPropertyBuilder();
        updateVideoLayout(layoutVisible, videoViewPropertyBuilder);
    }

    /**
     * On a restored instance only the child's videoVisible flag is set; otherwise both views are
     * shown or hidden through the property builder. The controls follow. With video, the speaker
     * turns on when there is one and no headset, and the speaker toggles give way to the camera
     * switches. Without video, the avatar returns, the speaker turns off, and speaker toggles
     * appear only once answered or for outgoing calls.
     */
    private void updateVideoLayout(boolean showVideo, RtcFragment.VideoViewPropertyBuilder propertyBuilder) {
        if (restored) {
            callFragment.videoVisible = showVideo;
        } else {
            if (propertyBuilder != null) {
                propertyBuilder.setLocalVisible(showVideo).setRemoteVisible(showVideo).commit();
            }
        }
        View toggleButton = $(R.id.switch_speaker_port);
        if (showVideo) {
            // Before connecting, the avatar and name stay visible even in the video layout, so an
            // outgoing call still shows who is being called.
            if (connected) {
                $(R.id.contact_img).setVisibility(View.INVISIBLE);
                $(R.id.contact_name).setVisibility(View.INVISIBLE);
            }
            if (hasSpeaker && !headsetConnected) {
                ((ToggleButton) toggleButton).setChecked(true);
            }
            toggleButton.setVisibility(View.GONE);
            $(R.id.switch_speaker_land).setVisibility(View.GONE);
            $(R.id.switch_camera_port).setVisibility(View.VISIBLE);
            $(R.id.switch_camera_land).setVisibility(View.VISIBLE);
        } else {
            $(R.id.contact_img).setVisibility(View.VISIBLE);
            $(R.id.contact_name).setVisibility(View.VISIBLE);
            if (hasSpeaker) {
                ((ToggleButton) toggleButton).setChecked(false);
                if (callFragment.isAnswered() || callRequest != null) {
                    toggleButton.setVisibility(View.VISIBLE);
                    $(R.id.switch_speaker_land).setVisibility(View.VISIBLE);
                }
                $(R.id.switch_camera_port).setVisibility(View.GONE);
                $(R.id.switch_camera_land).setVisibility(View.GONE);
            } else {
                toggleButton.setVisibility(View.GONE);
                $(R.id.switch_speaker_land).setVisibility(View.GONE);
                // Without a speaker, the camera switches appear in the audio-only layout only
                // after the call is answered.
                if (callFragment.isAnswered()) {
                    $(R.id.switch_camera_port).setVisibility(View.VISIBLE);
                    $(R.id.switch_camera_land).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void setupView(View view) {
        Log.d("zxc", "setupView");
        TextView name = (TextView) $(R.id.contact_name);
        name.setText(contactName);
        // An outgoing call shows the landscape button row with hangup, audio and video controls
        // right away, whatever the orientation, until onConfigurationChanged swaps the rows.
        if (callRequest != null) {

            $(R.id.btns_layout_land).setVisibility(View.VISIBLE);
            $(R.id.btns_layout_port).setVisibility(View.GONE);

            if (localVideoEnable) {
                ((TextView) $(R.id.status)).setText(getString(R.string.vp_calling_video));
            } else {
                ((TextView) $(R.id.status)).setText(getString(R.string.vp_calling));
            }

            $(R.id.btn_hangup_port).setVisibility(View.VISIBLE);
            $(R.id.switch_audio_port).setVisibility(View.VISIBLE);
            $(R.id.switch_video_port).setVisibility(View.VISIBLE);

            $(R.id.btn_hangup_land).setVisibility(View.VISIBLE);
            $(R.id.switch_audio_land).setVisibility(View.VISIBLE);
            $(R.id.switch_video_land).setVisibility(View.VISIBLE);

            updateVideoViews(true);
        } else {
            // An incoming call shows the portrait row with hangup and answer, and starts in the
            // audio-only layout.
            $(R.id.btns_layout_land).setVisibility(View.GONE);
            $(R.id.btns_layout_port).setVisibility(View.VISIBLE);
            $(R.id.btn_hangup_incoming).setVisibility(View.VISIBLE);
            $(R.id.btn_answer).setVisibility(View.VISIBLE);
            if (localVideoEnable) {
                ((TextView) $(R.id.status)).setText(getString(R.string.vp_incoming_call_video_title));
            } else {
                ((TextView) $(R.id.status)).setText(getString(R.string.vp_incoming_call_title));
            }
            updateVideoViews(false);
        }
    }

    private void showConnecting() {
        View view = $(R.id.btn_answer);
        // Dims the answer button to 35% opacity and disables it, so a second tap cannot answer
        // again while connecting.
        view.setAlpha(0.35f);
        view.setEnabled(false);
        TextView statusText = (TextView) $(R.id.status);
        statusText.setText(getResources().getString(R.string.vp_connecting));
    }

    @Override
    protected void setupEvent() {
        Log.d("zxc", "setupEvent begin");
        $(R.id.btn_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callFragment != null) {
                    showConnecting();
                    callFragment.answerCall();
                }
            }
        });

        View.OnClickListener hangupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        };
        $(R.id.btn_hangup_port).setOnClickListener(hangupListener);
        $(R.id.btn_hangup_land).setOnClickListener(hangupListener);
        $(R.id.btn_hangup_incoming).setOnClickListener(hangupListener);

        // Outgoing calls start with both video toggles checked and the camera switches enabled.
        boolean callout = callRequest != null;

        CompoundButton.OnCheckedChangeListener videoChangeListener = new CompoundButton.OnCheckedChangeListener() {
            // Set while this listener checks the twin toggle. That setChecked calls the same
            // listener again, and the flag stops it from repeating the layout work, permission
            // request and child update.
            private boolean updating = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("zxc", "btn_switchVideo, onCheckedChanged, isChecked = " + isChecked);
                if (!updating) {
                    TextView statusText = (TextView) $(R.id.status);
                    if (localVideoDisabledView == null) {
                        localVideoDisabledView = $(R.id.local_video_disabled_view);
                    }
                    if (remoteVideoDisabledView == null) {
                        remoteVideoDisabledView = $(R.id.remote_video_disabled_view);
                    }
                    if (isChecked) {
                        //enable local video
                        Log.d("zxc", "remote video on");
                        // Without an activity the permission step is skipped. If the camera
                        // permission is not granted yet, the handler returns before touching the
                        // child or the twin.
                        if (activity == null || PermissionUtils.requestPermission(activity,
                                Manifest.permission.CAMERA, 42355241)) {
                            // With no remote video, the layout switches to video so the own
                            // preview shows, and the status says the remote video is off once
                            // answered. With remote video, the timer shows and both placeholders
                            // are hidden.
                            if (!callFragment.isRemoteVideoEnable()) {
                                updateVideoViews(true);
                                if (activity != null) {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                }
                                if (callFragment.isAnswered()) {
                                    statusText.setText(R.string.vp_remote_video_off);
                                }
                                statusText.setVisibility(View.VISIBLE);
                                $(R.id.call_time).setVisibility(View.GONE);
                                localVideoDisabledView.setVisibility(View.GONE);
                                remoteVideoDisabledView.setVisibility(View.VISIBLE);
                            } else {
                                statusText.setVisibility(View.GONE);
                                $(R.id.call_time).setVisibility(View.VISIBLE);
                                localVideoDisabledView.setVisibility(View.GONE);
                                remoteVideoDisabledView.setVisibility(View.GONE);
                            }
                            $(R.id.switch_camera_port).setEnabled(true);
                            $(R.id.switch_camera_land).setEnabled(true);
                        } else {
                            return;
                        }
                    } else {
                        //disable local video
                        Log.d("zxc", "remote video off");
                        // Local video off: without remote video the layout falls back to the
                        // avatar with both placeholders shown. With remote video, only the local
                        // placeholder is shown. The camera switches are disabled in both cases.
                        if (!callFragment.isRemoteVideoEnable()) {
                            Log.d("zxc", "host video off");
                            updateVideoViews(false);
                            if (callFragment.isAnswered()) {
                                statusText.setText(R.string.vp_remote_video_off);
                                statusText.setVisibility(View.GONE);
                                $(R.id.call_time).setVisibility(View.VISIBLE);
                            }
                            localVideoDisabledView.setVisibility(View.VISIBLE);
                            remoteVideoDisabledView.setVisibility(View.VISIBLE);
                        } else {
                            statusText.setVisibility(View.GONE);
                            $(R.id.call_time).setVisibility(View.VISIBLE);
                            localVideoDisabledView.setVisibility(View.VISIBLE);
                            remoteVideoDisabledView.setVisibility(View.GONE);
                        }
                        $(R.id.switch_camera_port).setEnabled(false);
                        $(R.id.switch_camera_land).setEnabled(false);
                    }
                    // The XOR makes the child call happen only when its state differs: child true
                    // with isChecked true skips the call. An IllegalAccessError from the child
                    // becomes a toast, shown only while connected.
                    if (callFragment.isLocalVideoEnable() ^ isChecked) {
                        Log.d("zxc", "mCallFragment.isLocalVideoEnable() = " + callFragment.isLocalVideoEnable() + " , isChecked = " + isChecked);
                        try {
                            callFragment.setLocalVideoEnable(isChecked);
                        } catch (IllegalAccessError e) {
                            if (connected) {
                                Context context = getContext();
                                if (context != null) {
                                    Toast.makeText(context, getString(R.string.rtc_unstable), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    // The flag is set around mirroring the state onto the other orientation's
                    // toggle.
                    updating = true;
                    if (buttonView == $(R.id.switch_video_land)) {
                        ((ToggleButton) $(R.id.switch_video_port)).setChecked(isChecked);
                    } else {
                        ((ToggleButton) $(R.id.switch_video_land)).setChecked(isChecked);
                    }
                    updating = false;
                }
            }
        };

        ToggleButton toggleButton = (ToggleButton) $(R.id.switch_video_land);
        // The checked state is set before the listener is attached, so the starting value does not
        // run the listener.
        toggleButton.setChecked(callout);
        toggleButton.setOnCheckedChangeListener(videoChangeListener);
        toggleButton = (ToggleButton) $(R.id.switch_video_port);
        toggleButton.setChecked(callout);
        toggleButton.setOnCheckedChangeListener(videoChangeListener);

        CompoundButton.OnCheckedChangeListener audioChangeListener = new CompoundButton.OnCheckedChangeListener() {
            private boolean updating = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("zxc", "btn_switchAudio, onCheckedChanged, isChecked = " + isChecked);
                if (!updating) {

                    // Turning audio on first needs the record-audio permission. A false result
                    // from the request leaves the child and the twin toggle unchanged.
                    if (isChecked) {
                        if (activity != null) {
                            if (!PermissionUtils.requestPermission(activity, Manifest.permission.RECORD_AUDIO, -1)) {
                                return;
                            }
                        }
                    }
                    try {
                        // Before connecting only the toggles change. OnPhoneConnected pushes the
                        // toggle state into the child once the call is up.
                        if (connected && callFragment.isLocalAudioEnable() ^ isChecked) {
                            callFragment.setLocalAudioEnable(isChecked);
                        }
                    } catch (IllegalAccessError e) {
                        if (connected) {
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, getString(R.string.rtc_unstable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    updating = true;
                    if (buttonView == $(R.id.switch_audio_land)) {
                        ((ToggleButton) $(R.id.switch_audio_port)).setChecked(isChecked);
                    } else {
                        ((ToggleButton) $(R.id.switch_audio_land)).setChecked(isChecked);
                    }
                    updating = false;
                }
            }
        };
        toggleButton = (ToggleButton) $(R.id.switch_audio_land);
        // Both audio toggles start from localAudioEnable, before their listener is attached.
        toggleButton.setChecked(localAudioEnable);
        toggleButton.setOnCheckedChangeListener(audioChangeListener);
        toggleButton = (ToggleButton) $(R.id.switch_audio_port);
        toggleButton.setChecked(localAudioEnable);
        toggleButton.setOnCheckedChangeListener(audioChangeListener);

        toggleButton = (ToggleButton) $(R.id.switch_speaker_port);
        Log.d("zxc", "switch_speaker_port != null");
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The first headset state comes from AudioManager. headsetReceiver keeps it current
        // afterwards.
        headsetConnected = (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
        boolean speakerOn = audioManager.isSpeakerphoneOn();
        // The speakerphone is forced on at setup, and the portrait toggle is checked before its
        // listener exists, so the child is not called for this.
        if (!speakerOn)
            audioManager.setSpeakerphoneOn(true);
        toggleButton.setChecked(true);
        CompoundButton.OnCheckedChangeListener speakerListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("zxc", "btn_switchSpeaker, onCheckedChanged, isChecked = " + isChecked);
                try {
                    // Any IllegalAccessError from the child becomes a fixed toast text instead of
                    // a crash.
                    callFragment.setSpeakerphoneOn(isChecked);
                } catch (IllegalAccessError e) {
                    Toast.makeText(getContext(), "網路不穩", Toast.LENGTH_SHORT).show();
                }
            }
        };
        toggleButton.setOnCheckedChangeListener(speakerListener);

        toggleButton = (ToggleButton) $(R.id.switch_speaker_land);
        // The landscape toggle takes the speaker state read from AudioManager after it was forced
        // on above.
        toggleButton.setChecked(audioManager.isSpeakerphoneOn());
        toggleButton.setOnCheckedChangeListener(speakerListener);

        toggleButton = (ToggleButton) $(R.id.switch_camera_port);
        CompoundButton.OnCheckedChangeListener cameraListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("zxc", "btn_switch_camera, onCheckedChanged, isChecked = " + isChecked);
                // Every checked change, either way, asks the child to switch camera. The checked
                // value itself is ignored.
                callFragment.switchCamera();
            }
        };
        toggleButton.setOnCheckedChangeListener(cameraListener);
        // The camera switches start enabled only for outgoing calls. The video listener enables or
        // disables them later.
        toggleButton.setEnabled(callout);

        toggleButton = (ToggleButton) $(R.id.switch_camera_land);
        toggleButton.setOnCheckedChangeListener(cameraListener);
        toggleButton.setEnabled(callout);

        Log.d("zxc", "setupEvent end");

        // A restored instance rebuilds its UI by calling the listener methods directly against the
        // reused child. If the call was connected, this covers connection, the toggle states,
        // remote audio and video and screen sharing. Otherwise it only replays init and clears
        // restored, so the first real connection starts the timer fresh.
        if (restored) {
            //recover call fragment
            if (connected) {
                phoneEventListener.OnInitDone();
                phoneEventListener.OnPhoneConnected();
                ((ToggleButton) $(R.id.switch_video_port)).setChecked(callFragment.isLocalVideoEnable());
                ((ToggleButton) $(R.id.switch_audio_port)).setChecked(callFragment.isLocalAudioEnable());
                phoneEventListener.OnRemoteAudioStatusChange(callFragment.isRemoteAudioEnable());
                phoneEventListener.OnRemoteVideoStatusChange(callFragment.isRemoteVideoEnable());
                if (screenSharing) {
                    phoneEventListener.OnRemoteScreenSharingStatusChange(screenSharing);
                }
            } else {
                phoneEventListener.OnInitDone();
                restored = false;
            }
        }
    }

    public void setContactPhoto(Bitmap photo) {
        // A given photo always wins. With no photo, a name ending in the fixed suffix checked here
        // gets the built-in placeholder drawable; otherwise the image is left unchanged.
        if (photo != null) {
            ImageView contactImg = (ImageView) $(R.id.contact_img);
            contactImg.setImageBitmap(photo);
        } else if (contactName != null && contactName.endsWith(".Zenbo")) {
            ImageView contactImg = (ImageView) $(R.id.contact_img);
            contactImg.setImageResource(R.drawable.rtc_asus_toby_nonecontactphoto_robot);
        }
    }

    public void hangup() {
        if (callFragment != null) {
            // The listener is marked answered before the child is asked to hang up. The screen
            // itself closes in finishCall when OnHangupEvent arrives.
            callListener.setAnswered(true);
            callFragment.hangupCall();
        }
    }

    public void showTutorialDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A non-cancelable dialog whose only button ends the call.
            new CustomDialogBuilder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.rtc_oobe_tutorial_not_complete_dialog_title)
                    .setMessage(R.string.rtc_oobe_tutorial_not_complete_dialog_content)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("zxc", "dialog click");
                            hangup();
                        }
                    })
                    .show();
        }
    }

    @Subscribe
    public void onEvent(MigrationEvent migrationEvent) {
        Log.d("zxc", "get migrationEvent event, state = " + migrationEvent.getState());
        // Only a state equal to "videophone", ignoring case, ends the call. Any other state is
        // ignored.
        if (!"videophone".equalsIgnoreCase(migrationEvent.getState())) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(getContext());
                dialogBuilder.setMessageText(getResources().getString(R.string.common_zenbo_is_doing_other_tasks));
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                // The OK button has no click listener of its own. Any dismissal, including the one
                // OK causes, runs hangup.
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hangup();
                    }
                });

                dialogBuilder.show();
            }
        });
    }
}
