/*
 * Call screen fragment built on RtcFragment. CallFragmentBuilder creates it, sets the local audio
 * and video switches, and attaches either an outgoing CallRequest or an incoming CallEvent, which
 * also goes into the arguments bundle. Whether a request is held decides the caller or callee
 * role, and onSaveInstanceState and onCreate carry the request or event and both switches across
 * recreation. Once the view exists, it lays out local and remote video by percentages and gives
 * each video layout a "video disabled" overlay; an EndCallEvent hangs up.
 */
package com.teltario.robot.videophone.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.percent.PercentFrameLayout;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.robot.videophone.R;
import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;

import callhelp.robot.asus.com.webrtcui.EndCallEvent;

import org.greenrobot.eventbus.Subscribe;

public class CallFragment extends RtcFragment {

    /**
     * Read only in onViewCreated, for both local and remote visibility, so it must be set before
     * the view is created to have an effect there; it defaults to false, which hides both.
     */
    public boolean videoVisible = false;

    public static class CallFragmentBuilder {
        /**
         * Each builder configures and returns one instance. If both build methods are called on
         * the same builder, the fragment holds both a request and an event, and the request then
         * decides the caller role.
         */
        private final CallFragment fragment;

        public CallFragmentBuilder() {
            fragment = new CallFragment();
            fragment.setArguments(new Bundle());
        }

        public CallFragmentBuilder withLocalVideo(boolean enable) {
            fragment.setLocalVideoEnable(enable);
            return this;
        }

        public CallFragmentBuilder withLocalAudio(boolean enable) {
            fragment.setLocalAudioEnable(enable);
            return this;
        }

        /**
         * The builder created the arguments bundle in its constructor, so setCallEvent and
         * setCallRequest can write into it.
         */
        public CallFragment buildWithEvent(CallEvent event) {
            fragment.setCallEvent(event);
            return fragment;
        }

        public CallFragment buildWithRequest(CallRequest request) {
            fragment.setCallRequest(request);
            return fragment;
        }
    }

    void setCallEvent(CallEvent event) {
        getArguments().putParcelable("call_event", event);
        mCallEvent = event;
    }

    void setCallRequest(CallRequest request) {
        getArguments().putParcelable("call_request", request);
        mCallRequest = request;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only one of the two is saved: a non-null request wins, otherwise the event is stored
        // (which may be null). Restoring leaves the other field null, so getRtcType makes the same
        // choice after recreation.
        if (mCallRequest != null) {
            outState.putParcelable("call_request", mCallRequest);
        } else {
            outState.putParcelable("call_event", mCallEvent);
        }
        outState.putBoolean("local_video_enable", isLocalVideoEnable());
        outState.putBoolean("local_audio_enable", isLocalAudioEnable());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation; a fresh fragment keeps what the builder set. A missing switch
        // key reads as false.
        if (savedInstanceState != null) {
            mCallRequest = savedInstanceState.getParcelable("call_request");
            mCallEvent = savedInstanceState.getParcelable("call_event");
            setLocalVideoEnable(savedInstanceState.getBoolean("local_video_enable"));
            setLocalAudioEnable(savedInstanceState.getBoolean("local_audio_enable"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();
        // Local video uses the resource percentages once connected and fills the whole layout
        // (origin 0,0, size 100% by 100%) while connecting. Remote video always uses its resource
        // percentages.
        getVideoViewPropertyBuilder()
                .setConnectedLocalX(resources.getInteger(R.integer.vp_local_camera_percent_x))
                .setConnectedLocalY(resources.getInteger(R.integer.vp_local_camera_percent_y))
                .setConnectedLocalWidth(resources.getInteger(R.integer.vp_local_camera_percent_width))
                .setConnectedLocalHeight(resources.getInteger(R.integer.vp_local_camera_percent_height))
                .setConnectingLocalX(0f)
                .setConnectingLocalY(0f)
                .setConnectingLocalWidth(100f)
                .setConnectingLocalHeight(100f)
                .setRemoteX(resources.getInteger(R.integer.vp_remote_camera_percent_x))
                .setRemoteY(resources.getInteger(R.integer.vp_remote_camera_percent_y))
                .setRemoteWidth(resources.getInteger(R.integer.vp_remote_camera_percent_width))
                .setRemoteHeight(resources.getInteger(R.integer.vp_remote_camera_percent_height))
                .setLocalVisible(videoVisible)
                .setRemoteVisible(videoVisible)
                .commit();

        // The overlay is added only when $(R.id.local_video_disabled_view) returns null, so the
        // layout never gets a second one. It copies the local video view's percent layout params,
        // so it covers the same rectangle.
        if ($(R.id.local_video_disabled_view) == null) {
            ViewGroup localVideoLayout = (ViewGroup) $(R.id.local_video_layout);
            View localDisabledView = getLayoutInflater(null).inflate(R.layout.vp_video_disabled, localVideoLayout, false);
            localDisabledView.setId(R.id.local_video_disabled_view);
            localVideoLayout.addView(localDisabledView, new PercentFrameLayout.LayoutParams((PercentFrameLayout.LayoutParams) $(R.id.local_video_view).getLayoutParams()));
        }
        // Same for the remote side, sized from the remote video view's params.
        if ($(R.id.remote_video_disabled_view) == null) {
            ViewGroup remoteVideoLayout = (ViewGroup) $(R.id.remote_video_layout);
            View remoteDisabledView = getLayoutInflater(null).inflate(R.layout.vp_video_disabled, remoteVideoLayout, false);
            remoteDisabledView.setId(R.id.remote_video_disabled_view);
            remoteVideoLayout.addView(remoteDisabledView, new PercentFrameLayout.LayoutParams((PercentFrameLayout.LayoutParams) $(R.id.remote_video_view).getLayoutParams()));
        }
    }

    @Override
    protected Type getRtcType() {
        // A held request means caller; an event alone, or nothing, means callee.
        if (mCallRequest != null) {
            return Type.Caller;
        } else {
            return Type.Callee;
        }
    }

    @Override
    protected void setupView(View view) {

    }

    @Override
    protected void setupEvent() {

    }

    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void init() {

    }

    @Subscribe
    public void onEvent(EndCallEvent event) {
        hangupCall();
    }
}
