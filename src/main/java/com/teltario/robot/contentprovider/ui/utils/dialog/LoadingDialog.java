/*
 * A Dialog styled with R.style.CustomDialog1 that shows a spinning ProgressBar. The shorter static
 * show overloads fill in defaults (not cancelable, no cancel listener) and delegate to the last
 * one. That one builds, shows and returns the dialog, so the caller can dismiss it later.
 */
package com.teltario.robot.contentprovider.ui.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.teltario.robot.contentprovider.R;

public class LoadingDialog extends Dialog{
    public static LoadingDialog show(Context context, CharSequence title,
                                     CharSequence message) {
        return show(context, title, message, false);
    }

    public static LoadingDialog show(Context context, CharSequence title,
                                     CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static LoadingDialog show(Context context, CharSequence title,
                                     CharSequence message, boolean indeterminate,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        // With cancelable false, back presses and outside touches do not close the dialog and do
        // not trigger the cancel listener.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        /* The next line will add the ProgressBar to the dialog. */
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is already visible when returned, and callers must dismiss it themselves.
        dialog.show();
        return dialog;
    }

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog1);
    }
}
