/*
 * Abstract fragment base that declares only a private log tag on top of BaseFragment.
 */
package com.teltario.robotrtcsdk.fragment;

public abstract class BaseRtcParentFragment extends BaseFragment {
    private final static String TAG = "BaseRtcParentFragment";
}
