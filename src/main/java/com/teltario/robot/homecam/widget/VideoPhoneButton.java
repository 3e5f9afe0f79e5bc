/*
 * Switches the local and remote video areas of a HomeCameraCallerFragment's view between showing
 * video and showing placeholders, and drives a call timer. setCallerFragment must be called first,
 * because the video setup methods look up their views in that fragment's view. Placeholders are
 * ordinary views added into the PercentFrameLayout containers and found again by tag, so repeated
 * calls reuse them instead of stacking duplicates. setupRemoteVideo pairs the visibility of the
 * remote name, status and info icon with the cover background that setRemoteBg chooses.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.percent.PercentFrameLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.fragment.HomeCameraCallerFragment;
import com.teltario.robot.homecam.utils.ElapsedTimer;

import org.webrtc.SurfaceViewRenderer;

public class VideoPhoneButton extends RelativeLayout {

    Activity hostActivity;
    TextView remoteNameView;
    TextView remoteStatusView;
    ImageView remoteInfoIcon;
    ImageView localOffIcon;
    private ElapsedTimer callTimer;
    boolean phoneCallMode;

    private HomeCameraCallerFragment callerFragment;

    public void setupLocalVideo(boolean on) {
        Log.i("VideoPhoneButton", "setupLocalVideo");

        SurfaceViewRenderer localRenderer = (SurfaceViewRenderer) this.callerFragment.getView().findViewById(R.id.local_video_view);
        PercentFrameLayout localRendererLayout = (PercentFrameLayout) this.callerFragment.getView().findViewById(R.id.local_video_layout);

        // The tag lookup finds an icon added by an earlier call, so turning video off twice adds
        // it only once.
        View cover = localRendererLayout.findViewWithTag("NO_LOCAL_TAG");
        if (on) {
            localRenderer.setBackground(null);
            if (cover != null) {
                localRendererLayout.removeView(cover);
            }

        } else {
            // The renderer's background colour fills the area while the icon sits over it.
            localRenderer.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.hc_colorLocalOff));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) localRenderer.getLayoutParams();

            if (cover == null) {
                // Built once and cached; later off calls re-add the same view after an on call has
                // removed it.
                if (localOffIcon == null) {
                    localOffIcon = new ImageView(hostActivity);
                    localOffIcon.setTag("NO_LOCAL_TAG");
                    localOffIcon.setImageResource(R.drawable.hc_asus_zenbo_mobile_ic_title_videooff);
                    localOffIcon.setScaleType(ImageView.ScaleType.CENTER);
                    // Copies the renderer's size and margins, so the icon, with its image centred,
                    // covers the same area as the renderer.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params.width, params.height, Gravity.LEFT);
                    layoutParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
                    localOffIcon.setLayoutParams(layoutParams);
                }
                localRendererLayout.addView(localOffIcon);
            }
        }
    }

    public void setupRemoteVideo(boolean on) {
        Log.i("VideoPhoneButton", "setupRemoteVideo");

        if (on) {
            // With remote video on, the caller details are hidden; with it off, they are shown
            // over the placeholder cover.
            remoteInfoIcon.setVisibility(INVISIBLE);
            remoteNameView.setVisibility(INVISIBLE);
            remoteStatusView.setVisibility(INVISIBLE);
        } else {
            remoteInfoIcon.setVisibility(VISIBLE);
            remoteNameView.setVisibility(VISIBLE);
            remoteStatusView.setVisibility(VISIBLE);
        }

        setRemoteBg(on);
    }

    private void setupCallTime(boolean on) {
        Log.i("VideoPhoneButton", "setupCallTime");
        if (on) {
            callTimer.setRunning(true);
            callTimer.start();
        } else {
            callTimer.setRunning(false);
            callTimer.reset();
        }
    }

    public void setCallerFragment(HomeCameraCallerFragment callerFragment) {
        this.callerFragment = callerFragment;
    }

    private void setRemoteBg(boolean on) {
        Log.d("HomeCam", "setRemoteBg()-remote is on=" + on);

        PercentFrameLayout remoteVideoLayout =(PercentFrameLayout) this.callerFragment.getView().findViewById(R.id.remote_video_layout);

        int id = R.drawable.hc_asus_toby_mobile_bg;

        // Portrait uses the first background; any other orientation, such as landscape, uses the
        // second.
        int deviceRotation = this.getResources().getConfiguration().orientation;
        if (deviceRotation != Configuration.ORIENTATION_PORTRAIT)
            id = R.drawable.hc_asus_toby_mobile_bg2;

        View cover = remoteVideoLayout.findViewWithTag("REMOTE_COVER_TAG");
        // Created once per layout at MATCH_PARENT size and tagged, so later calls restyle the same
        // cover.
        if (cover == null) {
            cover = new ImageView(hostActivity);
            cover.setTag("REMOTE_COVER_TAG");
            cover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            remoteVideoLayout.addView(cover);
        }

        if (on) {
            // With video on, the cover stays in place but carries only a shadow drawable; with it
            // off, it shows the orientation-dependent background.
            cover.setBackgroundResource(R.drawable.hc_asus_toby_bg_updown_shadow);
        } else {
            cover.setBackgroundResource(id);
        }
    }

    public void setPhoneCallMode(boolean phoneCallMode) {
        this.phoneCallMode = phoneCallMode;
    }

    protected VideoPhoneButton() {
        super(null);
    }
}
