/*
 * Callee variant of the RTC fragment: it reports its call type and leaves the view, event, adapter
 * and init hooks empty. Instances come from the nested builder, which sets an empty argument
 * Bundle, applies the local video and audio switches, then attaches the CallEvent in build.
 */
package com.teltario.robot.slamremote.fragment;

import android.os.Bundle;
import android.view.View;

import com.teltario.robotrtcsdk.fragment.RtcFragment;
import com.teltario.robotrtcsdk.model.CallEvent;

public class CalleeFragment extends RtcFragment {
    @Override
    protected Type getRtcType() {
        return Type.Callee;
    }

    @Override
    protected void setupView(View rootView) {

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

    /**
     * Needs a non-null arguments Bundle, which the builder's constructor supplies; the event is
     * kept both in the arguments and in the inherited field.
     */
    void setCallEvent(CallEvent callEvent) {
        getArguments().putParcelable("call_event", callEvent);
        mCallEvent = callEvent;
    }

    public static class CalleeFragmentBuilder {
        private final CalleeFragment fragment = new CalleeFragment();
        public CalleeFragmentBuilder() {
            fragment.setArguments(new Bundle());
        }
        public CalleeFragmentBuilder enableLocalVideo(boolean enable) {
            fragment.setLocalVideoEnable(enable);
            return this;
        }
        public CalleeFragmentBuilder enableLocalAudio(boolean enable) {
            fragment.setLocalAudioEnable(enable);
            return this;
        }
        public CalleeFragment build(CallEvent event) {
            fragment.setCallEvent(event);
            return fragment;
        }
    }
}
