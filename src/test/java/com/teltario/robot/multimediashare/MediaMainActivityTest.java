/*
 * Uploads files through MediaTestSupport, then opens MediaMainActivity on a chosen tab. It checks
 * that the photo grid and the video list fill from the cloud, that the video list loads more as it
 * is scrolled, and what an account with no files shows. open is also used by PhotoTest and
 * VideoTest to start the centre.
 */
package com.teltario.robot.multimediashare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.teltario.robot.multimediashare.Utils.MediaItem;
import com.teltario.robot.multimediashare.fragment.MulPhotoGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaMainActivityTest {

    /**
     * The "Page" extra picks the starting tab; the tests use 0 for photos and 1 for videos.
     */
    static Intent open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent.putExtra("Page", page);
    }

    @Test
    public void tabsListTheRobotsFilesPageByPage() throws Exception {
        MediaTestSupport cloud = new MediaTestSupport();
        // Photos are spaced one minute apart, so each of the 31 has its own start time.
        for (int i = 0; i < 31; i++) {
            cloud.put("photo", "photo" + i + ".jpg", String.format("2026-01-01 10:%02d:00", i), MediaTestSupport.PNG, MediaTestSupport.PNG);
        }
        for (int i = 0; i < 21; i++) {
            // Videos carry three bytes of content and a PNG thumbnail; they are never played here.
            cloud.put("homecam", "homecam" + i + ".mp4", String.format("2026-01-02 10:%02d:00", i), new byte[]{1, 2, 3}, MediaTestSupport.PNG);
        }
        MediaMainActivity activity = Robolectric.buildActivity(MediaMainActivity.class, open(0)).setup().get();
        final GridView grid = activity.findViewById(R.id.mul_photo_gridView);
        // The grid holds the 31 photos plus four further entries, so 35 once loading ends.
        MediaTestSupport.until(() -> grid.getAdapter().getCount() == 4 + 31);
        // Names are collected into a set, so the count of 31 also proves no photo is listed twice.
        Set<String> names = new HashSet<>();
        for (MediaItem item : ((MulPhotoGridFragment) activity.getSupportFragmentManager().getFragments().get(0)).getPhotoList()) {
            names.add(item.getName());
        }
        assertEquals(31, names.size());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView list = activity.findViewById(R.id.mul_video_listView);
        // Only 20 of the 21 videos arrive at first; selecting the last loaded row makes the list
        // fetch the remaining one.
        MediaTestSupport.until(() -> list.getAdapter().getCount() == 20);
        list.setSelection(19);
        MediaTestSupport.until(() -> list.getAdapter().getCount() == 21);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mul_multi_selected_view).getVisibility());
    }

    @Test
    public void anEmptyRobotShowsTheEmptyPages() throws Exception {
        // Signs the account in without uploading anything, so both tabs receive empty results.
        new MediaTestSupport();
        MediaMainActivity activity = Robolectric.buildActivity(MediaMainActivity.class, open(1)).setup().get();
        final View noVideos = activity.findViewById(R.id.mul_video_list_layout_no_data);
        MediaTestSupport.until(() -> noVideos.getVisibility() == View.VISIBLE);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        final View noPhotos = activity.findViewById(R.id.mul_photo_list_layout_no_data);
        MediaTestSupport.until(() -> noPhotos.getVisibility() == View.VISIBLE);
        // The multi-select control stays invisible when there is nothing to select, unlike the
        // filled case above.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mul_multi_selected_view).getVisibility());
        // Only the class of the started activity is checked, not its extras.
        activity.findViewById(R.id.btn_more).performClick();
        assertEquals("com.teltario.robot.avatar.more.MoreAppActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
