package com.teltario.robot.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robotrtcsdk.InitContentProvider;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.mqtt.MqttPushJobService;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The process start: the manifest's Application is MyApplication, whose onCreate sets up the RTC
 * client, the push topic and analytics as the stored opt-in says; the start-up provider turns the
 * push channel on and schedules the MQTT worker.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** Whether analytics takes an event (it logs each one it sends under its tag). */
    private static boolean tracked(Context context, String label) {
        AnalyticsTracker.sendEvent(context, "Start", "open", label, null);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RobotTracker")) {
            if (item.msg.contains("Send Events: Start , open , " + label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onCreateSetsUpRtcPushThemeAndAnalyticsByTheOptIn() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // the manifest's start-up provider, which Android makes at process start (Robolectric on use)
        Robolectric.setupContentProvider(InitContentProvider.class, "com.teltario.robot.avatar.rtcinitprovider");

        assertEquals("ZenboAndroidCN", SharedPreferencesHelper.getNotificationTheme(app));
        assertTrue(SharedPreferencesHelper.isUseBaiduPush(app));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(MqttPushJobService.class.getName(), jobs.getPendingJob(145245).getService().getClassName());
        assertFalse(RtcClient.getInstance().isRegister());
        assertTrue(tracked(app, "first"));

        // the user opted out: the next start sends nothing
        app.getSharedPreferences("sendGA", Context.MODE_PRIVATE).edit().putBoolean("sendGA", false).commit();
        app.onCreate();
        assertFalse(tracked(app, "second"));
    }
}
