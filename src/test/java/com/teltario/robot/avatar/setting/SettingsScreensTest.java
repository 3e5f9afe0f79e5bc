/*
 * Robolectric tests that open settings screens, drive their list rows, switches and dialogs, then
 * check what was stored, shown or started. The two nested providers answer ringtone queries
 * registered under the MediaStore authority, so the ringtone screen lists their rows as device
 * sounds. Every test reads results back through the shared application context. Rows are only laid
 * out after the main looper is idled, so each test idles before calling getChildAt. openRingtones
 * grants storage access, opens the ringtone screen and waits for its adapter before any row is
 * touched.
 */
package com.teltario.robot.avatar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.service.GoChargeReplyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/** Data use, ringtones, privacy, the static pages, the app version and a go-charge refusal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Application context used to read the preference files and strings that the screens under
     * test write and show.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The device's sound store with one ringtone. */
    public static class OneRingtone extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so the resolver passes queries on to it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Builds a cursor with exactly the caller's columns. MatrixCursor rejects a row whose
         * length differs from the column count, so the caller's projection must hold two columns,
         * name then file path. Only a ringtone query on the internal audio URI gets the row; any
         * other URI or selection gets an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) && selection.startsWith(MediaStore.Audio.Media.IS_RINGTONE)) {
                cursor.addRow(new Object[]{"Bell", "/system/media/audio/ringtones/Bell.ogg"});
            }
            return cursor;
        }

        /**
         * These overrides return null or zero, so inserts, deletes and updates change no rows and
         * only query supplies data.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The same store with thirty ringtones, more than the picker shows at once. */
    public static class ThirtyRingtones extends OneRingtone {
        /**
         * Same filter as the one-row store, but adds thirty rows named "Bell 0" to "Bell 29", each
         * with its own path. Thirty rows are enough that the picker list has to scroll.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) && selection.startsWith(MediaStore.Audio.Media.IS_RINGTONE)) {
                for (int i = 0; i < 30; i++) {
                    cursor.addRow(new Object[]{"Bell " + i, "/system/media/audio/ringtones/Bell" + i + ".ogg"});
                }
            }
            return cursor;
        }
    }

    /**
     * Checks that each data-use switch writes a preferences file named after its own key, and that
     * the stored values survive a redraw of the list.
     */
    @Test
    public void dataUseSwitchesAreStoredWhereDataUsageUtilsReadsThem() {
        DataUseActivity activity = Robolectric.buildActivity(DataUseActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Each switch is looked up by an id equal to its row position, 0 and 1, so the adapter is
        // expected to assign ids that way.
        Switch wifiOnly = list.getChildAt(0).findViewById(0);
        Switch notify = list.getChildAt(1).findViewById(1);
        // Both settings start on when nothing has been stored yet.
        assertTrue(wifiOnly.isChecked() && notify.isChecked());

        // Turning a switch off goes through its change listener, which does the writes that the
        // asserts below read.
        wifiOnly.setChecked(false);
        notify.setChecked(false);

        // The read defaults to true, so false can only come from a value the switch wrote.
        assertFalse(app.getSharedPreferences("wifiOnly", Context.MODE_PRIVATE).getBoolean("wifiOnly", true));
        assertFalse(app.getSharedPreferences("internetNotification", Context.MODE_PRIVATE)
                .getBoolean("internetNotification", true));
        // A dialog is expected once the switches change.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // a tap on the other row redraws the list; the switched-off row stays off
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idles the looper so the redraw triggered by the tap runs before the stored value is
        // checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("wifiOnly", Context.MODE_PRIVATE).getBoolean("wifiOnly", true));
    }

    @Test
    public void ringtoneIsListedPreviewedAndChosen() throws Exception {
        // Registering the provider under MediaStore.AUTHORITY sends the screen's content-resolver
        // queries to OneRingtone.
        Robolectric.setupContentProvider(OneRingtone.class, MediaStore.AUTHORITY);
        String bell = "/system/media/audio/ringtones/Bell.ogg";
        // Gives the shadow player a 1000 ms clip with no preparation delay for this path, so the
        // preview can load it and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RingtoneSettingActivity activity = openRingtones();

        ListView rows = activity.findViewById(R.id.lv_ringtone_setting);
        rows.performItemClick(rows.getChildAt(0), 0, 0); // video call
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView sounds = picker.findViewById(R.id.dialog_lv_ringtonepicker);
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries: the single device ringtone plus the "Silent" entry that heads the list.
        assertEquals(2, sounds.getAdapter().getCount());
        // Picking the entry at position 1, "Bell", is expected to start a preview in the screen's
        // private mediaPlayer field.
        sounds.performItemClick(sounds.getChildAt(1), 1, 1);
        MediaPlayer preview = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());

        // The positive button saves the choice under video_call_ringtone_data and
        // video_call_ringtone_name and relabels the row.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bell, PreferenceManager.getDefaultSharedPreferences(app).getString("video_call_ringtone_data", ""));
        assertEquals("Bell", PreferenceManager.getDefaultSharedPreferences(app).getString("video_call_ringtone_name", ""));
        assertEquals("Bell", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_ringtone)).getText().toString());
    }

    /**
     * Checks that after scrolling the picker, tapping an entry neither jumps the list back to the
     * top nor selects the wrong position.
     */
    @Test
    public void choosingARingtoneFurtherDownKeepsThePickerWhereItWas() throws Exception {
        Robolectric.setupContentProvider(ThirtyRingtones.class, MediaStore.AUTHORITY);
        RingtoneSettingActivity activity = openRingtones();
        ListView rows = activity.findViewById(R.id.lv_ringtone_setting);
        rows.performItemClick(rows.getChildAt(1), 1, 1); // alarm
        ListView sounds = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_lv_ringtonepicker);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling toward position 20 leaves some later row first on screen; the assert below
        // makes sure the list did move.
        sounds.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        int top = sounds.getFirstVisiblePosition();
        assertTrue(top > 0);
        // The second visible child sits at adapter position top + 1; if top were 20, the click
        // would report position 21.
        sounds.performItemClick(sounds.getChildAt(1), top + 1, top + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The first visible row must be the same after the tap, so handling the click must not
        // reset the scroll.
        assertEquals(top, sounds.getFirstVisiblePosition());
        assertEquals(top + 1, ((RingtonePickerAdapter) sounds.getAdapter()).getSelectedPosition());
    }

    /**
     * No provider is set up here, so the screen has to open and fill its picker with no device
     * ringtones to list.
     */
    @Test
    public void ringtoneScreenOpensWithNoSoundsOnTheDevice() throws Exception {
        RingtoneSettingActivity activity = openRingtones();
        ListView rows = activity.findViewById(R.id.lv_ringtone_setting);
        // Three rows: video call, alarm and notification.
        assertEquals(3, rows.getAdapter().getCount());

        rows.performItemClick(rows.getChildAt(2), 2, 2); // notification
        ListView sounds = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_lv_ringtonepicker);
        assertEquals(1, sounds.getAdapter().getCount()); // "Silent" only
    }

    /**
     * Grants READ_EXTERNAL_STORAGE before the screen starts, then waits until the list has an
     * adapter. The wait is needed because the adapter is not in place as soon as setup returns.
     * The final idle lays out the rows so callers can use getChildAt.
     */
    private RingtoneSettingActivity openRingtones() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RingtoneSettingActivity activity = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        ListView rows = activity.findViewById(R.id.lv_ringtone_setting);
        PatrolTest.await(() -> rows.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Checks that a busy-robot refusal to go charging is shown as a dialog with the matching
     * message.
     */
    @Test
    public void goChargeRefusedBecauseTheRobotIsBusySaysSo() {
        // The settings screen is opened first, so a screen is up when the reply arrives.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // The extra carries the reply as JSON; handleIntent runs the service's intent handling at
        // once, on this thread.
        Robolectric.buildIntentService(GoChargeReplyService.class,
                new Intent().putExtra("extra", "{\"response\":\"isbusy\"}")).create().handleIntent();
        // Idling shows the dialog whose content the following lines read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(com.teltario.robot.commonui.R.id.dialog_content);
        assertEquals(app.getString(R.string.robot_charge_fail_isbusy), message.getText().toString());
    }

    /**
     * Checks that the analytics opt-in writes the sendGA preference and AnalyticsTracker's static
     * enabled flag, both off and back on, and that the first row opens the terms page.
     */
    @Test
    public void privacyOptInSwitchesAnalyticsAndOpensTheTerms() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        ListView rows = activity.findViewById(R.id.lv_about);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox sendGa = rows.getChildAt(1).findViewById(R.id.cb_send_ga);

        sendGa.setChecked(false);
        // Each read uses the opposite value as its default, so the assert only holds if the
        // checkbox really wrote it.
        assertFalse(app.getSharedPreferences("sendGA", Context.MODE_PRIVATE).getBoolean("sendGA", true));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(AnalyticsTracker.class, "enabled"));
        sendGa.setChecked(true);
        assertTrue(app.getSharedPreferences("sendGA", Context.MODE_PRIVATE).getBoolean("sendGA", false));
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(AnalyticsTracker.class, "enabled"));

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsOfUseAndPrivacyActivity.class.getName(), terms.getComponent().getClassName());
        // Builds the terms page from the intent the privacy screen started, so the page sees the
        // same extras.
        TermsOfUseAndPrivacyActivity page = Robolectric.buildActivity(TermsOfUseAndPrivacyActivity.class, terms).setup().get();
        // The title text is expected to hold at least one link.
        assertTrue(((TextView) page.findViewById(R.id.tv_title1)).getUrls().length > 0);
        assertEquals(app.getString(R.string.robot_terms_of_use_and_privacy), page.getActionBar().getTitle());
    }

    @Test
    public void aboutShowsTheAppVersionAndOpensTheLicencesWithTheirTitleAboveTheText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView rows = about.findViewById(R.id.lv_about);
        shadowOf(Looper.getMainLooper()).idle();
        // Builds row 3 straight from the adapter, so the check does not depend on that row being
        // laid out on screen.
        TextView version = rows.getAdapter().getView(3, null, rows).findViewById(R.id.tv_description);
        assertEquals("1.0", version.getText().toString()); // the pom's version
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        OpenSourceLicensesActivity licences = Robolectric.buildActivity(OpenSourceLicensesActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        TextView title = licences.findViewById(R.id.tv_title);
        assertEquals(app.getString(R.string.robot_open_source_licenses), title.getText().toString());
        // The title and the back arrow share one parent, which puts the title in the header bar
        // above the licence text.
        assertTrue(title.getParent() == licences.findViewById(R.id.iv_back).getParent());
        ArrayList<View> body = new ArrayList<>();
        // Searches the whole window for the licence text; exactly one view may show it.
        licences.getWindow().getDecorView().findViewsWithText(body, app.getString(R.string.robot_open_source_licenses_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, body.size());
        licences.findViewById(R.id.iv_back).performClick();
        assertTrue(licences.isFinishing());
    }
}
