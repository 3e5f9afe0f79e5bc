/*
 * Builds AlertDialogs that show an inflated custom layout with its own title, message and circular
 * icon views. The platform setTitle, setMessage and setIcon overrides route into these views. Each
 * setter also shows or hides the title panel or icon and sets the center panel's gravity to match.
 * show() applies the visibility rules again and builds the dialog through the parent class. It
 * then sizes and colors the three buttons, resolving the stored button color resource ids at that
 * point.
 */
package com.teltario.robot.commonui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.commonui.R;

public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Found once in the inflated layout; every setter writes to these views directly.
     */
    private TextView titleView;
    private TextView messageView;
    private CircleImageView iconView;
    private View dialogView;
    private View titleDivider;
    /**
     * Kept for resolving color and dimension resources in the setters and in styleButtons.
     */
    private Context context;
    /**
     * These hold color resource ids, not colors. 0 selects the dialog_content color.
     * neutralButtonColor can only be set through setButtonColor.
     */
    private int positiveButtonColor = 0;
    private int negativeButtonColor = 0;
    private int neutralButtonColor = 0;


    /**
     * None of these six overrides calls the parent setter, so the platform's own title, message
     * and icon areas are left unset. Each returns this builder typed as AlertDialog.Builder.
     */
    @Override
    public AlertDialog.Builder setIcon(int resId) {
        return setIconResource(resId);
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        return setIconDrawable(drawable);
    }

    @Override
    public AlertDialog.Builder setMessage(int resId) {
        return setMessageResource(resId);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return setMessageText(message);
    }

    @Override
    public AlertDialog.Builder setTitle(int resId) {
        return setTitleResource(resId);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return setTitleText(title);
    }

    public CustomDialogBuilder(Context context) {
        // Always uses the same dialog theme.
        super(context, R.style.Theme_Holo_Dialog_Alert);
        inflateView(context);
    }

    private void inflateView(Context context) {
        this.context = context;
        // Inflated without a parent and installed as the dialog's content with setView.
        dialogView = View.inflate(context, R.layout.custom_dialog, null);
        titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        messageView = (TextView) dialogView.findViewById(R.id.dialog_content);
        iconView = (CircleImageView) dialogView.findViewById(R.id.dialog_image);
        titleDivider = dialogView.findViewById(R.id.titleDivider);
        setView(dialogView);

        // The top panel starts hidden unless the layout already gives the title text.
        if (titleView.getText().equals("")) {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        // When the layout gives an icon, the center panel is centered; otherwise the panel keeps
        // the gravity set in the layout.
        if (iconView.getDrawable() == null) {
            iconView.setVisibility(View.GONE);
        } else {
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.CENTER);
        }
    }

    /**
     * Visibility is re-evaluated on every call, so setting an empty title after a non-empty one
     * hides the panel again.
     */
    public CustomDialogBuilder setTitleResource(int resId) {
        titleView.setText(resId);
        if (titleView.getText().equals("")) {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomDialogBuilder setTitleText(CharSequence title) {
        titleView.setText(title);
        if (titleView.getText().equals("")) {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * The color resource is resolved immediately, unlike the button colors, which wait until
     * show().
     */
    public CustomDialogBuilder setTitleColor(int resId) {
        titleView.setTextColor(context.getResources().getColor(resId));
        return this;
    }

    public CustomDialogBuilder setMessageResource(int resId) {
        messageView.setText(resId);
        return this;
    }

    public CustomDialogBuilder setMessageText(CharSequence text) {
        messageView.setText(text);
        return this;
    }

    /**
     * Stores a color resource id that is resolved in show(); passing 0 restores the default color.
     */
    public CustomDialogBuilder setPositiveButtonColor(int resId) {
        positiveButtonColor = resId;
        return this;
    }

    public CustomDialogBuilder setNegativeButtonColor(int resId) {
        negativeButtonColor = resId;
        return this;
    }

    /**
     * Takes a color resource id.
     */
    public CustomDialogBuilder setMessageColor(int resId) {
        messageView.setTextColor(context.getResources().getColor(resId));
        return this;
    }

    /**
     * Takes a color resource id, used for all three buttons.
     */
    public CustomDialogBuilder setButtonColor(int resId) {
        positiveButtonColor = resId;
        negativeButtonColor = resId;
        neutralButtonColor = resId;
        return this;
    }

    /**
     * The icon's visibility and the center panel's gravity change together: centered with an icon,
     * NO_GRAVITY without one.
     */
    public CustomDialogBuilder setIconResource(int resId) {
        iconView.setImageResource(resId);
        if (iconView.getDrawable() == null) {
            iconView.setVisibility(View.GONE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.NO_GRAVITY);
        } else {
            iconView.setVisibility(View.VISIBLE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.CENTER);
        }
        return this;
    }

    public CustomDialogBuilder setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);

        if (iconView.getDrawable() == null) {
            iconView.setVisibility(View.GONE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.NO_GRAVITY);
        } else {
            iconView.setVisibility(View.VISIBLE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.CENTER);
        }

        return this;
    }

    @Override
    public AlertDialog show() {
        
        // Applies the visibility rules once more just before building. Here an empty title hides
        // the panel, but a non-empty title does not make it visible again.
        if (titleView.getText().equals("")) {
            dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        if (iconView.getDrawable() == null) {
            iconView.setVisibility(View.GONE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.NO_GRAVITY);
        } else {
            iconView.setVisibility(View.VISIBLE);
            ((RelativeLayout) dialogView.findViewById(R.id.centerPanel)).setGravity(Gravity.CENTER);
        }

        // The buttons are only available after super.show(), so styling has to follow this call.
        AlertDialog dialog = super.show();
        styleButtons(dialog);
        return dialog;
    }

    private void styleButtons(AlertDialog dialog) {
        // All three buttons are sized and colored whether or not they were given text or
        // listeners.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        
        // Uses pixel units because getDimension already returns the dimension converted to pixels.
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.button_text_size));
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.button_text_size));
        neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.button_text_size));
        positiveButton.setHeight(context.getResources().getDimensionPixelSize(R.dimen.button_height));
        negativeButton.setHeight(context.getResources().getDimensionPixelSize(R.dimen.button_height));
        neutralButton.setHeight(context.getResources().getDimensionPixelSize(R.dimen.button_height));

        // Each button independently falls back to the dialog_content color when its id is 0.
        if (positiveButtonColor == 0) {
            positiveButton.setTextColor(context.getResources().getColor(R.color.dialog_content));
        } else {
            positiveButton.setTextColor(context.getResources().getColor(positiveButtonColor));
        }
        if (negativeButtonColor == 0) {
            negativeButton.setTextColor(context.getResources().getColor(R.color.dialog_content));
        } else {
            negativeButton.setTextColor(context.getResources().getColor(negativeButtonColor));
        }
        if (neutralButtonColor == 0) {
            neutralButton.setTextColor(context.getResources().getColor(R.color.dialog_content));
        } else {
            neutralButton.setTextColor(context.getResources().getColor(neutralButtonColor));
        }

    }
}
