/*
 * Exercises the three parental-control screens against the cloud test server that CloudTestSupport
 * starts. Each server-backed test first writes settings for the signed-in robot through
 * setZenWatchSetting. It then builds an activity with Robolectric and polls the main looper until
 * the fetched data shows. Finally it clicks views and checks what lands in the robot's own
 * SharedPreferences file. setUp fills the ticket and robot uid that store and robotPrefs both
 * depend on, so those helpers work only after it has run. The tutorial test needs no server data
 * and checks the default preferences and the next started activity instead.
 */
package com.teltario.robot.avatar.parentalcontrol;

import static com.teltario.arserverapi.CloudTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.setting.PatrolTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/** Parental-control settings, the allowed-apps list from the robot's app list, and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlSettingsTest {
    /**
     * Robolectric's application context; the helper, the preference files and the account setup in
     * signIn are all built on it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ArServerHelper helper;
    /**
     * Taken from the array signIn returns: index 1 is the ticket and index 2 the robot uid; index
     * 0, the cusid token, is not kept here.
     */
    private String robotUid;
    private String ticket;

    @Before
    public void setUp() throws Exception {
        // Started first so that the account and robot which signIn creates exist on the server
        // that ArServerHelper then talks to.
        CloudTestSupport.start();
        helper = new ArServerHelper(app);
        String[] me = PatrolTest.signIn(app);
        ticket = me[1];
        robotUid = me[2];
    }

    /**
     * Adds one named setting for the robot with the ADD operation, as the robot's own data would
     * appear on the server; call hands the listener l to the listener-style API and yields its
     * result.
     */
    private void store(String name, String value) throws Exception {
        call(l -> helper.getUserApi().setZenWatchSetting(robotUid, "ADD", name, value, ticket, l));
    }

    /**
     * The file name joins a fixed prefix, a comma and a space, and the uid, so each robot keeps
     * its own settings; for example uid robot-abc gives "parentalControlSettings, robot-abc".
     */
    private SharedPreferences robotPrefs() {
        return app.getSharedPreferences("parentalControlSettings, " + robotUid, Context.MODE_PRIVATE);
    }

    @Test
    public void childAndLockTimesAndTheSentenceAreStored() throws Exception {
        // The sentences are stored as a JSON array; the screen is expected to show its first entry
        // and to preselect 30 minutes before any click.
        store("parentControl_TTS", "[\"Time to rest\",\"Bedtime\"]");
        ParentalControlSettingsActivity activity =
                Robolectric.buildActivity(ParentalControlSettingsActivity.class).setup().get();
        TextView sentence = activity.findViewById(R.id.tv_common_sentence);
        // The sentences arrive asynchronously from the server, so the view is polled through await
        // rather than read straight after setup.
        PatrolTest.await(() -> "Time to rest".contentEquals(sentence.getText()));
        assertTrue(activity.findViewById(R.id.btn_child_30min).isSelected());

        // Each duration click is expected to save its minutes as a long and move the selection, so
        // only one child button stays selected at a time.
        activity.findViewById(R.id.btn_child_60min).performClick();
        activity.findViewById(R.id.btn_lock_20min).performClick();
        assertEquals(60, robotPrefs().getLong("child_time", 0));
        assertEquals(20, robotPrefs().getLong("lock_time", 0));
        assertTrue(activity.findViewById(R.id.btn_child_60min).isSelected());
        assertFalse(activity.findViewById(R.id.btn_child_30min).isSelected());
        assertTrue(activity.findViewById(R.id.btn_lock_20min).isSelected());

        activity.findViewById(R.id.btn_common_sentence_list).performClick();
        // The choice list lives in the most recent AlertDialog; clicking position 1 picks the
        // second array entry, "Bedtime", which must be both saved and shown.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_lv);
        choices.performItemClick(null, 1, 1);
        assertEquals("Bedtime", robotPrefs().getString("select_common_sentence", ""));
        assertEquals("Bedtime", sentence.getText().toString());

        activity.findViewById(R.id.btn_edit_list).performClick();
        assertEquals(ParentalControlAppListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowedAppsComeFromTheRobotAndBlockedOnesAreStored() throws Exception {
        // Two apps from the robot's own list plus one entry from the second list make the three
        // rows awaited below, with the second list's entry last, at position 2.
        store("appList", "{\"appList\":[{\"appName\":\"Piano\",\"packageName\":\"com.example.piano\"},"
                + "{\"appName\":\"Story\",\"packageName\":\"com.example.story\"}]}");
        store("tencentAppList", "{\"limit_tencentservices\":[{\"txappid\":\"77\",\"txappname\":\"Music\",\"txappicon\":\"\"}]}");
        // An 8x8 PNG is Base64-encoded without line breaks and stored under "appIcon" plus the
        // package name, so only Piano has an icon to cache.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        store("appIconcom.example.piano", "{\"blob\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");

        ParentalControlAppListActivity activity =
                Robolectric.buildActivity(ParentalControlAppListActivity.class).setup().get();
        ListView apps = activity.findViewById(R.id.lv_app_list);
        // Rows and icon load asynchronously: the test waits for three adapter items and a cached
        // icon file, then idles so the list lays out its child views.
        PatrolTest.await(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 3);
        PatrolTest.await(() -> new IconCache(app).getIconFile("com.example.piano") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Music", ((TextView) apps.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());
        // Every app starts out allowed, which the row shows as a checked box.
        assertTrue(((CheckBox) apps.getChildAt(0).findViewById(R.id.cb1)).isChecked());

        // Clicking a checked row blocks that app; blocked packages, and the second list's ids and
        // names, are each stored as a JSON object holding a single array.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        apps.performItemClick(apps.getChildAt(2), 2, 2);
        assertEquals("{\"appList\":[\"com.example.piano\"]}", robotPrefs().getString("appList", ""));
        assertEquals("{\"txappid\":[\"77\"]}", robotPrefs().getString("txappid", ""));
        assertEquals("{\"txappname\":[\"Music\"]}", robotPrefs().getString("txappname", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) apps.getChildAt(0).findViewById(R.id.cb1)).isChecked());

        // A second click on the same row unblocks it, and the key then holds an empty array rather
        // than disappearing.
        apps.performItemClick(apps.getChildAt(0), 0, 0); // allowed again
        assertEquals("{\"appList\":[]}", robotPrefs().getString("appList", ""));

        ((Switch) activity.findViewById(R.id.sw_app)).setChecked(false);
        // The default of true in getBoolean makes a missing key fail this check, so only a stored
        // false passes.
        assertFalse(robotPrefs().getBoolean("child_program_flag", true));

        // a new visit shows the stored blocked state
        ParentalControlAppListActivity again =
                Robolectric.buildActivity(ParentalControlAppListActivity.class).setup().get();
        // A fresh activity can learn the earlier clicks only from the stored preferences: Music
        // (item 2) stays blocked, Piano (item 0) allowed, and the switch off.
        ListView appsAgain = again.findViewById(R.id.lv_app_list);
        PatrolTest.await(() -> appsAgain.getAdapter() != null && appsAgain.getAdapter().getCount() == 3);
        assertFalse(((AppItem) appsAgain.getAdapter().getItem(2)).isChecked());
        assertTrue(((AppItem) appsAgain.getAdapter().getItem(0)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.sw_app)).isChecked());
    }

    @Test
    public void tutorialPagesThenSkipOpensParentalControl() {
        ParentalControlTutorialActivity tutorial =
                Robolectric.buildActivity(ParentalControlTutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewpager);
        // Four tutorial pages; one next click moves from page 0 to page 1, and skip is pressed
        // from there.
        assertEquals(4, pager.getAdapter().getCount());

        tutorial.findViewById(R.id.nextPageButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        tutorial.findViewById(R.id.skipButton).performClick();

        // The default of true means the check passes only if skip actually wrote isFirst as false
        // to the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isFirst", true));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        // The expected activity is named by its class name string instead of a class literal.
        assertEquals("com.teltario.robot.avatar.parentalcontrol.ParentalControlActivity", next.getComponent().getClassName());
    }
}
