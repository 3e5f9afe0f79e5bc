package com.teltario.robotrtcsdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Base of the call screens: inflates setupLayout(), then, once the view exists, runs init,
 * setupView, setupEvent and setupAdapter in that order.
 */
public abstract class BaseFragment extends Fragment {
    private View mRootView;
    private boolean mViewCreatedBefore;
    private boolean mAlreadyLoaded;

    protected abstract int setupLayout();

    protected abstract void init();

    protected abstract void setupView(View rootView);

    protected abstract void setupEvent();

    protected abstract void setupAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(setupLayout(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again, or a fragment made again from saved state, has been loaded before.
        mAlreadyLoaded = mViewCreatedBefore || savedInstanceState != null;
        mViewCreatedBefore = true;
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        init();
        setupView(view);
        setupEvent();
        setupAdapter();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void showToast(int stringId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean isAlreadyLoaded() {
        return mAlreadyLoaded;
    }

    /**
     * The view with this id in the fragment's layout, or null when it has none or is not built.
     */
    protected View $(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    /**
     * Runs the task on the UI thread of the host activity; dropped while the fragment is detached.
     */
    protected void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
