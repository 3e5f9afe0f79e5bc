/*
 * Checks that AnalyticsTracker, once initialised and enabled, writes events and screen views to
 * the Flurry agent's log, and that it writes nothing after it is disabled. The test reads those
 * log messages through Robolectric's ShadowLog instead of watching network traffic.
 */
package com.teltario.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Analytics as MyApplication starts it: outside the CN market init chooses Flurry. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * Collects, in order, the text of each message that ShadowLog recorded under the FlurryAgent
     * tag during this test.
     */
    private static List<String> flurryLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void eventAndScreenReachFlurryUntilDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsTracker.init(context, "debug-key", "user-key", true);
        AnalyticsTracker.setEnabled(true);

        AnalyticsTracker.sendEvent(context, "Home", "tap", "call", null);
        AnalyticsTracker.sendScreen(context, "Main", true);

        List<String> sent = flurryLog();
        // Category "Home" becomes the event name, and the action and label become one parameter,
        // tap=call.
        assertTrue(sent.toString(), sent.contains("logEvent Home {tap=call}"));
        // A screen view is logged as an event named "Screen" whose "all Screens" key holds the
        // screen name.
        assertTrue(sent.toString(), sent.contains("logEvent Screen {all Screens=Main}"));
        assertTrue(sent.contains("onPageView"));

        AnalyticsTracker.setEnabled(false);
        AnalyticsTracker.sendEvent(context, "Home", "tap", "later", null);
        AnalyticsTracker.sendScreen(context, "Settings", true);
        // sent was read before disabling, so equality with a fresh read shows that neither call
        // logged anything.
        assertEquals(sent, flurryLog());
    }
}
