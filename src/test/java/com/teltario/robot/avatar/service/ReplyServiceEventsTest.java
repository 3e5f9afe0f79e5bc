/*
 * Checks that GoChargeReplyService and GetRobotStateReplyService turn a robot reply, passed as the
 * intent's extra string, into events posted on the default EventBus. A Subscriber is registered
 * before each test and unregistered after it. It records every event as a prefixed string in the
 * order received, and each test compares that whole list.
 */
package com.teltario.robot.avatar.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.teltario.robot.avatar.event.ChargeEvent;
import com.teltario.robot.avatar.event.RobotStateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The robot's push replies, handled by the reply services, reach EventBus subscribers. */
@RunWith(RobolectricTestRunner.class)
public class ReplyServiceEventsTest {

    /** Subscribes the way SettingsActivity and ParentalControlActivity do. */
    public static class Subscriber {
        /**
         * Arrival order is kept, since the tests compare the complete list with assertEquals.
         */
        final List<String> received = new ArrayList<>();

        @Subscribe
        public void onEvent(ChargeEvent event) {
            received.add("charge:" + event.getFrom());
        }

        @Subscribe
        public void onEvent(RobotStateEvent event) {
            received.add("state:" + event.getState());
        }
    }

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final Subscriber subscriber = new Subscriber();

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        // The default EventBus lives for the whole process; without this, an earlier test's
        // subscriber would still receive later events.
        EventBus.getDefault().unregister(subscriber);
    }

    private static Intent reply(String json) {
        // Each reply service reads the robot's JSON from the extra named "extra".
        return new Intent().putExtra("extra", json);
    }

    @Test
    public void chargeReplyPostsLowBatteryFirstElseTheResponse() {
        // Battery 8 is expected to post low_battery in place of its response, battery 9 to post
        // its response, and an empty extra to post nothing, which makes exactly two entries.
        Robolectric.buildIntentService(GoChargeReplyService.class,
                reply("{\"battery_level\":\"8\",\"response\":\"move_to_station\"}")).create().handleIntent();
        Robolectric.buildIntentService(GoChargeReplyService.class,
                reply("{\"battery_level\":\"9\",\"response\":\"ischarging\"}")).create().handleIntent();
        Robolectric.buildIntentService(GoChargeReplyService.class, reply("")).create().handleIntent();

        assertEquals(Arrays.asList("charge:low_battery", "charge:ischarging"), subscriber.received);
    }

    @Test
    public void robotStateReplyPostsTheState() {
        Robolectric.buildIntentService(GetRobotStateReplyService.class,
                reply("{\"state\":\"idle\"}")).create().handleIntent();

        assertEquals(Arrays.asList("state:idle"), subscriber.received);
    }
}
