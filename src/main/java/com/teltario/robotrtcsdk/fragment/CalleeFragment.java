/*
 * Callee-side RTC fragment, built through its nested Builder and not by direct construction. The
 * Builder gives the fragment an empty argument Bundle first, so that setKnockKnockEnable and
 * setCallEvent can write into it. build stamps the ticket onto the given CallEvent and stores that
 * event in the arguments and in the inherited mCallEvent field. The setup hooks are empty, and
 * getRtcType reports Callee.
 */
package com.teltario.robotrtcsdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.teltario.robotrtcsdk.model.CallEvent;

public class  CalleeFragment extends RtcFragment {
    private static final String TAG = "CalleeFragment";

    public static class Builder {
        private final CalleeFragment fragment;

        /**
         * The Bundle must be attached here, before any other Builder call, because
         * setKnockKnockEnable and setCallEvent write into getArguments().
         */
        public Builder() {
            fragment = new CalleeFragment();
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

        public Builder setKnockKnockEnable(boolean enable) {
            Bundle bundle = fragment.getArguments();
            bundle.putBoolean("knock_knock_enable", enable);
            return this;
        }

        /**
         * The caller's CallEvent object is changed in place, because its ticket is overwritten.
         * Every call returns the same fragment instance.
         */
        public CalleeFragment build(String asusTicket, CallEvent callEvent) {
            callEvent.setAsusTicket(asusTicket);
            fragment.setCallEvent(callEvent);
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
        return Type.Callee;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void setupEvent() {

    }

    public CallEvent getCallEvent() {
        return mCallEvent;
    }

    /**
     * Writing the event into the argument Bundle under "call_event" lets it survive fragment
     * recreation. This relies on the Bundle the Builder attached.
     */
    void setCallEvent(CallEvent callEvent) {
        getArguments().putParcelable("call_event", callEvent);
        this.mCallEvent = callEvent;
    }
}
