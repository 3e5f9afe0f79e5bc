/*
 * Builds alert dialogs whose title and body come from one inflated layout rather than the
 * builder's own title area, and restyles the action buttons once the dialog is shown. The
 * constructor inflates the root layout and passes it to setView. Both setTitle overrides redirect
 * to that layout's title view. setCustomLayout inflates an extra layout into the root's content
 * panel, and getCustomView returns null until it has been called. Button styling happens only
 * through show(), because the buttons are fetched from the dialog that super.show() creates.
 */
package com.teltario.robot.avatar.authoritymanage.cn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class AuthorityDialog extends AlertDialog.Builder {
    private TextView titleView;
    private View rootView;
    private View customView;
    private Context context;

    /**
     * Sends the framework title setter to the layout's own title view, so the builder's standard
     * title area stays unused.
     */
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        return setTitleRes(titleId);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence text) {
        return setTitleText(text);
    }

    public AuthorityDialog(Context context) {
        super(context, R.style.Theme_Holo_Dialog_Alert);
        this.context = context;
        initView(-1);
    }

    private void initView(int layoutId) {
        rootView = View.inflate(context, R.layout.robot_autho_change_authority_dialog_view, null);

        titleView = ((TextView) rootView.findViewById(R.id.dialog_title));
        setView(rootView);
        // The -1 sentinel skips the custom layout; the constructor always passes -1, so callers
        // add a body later with setCustomLayout.
        if (layoutId != -1) {
            setCustomLayout(layoutId);
        }
    }

    public AuthorityDialog setTitleRes(int titleId) {
        titleView.setText(titleId);

        // An empty title hides the title view so it leaves no blank band, and a non-empty one
        // makes it visible again, which matters when the title is set more than once.
        if (titleView.getText().equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AuthorityDialog setTitleText(CharSequence titleText) {
        titleView.setText(titleText);

        if (titleView.getText().equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public AlertDialog show() {
        // The buttons only exist in the AlertDialog that super.show() creates, so styling must
        // come after it; a dialog obtained through create() and shown directly skips this styling.
        AlertDialog d = super.show();

        styleButtons(d);
        return d;
    }

    public AuthorityDialog setCustomLayout(int layoutId) {
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.contentPanel);
        customView = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        container.addView(customView);

        // This is read after addView because the view was inflated without a parent and has no
        // layout params until the container assigns default ones; the container then takes the
        // child's height.
        int height = customView.getLayoutParams().height;
        container.getLayoutParams().height = height;

        return this;
    }

    public View getCustomView() {
        return customView;
    }

    public View getRootView() {
        return rootView;
    }

    private void styleButtons(AlertDialog d) {
        // Both sizes are dimension resources already in pixels, so setTextSize below uses
        // COMPLEX_UNIT_PX to avoid scaling them a second time.
        int desiredHeight = context.getResources().getDimensionPixelSize(R.dimen.robot_autho_cn_dialog_btn_size);
        int buttonFontColor = Color.parseColor("#0bafec");
        int buttonBackgroundColor = Color.parseColor("#ffffff");
        float buttonFontSize = context.getResources().getDimension(R.dimen.robot_autho_cn_dialog_btn_text_size);

        Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neutralButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        positiveButton.setBackgroundColor(buttonBackgroundColor);
        negativeButton.setBackgroundColor(buttonBackgroundColor);
        neutralButton.setBackgroundColor(buttonBackgroundColor);

        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
        neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);

        positiveButton.setHeight(desiredHeight);
        negativeButton.setHeight(desiredHeight);
        neutralButton.setHeight(desiredHeight);

        positiveButton.setTextColor(buttonFontColor);
        negativeButton.setTextColor(buttonFontColor);
        neutralButton.setTextColor(buttonFontColor);
    }
}
