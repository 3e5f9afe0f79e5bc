/*
 * Uploads three photos and opens the media centre on the photo grid. It drives selection, deletion
 * and download, both in the grid's multi-select mode and from MulPhotoDetailActivity. Listed item
 * names are compared with the upload uuids kept in upload order. Downloads are checked as files in
 * the public Pictures directory, named after the photo's start time.
 */
package com.teltario.robot.multimediashare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.multimediashare.Utils.MediaItem;
import com.teltario.robot.multimediashare.activity.MulPhotoDetailActivity;
import com.teltario.robot.multimediashare.fragment.MulPhotoGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Upload uuids in order, so index i belongs to photo "p" + i.
     */
    private final List<String> uuids = new ArrayList<>();
    private MediaMainActivity activity;
    private GridView grid;

    @Before
    public void openMediaCentreOnThreePhotos() throws Exception {
        MediaTestSupport cloud = new MediaTestSupport();
        for (int i = 0; i < 3; i++) {
            // Start times are one minute apart; the downloaded file names below are these same
            // strings.
            uuids.add(cloud.put("photo", "p" + i + ".png", "2026-01-01 10:0" + i + ":00", MediaTestSupport.PNG, MediaTestSupport.PNG));
        }
        activity = Robolectric.buildActivity(MediaMainActivity.class, MediaMainActivityTest.open(0)).setup().get();
        grid = activity.findViewById(R.id.mul_photo_gridView);
        // Waits for the three photos plus the grid's four further children.
        MediaTestSupport.until(() -> grid.getChildCount() == 4 + 3);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // Fragment 0 is the photo grid, because the centre opens on page 0.
        for (MediaItem item : ((MulPhotoGridFragment) activity.getSupportFragmentManager().getFragments().get(0)).getPhotoList()) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Photo positions are offset by the four leading grid entries, so photo 0 is child and
     * position 4.
     */
    private void tap(int photo) {
        grid.performItemClick(grid.getChildAt(4 + photo), 4 + photo, 0);
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which confirms a delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static File picture(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    @Test
    public void gridDeletesOnlyTheSelectionMadeAfterACancelAndDownloads() throws Exception {
        // Photo 0 is chosen and then cancelled, which must drop that choice; after reopening
        // multi-select only photo 2 is chosen, so the title reads "1 selected".
        activity.findViewById(R.id.mul_btn_multi_selected).performClick();
        tap(0);
        activity.findViewById(R.id.mul_mulselect_cancel).performClick();
        activity.findViewById(R.id.mul_btn_multi_selected).performClick();
        tap(2);
        assertEquals("1 selected", ((TextView) activity.findViewById(R.id.mul_toolbar_title)).getText().toString());
        activity.findViewById(R.id.mul_delete).performClick();
        confirm();
        MediaTestSupport.until(() -> grid.getChildCount() == 4 + 2);
        // Only photo 2 is gone, and photos 0 and 1 stay in their order.
        assertEquals(uuids.subList(0, 2), listed());

        // Only photo 1 is chosen for download, so its file must hold the uploaded bytes while
        // photo 0 gets no file.
        activity.findViewById(R.id.mul_btn_multi_selected).performClick();
        tap(1);
        activity.findViewById(R.id.mul_download).performClick();
        MediaTestSupport.until(() -> picture("2026-01-01 10:01:00").length() == MediaTestSupport.PNG.length);
        assertArrayEquals(MediaTestSupport.PNG, Files.readAllBytes(picture("2026-01-01 10:01:00").toPath()));
        assertFalse(picture("2026-01-01 10:00:00").exists());
    }

    @Test
    public void detailSwipesDeletesTheShownPhotoAndDownloads() throws Exception {
        tap(0);
        // Tapping starts the detail screen for a result; the detail activity is built from that
        // intent.
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        MulPhotoDetailActivity detail = Robolectric.buildActivity(MulPhotoDetailActivity.class, shown).setup().get();
        ViewPager pager = detail.findViewById(R.id.mul_photo_detail_pager);
        // Jumps to index 1 without animation; the counter is 1-based over the total, hence "2/3".
        pager.setCurrentItem(1, false);
        MediaTestSupport.until(() -> "2/3".contentEquals(((TextView) detail.findViewById(R.id.mul_photo_detail_textView)).getText()));
        // instantiateItem returns the page fragment already made for index 1, and the test waits
        // until its image has loaded.
        final ImageView image = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.mul_photo_detail_fragment_imageView);
        MediaTestSupport.until(() -> image.getDrawable() != null);

        // Deleting the middle photo finishes the detail screen with RESULT_OK. Passing that result
        // back to the centre removes the photo from its list, leaving uuids 0 and 2.
        detail.findViewById(R.id.mul_delete).performClick();
        confirm();
        MediaTestSupport.until(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(java.util.Arrays.asList(uuids.get(0), uuids.get(2)), listed());

        // After the deletion, position 1 holds the former photo 2, so downloading it writes the
        // file for its start time; the detail screen finishes immediately on download.
        tap(1);
        MulPhotoDetailActivity second = Robolectric.buildActivity(MulPhotoDetailActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        second.findViewById(R.id.mul_download).performClick();
        assertTrue(second.isFinishing());
        MediaTestSupport.until(() -> picture("2026-01-01 10:02:00").length() == MediaTestSupport.PNG.length);
    }
}
