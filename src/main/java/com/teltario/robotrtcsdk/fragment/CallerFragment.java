/*
 * Caller-side RTC fragment, built through its nested Builder. The Builder attaches an empty
 * argument Bundle before build, and build saves the CallRequest both in the arguments and in the
 * inherited mCallRequest field. The setup hooks are empty, and getRtcType reports Caller.
 */
package com.teltario.robotrtcsdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.teltario.robotrtcsdk.model.CallRequest;

public class CallerFragment extends RtcFragment {
    private static final String TAG = "CallerFragment";

    public static class Builder {
        private final CallerFragment fragment;

        /**
         * The empty Bundle has to exist before build, because setCallRequest writes into
         * getArguments().
         */
        public Builder() {
            fragment = new CallerFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
        }

        public Builder setVideoEnable(boolean enable) {
            fragment.setLocalVideoEnable(enable);
            return this;
        }

        public Builder setAudioEnable(boolean enable) {
            fragment.setLocalAudioEnable(enable);
            return this;
        }

        /**
         * Each call returns the same fragment instance, with the latest request replacing the
         * earlier one.
         */
        public CallerFragment build(CallRequest callRequest) {
            fragment.setCallRequest(callRequest);
            return fragment;
        }
    }

    @Override
    protected void setupAdapter() {

    }

    @Override
    protected void setupView(View rootView) {

    }

    @Override
    protected Type getRtcType() {
        return Type.Caller;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void setupEvent() {

    }

    public CallRequest getCallRequest() {
        return mCallRequest;
    }

    /**
     * The request is kept under "call_request" in the arguments, so it survives fragment
     * recreation.
     */
    void setCallRequest(CallRequest callRequest) {
        getArguments().putParcelable("call_request", callRequest);
        this.mCallRequest = callRequest;
    }
}
