/*
 * Builds an AlertDialog whose body is an inflated custom layout holding a message TextView and
 * left and right buttons, used in place of the platform's own message and button areas. initViews,
 * run by the constructor, inflates the layout, keeps references to its three views and installs it
 * with setView. The message setters, including the overridden setMessage variants, write into the
 * custom TextView. The button setters show a button, set its label and wire a click that hands the
 * shown dialog to a DialogClickListener. show() sizes the window from dimension resources and
 * records the dialog so those click handlers can pass it on.
 */
package com.teltario.robot.homecam.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.robot.homecam.R;

public class CustomAlertBuilder extends AlertDialog.Builder {
    private View contentView;
    private Button leftButton;
    private Button rightButton;

    private Context context = null;
    private TextView messageView;
    private AlertDialog createdDialog;

    /**
     * Receives the dialog itself, so a handler can dismiss it without keeping its own reference.
     */
    public interface DialogClickListener {
        void onClick(AlertDialog dialog);
    }

    @Override
    public AlertDialog.Builder setMessage(@StringRes int messageId) {
        return setMessageRes(messageId);
    }

    @Override
    public AlertDialog.Builder setMessage(@Nullable CharSequence message) {
        return setMessageText(message);
    }

    /**
     * Constructor using a context for this builder and the appropriate theme.
     */
    public CustomAlertBuilder(@NonNull Context context) {
        super(context, R.style.Theme_HomeCam_Dialog_Alert);
        initViews(context);
    }

    private void initViews(final Context context) {
        this.context = context;

        // Inflate using the context.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // No parent is given, so the layout parameters on the layout's root are dropped, and the
        // dialog window decides where the view goes.
        contentView = layoutInflater.inflate(R.layout.hc_homecam_custom_dialog, null);
        messageView = (TextView) contentView.findViewById(R.id.hc_text_dialog_content);
        leftButton = (Button) contentView.findViewById(R.id.hc_dialog_btn_left);
        rightButton = (Button) contentView.findViewById(R.id.hc_dialog_btn_right);
        setView(contentView);


    }

    public CustomAlertBuilder setMessageRes(int resId) {
        messageView.setText(resId);
        return this;
    }

    public CustomAlertBuilder setMessageText(CharSequence text) {
        messageView.setText(text);

        return this;
    }

    @Override
    public AlertDialog show() {
        // The window is resized only after super.show() has created and shown the dialog, so the
        // size from the two dimension resources replaces the default window size.
        AlertDialog dialog = super.show();
        dialog.getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_304dp),
                context.getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_168dp));
        // Stored for the button click handlers, which read it when tapped, so they receive the
        // dialog from the most recent show().
        createdDialog = dialog;
        return dialog;
    }

    public void setLeftButton(String text, final DialogClickListener dialogClickListener) {
        // Visibility is set explicitly, so a button that is never configured keeps whatever
        // visibility the layout gives it.
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createdDialog is read at tap time rather than at registration, which is why
                // buttons can be configured before show().
                dialogClickListener.onClick(createdDialog);
            }
        });
    }

    public void setLeftButtonRes(int textRes, final DialogClickListener dialogClickListener) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(textRes);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogClickListener.onClick(createdDialog);
            }
        });
    }

    public void setRightButton(String text, final DialogClickListener dialogClickListener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(text);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogClickListener.onClick(createdDialog);
            }
        });
    }

    public void setRightButtonRes(int textRes, final DialogClickListener dialogClickListener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(textRes);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogClickListener.onClick(createdDialog);
            }
        });
    }
}
