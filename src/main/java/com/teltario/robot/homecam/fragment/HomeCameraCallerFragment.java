/*
 * Sets up an RtcFragment as the caller side of a call. A Builder sets the local video and audio
 * flags, then attaches the CallRequest and returns the fragment. The request is kept both in the
 * arguments Bundle under "call_request" and in the inherited mCallRequest field. The view,
 * adapter, init and event hooks are empty, and a HangupEvent ends the call through hangupCall.
 */
package com.teltario.robot.homecam.fragment;

import android.os.Bundle;
import android.view.View;

import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.model.CallRequest;

import org.greenrobot.eventbus.Subscribe;

import callhelp.robot.asus.com.webrtcui.HangupEvent;

public class HomeCameraCallerFragment extends RtcFragment {

    /**
     * Each Builder owns one fragment. The arguments Bundle is created first so that
     * setCallRequest can write into it.
     */
    public static class Builder {

        private final HomeCameraCallerFragment fragment = new HomeCameraCallerFragment();

        public Builder() {
            fragment.setArguments(new Bundle());
        }

        public Builder withLocalVideoEnable(boolean isLocalVideoEnable) {
            fragment.setLocalVideoEnable(isLocalVideoEnable);
            return this;
        }

        public Builder withLocalAudioEnable(boolean isLocalAudioEnable) {
            fragment.setLocalAudioEnable(isLocalAudioEnable);
            return this;
        }

        /**
         * Each call returns this Builder's single fragment instance, so calling build again
         * replaces the CallRequest on that same fragment.
         */
        public HomeCameraCallerFragment build(CallRequest callRequest) {
            fragment.setCallRequest(callRequest);
            return fragment;
        }
    }

    @Override
    protected void setupView(View rootView) {

    }

    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void setupEvent() {

    }

    @Override
    protected RtcFragment.Type getRtcType() {
        return RtcFragment.Type.Caller;
    }

    /**
     * This relies on the arguments Bundle already being set, as the Builder constructor does.
     * getArguments() returns null on a fragment without arguments.
     */
    void setCallRequest(CallRequest callRequest) {
        getArguments().putParcelable("call_request", callRequest);
        mCallRequest = callRequest;
    }

    /**
     * EventBus calls this for each posted HangupEvent while the fragment is registered as a
     * subscriber.
     */
    @Subscribe
    public void onEvent(HangupEvent event) {
        hangupCall();
    }
}
