/*
 * Checks the helper's Baidu push flag under Robolectric: a value that is set reads back, and a
 * true value left under the old key in the app's default shared preferences is picked up on the
 * first read and then removed from there.
 */
package com.teltario.robotrtcsdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Baidu push flag lives in the Tray module "rtcModule". */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pushFlagReadsBackWhatWasStored() {
        // A fresh Robolectric application per test holds no stored value yet, so the flag starts
        // out false.
        assertFalse(SharedPreferencesHelper.isUseBaiduPush(context));
        SharedPreferencesHelper.setUseBaiduPush(context, true);
        assertTrue(SharedPreferencesHelper.isUseBaiduPush(context));
        SharedPreferencesHelper.setUseBaiduPush(context, false);
        assertFalse(SharedPreferencesHelper.isUseBaiduPush(context));
    }

    @Test
    public void flagFromDefaultPreferencesMovesIntoTheModule() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes at once, so the old key is in place before the helper's first read.
        defaults.edit().putBoolean("rtc_use_baidu_push", true).commit();

        assertTrue(SharedPreferencesHelper.isUseBaiduPush(context));
        assertFalse(defaults.contains("rtc_use_baidu_push"));
    }
}
