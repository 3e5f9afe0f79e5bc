/*
 * Covers ViewPagerActivity, which picks its pages from an int "type" extra: type 1 is the
 * five-page first-run tutorial, and type 3 is the three-page help. Before each test the
 * "first_time_pre" preferences are cleared, so is_tutorial_done starts false. The tests check that
 * the Skip button turns into Done on the last page, that only finishing type 1 writes the flag,
 * and that RESULT_OK passes back through each caller in turn: FirstTimeMainActivity, and
 * NotFindNameStartActivity via NotFindNameEndActivity.
 */
package com.teltario.robot.avatar.interduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.teltario.robot.avatar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The first-run tutorial and the "can't find my name" help pages, as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearFlag() {
        // commit writes synchronously, so the flag is already gone when the activity under test
        // reads it.
        app.getSharedPreferences("first_time_pre", 0).edit().clear().commit();
    }

    /**
     * The pager is started directly with the given type, just as its callers' intents request it.
     */
    private ViewPagerActivity pager(int type) {
        return Robolectric.buildActivity(ViewPagerActivity.class,
                new Intent(app, ViewPagerActivity.class).putExtra("type", type)).setup().visible().get();
    }

    private boolean tutorialDone() {
        return app.getSharedPreferences("first_time_pre", 0).getBoolean("is_tutorial_done", false);
    }

    @Test
    public void firstRunTutorialPagesToDoneWhichWritesTheFlagAndReturnsOk() {
        ViewPagerActivity activity = pager(1);
        ViewPager pages = activity.findViewById(R.id.viewpager);
        Button skip = activity.findViewById(R.id.skipButton);
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals("Skip", skip.getText().toString());

        // The next button advances exactly one page, from 0 to 1.
        activity.findViewById(R.id.nextPageButton).performClick();
        assertEquals(1, pages.getCurrentItem());
        // smoothScroll is false, so the page change and its label update happen at once. On the
        // last page, index 4, Skip reads Done and next is hidden while still keeping its space.
        pages.setCurrentItem(4, false);
        assertEquals("Done", skip.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextPageButton).getVisibility());
        // The label follows the current page in both directions, so stepping back from the last
        // page restores Skip.
        pages.setCurrentItem(3, false);
        assertEquals("Skip", skip.getText().toString());
        pages.setCurrentItem(4, false);

        assertFalse(tutorialDone());
        // On the last page this button writes the flag, returns RESULT_OK and finishes the
        // activity.
        skip.performClick();
        assertTrue(tutorialDone());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancelsTheTutorialWithoutTheFlag() {
        ViewPagerActivity activity = pager(1);
        // Back finishes with RESULT_CANCELED and never writes the flag.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(tutorialDone());
    }

    @Test
    public void firstTimeMainOpensTheTutorialAndPassesItsOkOn() {
        FirstTimeMainActivity main = Robolectric.setupActivity(FirstTimeMainActivity.class);
        // The red button starts an activity with type 2. A canceled result leaves the main screen
        // open.
        main.findViewById(R.id.red_but).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(2, started.getIntExtra("type", 0));
        shadow.receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.blue_but).performClick();
        started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ViewPagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("type", 0));
        // The blue button starts the type 1 tutorial, and its OK makes the main screen finish with
        // OK as well.
        shadow.receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void cantFindMyNameHelpRunsStartThreePagesEndAndChainsOkBack() {
        NotFindNameStartActivity start = Robolectric.setupActivity(NotFindNameStartActivity.class);
        start.findViewById(R.id.start_button).performClick();
        Intent toPager = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(3, toPager.getIntExtra("type", 0));

        // A fresh pager with the same type stands in for the one that the start screen requested.
        ViewPagerActivity activity = pager(3);
        ViewPager pages = activity.findViewById(R.id.viewpager);
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2, false);
        // On the help's last page, the button starts the end screen for a result instead of
        // finishing, and it leaves the tutorial flag alone.
        activity.findViewById(R.id.skipButton).performClick();
        Intent toEnd = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NotFindNameEndActivity.class.getName(), toEnd.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertFalse(tutorialDone());

        NotFindNameEndActivity end = Robolectric.setupActivity(NotFindNameEndActivity.class);
        end.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());

        // Each link relays OK upward: the end screen's OK finishes the pager with OK, and the
        // pager's OK then finishes the start screen with OK.
        shadowOf(activity).receiveResult(toEnd, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(start).receiveResult(toPager, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
    }
}
