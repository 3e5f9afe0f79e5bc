/*
 * Checks with Robolectric that the dialog builder, given a running activity, shows the title,
 * message, icon and button colors it was given. Two dialogs are built on the same activity. The
 * first has a title, a colored message and colored buttons. The second has an empty title, an icon
 * and two buttons, where only the positive button is colored and the negative one keeps the dialog
 * content color.
 */
package com.teltario.robot.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's dialog, shown over the base activity of its screens. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogBuilderTest {

    @Test
    public void dialogShowsWhatTheScreensSetOnTheBaseActivity() {
        // setup() takes the activity through create, start and resume, so its views and fragment
        // manager are ready before any dialog is shown over it.
        RobotAvatarActivity activity = Robolectric.buildActivity(RobotAvatarActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment synchronously, so getActivity already returns the
        // activity when the next line checks it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        assertSame(activity, fragment.getActivity());

        // The builder setters take color resource ids, but getCurrentTextColor returns resolved
        // ARGB ints, so both expected colors are resolved here once for comparison.
        int red = activity.getResources().getColor(android.R.color.holo_red_dark);
        int plain = activity.getResources().getColor(R.color.dialog_content);

        AlertDialog titled = new CustomDialogBuilder(activity)
                .setTitleResource(R.string.permission_dialog_title)
                .setMessageColor(android.R.color.holo_red_dark)
                .setButtonColor(android.R.color.holo_red_dark)
                .setMessageText("Delete 2 records?")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // With a title resource set, the custom top panel stays visible and the title view shows
        // that string.
        assertEquals(View.VISIBLE, titled.findViewById(R.id.topPanel).getVisibility());
        assertEquals("Permission denied", ((TextView) titled.findViewById(R.id.dialog_title)).getText().toString());
        TextView message = titled.findViewById(R.id.dialog_content);
        assertEquals("Delete 2 records?", message.getText().toString());
        assertEquals(red, message.getCurrentTextColor());
        // No icon was set on this dialog, so its image view is hidden.
        assertEquals(View.GONE, titled.findViewById(R.id.dialog_image).getVisibility());
        // setButtonColor colors the positive button here, the only one this dialog has.
        assertEquals(red, titled.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());

        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        // An empty title text is enough to hide the whole top panel, as the GONE check below
        // shows.
        builder.setTitleText("").setMessageResource(R.string.permission_title);
        builder.setIconResource(R.drawable.ic_notify_call);
        // Only the positive button gets the color; the negative button falls back to the
        // dialog_content color read into plain above.
        builder.setPositiveButtonColor(android.R.color.holo_red_dark);
        builder.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);
        AlertDialog untitled = builder.show();
        assertEquals(View.GONE, untitled.findViewById(R.id.topPanel).getVisibility());
        assertEquals(View.VISIBLE, untitled.findViewById(R.id.dialog_image).getVisibility());
        assertEquals(red, untitled.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(plain, untitled.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
    }
}
