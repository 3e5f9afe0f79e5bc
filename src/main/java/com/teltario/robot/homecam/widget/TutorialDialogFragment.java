/*
 * Presents a full-screen tutorial overlay for the back-to-cradle charging task, with a single
 * action button, a no-remind toggle and back-key handling, all reporting to a host that must be a
 * CallerActivity. onCreateView inflates the content and picks its first mode from HomecamPrefs.
 * While the tutorial preference is on, the button acknowledges and starts charging; once it is
 * off, the view opens with the charging tip, the toggle is hidden and the button is labelled to
 * cancel the task. onActivityCreated styles the dialog window and routes the back key to ending
 * the call. The public show and hide methods change the live view; only hideConfirmButton is also
 * remembered for a view created later.
 */
package com.teltario.robot.homecam.widget;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.utils.HomecamPrefs;

public class TutorialDialogFragment extends DialogFragment {

    /**
     * Toggled by the checkbox image and read only when the acknowledge button is pressed.
     */
    private boolean noRemindChecked = false;
    private ImageView noRemindCheckbox;
    /**
     * Set by hideConfirmButton, so a hide requested before onCreateView is applied when the view
     * is built.
     */
    private boolean buttonHidden = false;
    private View contentView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.hc_dialog_tutorial_content, container, false);

        noRemindCheckbox = (ImageView) contentView.findViewById(R.id.hc_tutorial_dialog_checkbox);
        noRemindCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The drawable swap is the toggle's only visual state, so it must stay paired with
                // noRemindChecked.
                if (noRemindChecked) {
                    noRemindChecked = false;
                    noRemindCheckbox.setImageResource(R.drawable.hc_asus_zenbomobile_cn_btn_noremind_grey);
                } else {
                    noRemindChecked = true;
                    noRemindCheckbox.setImageResource(R.drawable.hc_asus_zenbomobile_cn_btn_noremind_blue);
                }
            }
        });

        Button btn = (Button) contentView.findViewById(R.id.hc_tutorial_dialog_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button button = (Button) v;
                // The branch is chosen by the button's current label: the I-know text
                // acknowledges, and any other label, such as the cancel-task text set elsewhere in
                // this class, cancels the task.
                if (button.getText().equals(getString(R.string.hc_i_know))) {

                    if (noRemindChecked && getActivity() != null) {
                        // Turning the preference off makes the next onCreateView start in
                        // cancel-task mode.
                        HomecamPrefs.setBackChargingTutorialOn(getActivity(), Boolean.valueOf(false));
                    }

                    onAcknowledged();
                } else {
                    onCancelTask();
                }
            }
        });

        if (getActivity() != null && !HomecamPrefs.isBackChargingTutorialOn(getActivity())) {
            btn.setText(R.string.hc_cancel_the_task);
            TextView longTextView = (TextView) contentView.findViewById(R.id.hc_tutorial_dialog_text);
            longTextView.setText(R.string.hc_back_charging_seat);

            LinearLayout checkBox = (LinearLayout) contentView.findViewById(R.id.hc_tutorial_dialog_checkbox_layout);
            checkBox.setVisibility(View.INVISIBLE);
        }

        if (buttonHidden) {
            btn.setVisibility(View.INVISIBLE);
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must run before super.onActivityCreated, which installs the content view
        // in the dialog; the platform rejects feature requests made after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onActivityCreated(savedInstanceState);
        // Dimming is cleared and the window background is replaced by a ColorDrawable, and the
        // window is then stretched to fill the screen.
        getDialog().getWindow().setDimAmount(0);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xB3000000));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both the down and the up event of the back key are consumed so the dialog
                    // does not handle back itself, but endCall runs only on the down event, once
                    // per press.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        onBackKey();

                        return true;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void showBackChargingTip() {
        // Does nothing before onCreateView has run, and unlike hideConfirmButton, this change is
        // not remembered.
        if (contentView != null) {
            TextView longTextView = (TextView) contentView.findViewById(R.id.hc_tutorial_dialog_text);
            longTextView.setText(R.string.hc_back_charging_seat);

            LinearLayout checkBox = (LinearLayout) contentView.findViewById(R.id.hc_tutorial_dialog_checkbox_layout);
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    public void showCancelTaskButton() {
        if (contentView != null) {
            Button btn = (Button) contentView.findViewById(R.id.hc_tutorial_dialog_btn);
            btn.setText(R.string.hc_cancel_the_task);
        }
    }

    public void hideConfirmButton() {
        buttonHidden = true;
        if (contentView != null) {
            Button btn = (Button) contentView.findViewById(R.id.hc_tutorial_dialog_btn);
            btn.setVisibility(View.INVISIBLE);
        }
    }

    private void onAcknowledged() {

        if(getActivity()!=null) {
            // The cast throws ClassCastException if the host is any other activity.
            CallerActivity activity = (CallerActivity) getActivity();
            activity.doBackCharging();
        }
    }

    private void onCancelTask() {

        if(getActivity()!=null) {
            CallerActivity activity = (CallerActivity) getActivity();
            activity.cancelBackCharging();
        }
    }

    private void onBackKey() {

        if(getActivity()!=null) {
            CallerActivity activity = (CallerActivity) getActivity();
            activity.endCall();
        }
    }
}
