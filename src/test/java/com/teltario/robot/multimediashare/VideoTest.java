/*
 * Uploads two videos, reports a connected Wi-Fi network and opens the media centre on the video
 * tab. It then tests playback, deletion, a file missing from the cloud, and cache cleanup. open
 * taps a list row and builds MulVideoPlayActivity from the intent the centre started. play also
 * fires the surface callbacks, presses play and answers the data-usage dialog. Downloaded videos
 * land in MediaFileStore's internal storage, which the last test expects
 * DeleteInternalVideoFileIntentService to empty once the centre is destroyed.
 */
package com.teltario.robot.multimediashare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.multimediashare.Utils.MediaFileStore;
import com.teltario.robot.multimediashare.activity.MulVideoPlayActivity;
import com.teltario.robot.multimediashare.service.DeleteInternalVideoFileIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Content of both uploaded videos; it need not be real video, because ShadowMediaPlayer takes
     * the duration from registered media info.
     */
    private static final byte[] CLIP = "a short clip the robot recorded".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaTestSupport cloud;
    private String first;
    private ActivityController<MediaMainActivity> centre;
    private ListView list;

    @Before
    public void openTheVideoTab() throws Exception {
        cloud = new MediaTestSupport();
        // first keeps video 0's uuid so the missing-file test can delete it on the server.
        first = cloud.put("homecam", "homecam0.mp4", "2026-01-02 10:00:00", CLIP, MediaTestSupport.PNG);
        cloud.put("homecam", "homecam1.mp4", "2026-01-02 11:00:00", CLIP, MediaTestSupport.PNG);
        // Reports an active, connected Wi-Fi network, so the player sees connectivity when it
        // starts downloading.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        centre = Robolectric.buildActivity(MediaMainActivity.class, MediaMainActivityTest.open(1)).setup();
        list = centre.get().findViewById(R.id.mul_video_listView);
        // Both rows must be laid out before performItemClick can take a child view.
        MediaTestSupport.until(() -> list.getChildCount() == 2);
    }

    private MulVideoPlayActivity open(int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent intent = shadowOf(centre.get()).getNextStartedActivity();
        return Robolectric.buildActivity(MulVideoPlayActivity.class, intent).setup().get();
    }

    private MulVideoPlayActivity play(int position) {
        MulVideoPlayActivity player = open(position);
        SurfaceView surface = player.findViewById(R.id.mul_videoSurface);
        // Robolectric does not create the surface on its own, so each registered callback gets
        // surfaceCreated by hand before play is pressed.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        player.findViewById(R.id.mul_play_btn_play).performClick();
        // the first download asks once about data usage
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return player;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadsTheVideoAndPlaysItWithTheController() throws Exception {
        // This is the path the player downloads homecam0.mp4 to. Registering media info there
        // gives the shadow player a 65000 ms duration, which the controller shows as 01:05 (65 s
        // is 1 min 5 s).
        String path = new MediaFileStore(context).getInternalFilePath("homecam0.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MulVideoPlayActivity player = play(0);
        // isPlaying turns true only after the download and prepare steps have finished.
        MediaTestSupport.until(player::isPlaying);
        assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        assertEquals("01:05", ((TextView) player.findViewById(R.id.mul_play_controller_bottom_time)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.mul_play_controller_layout_bottom).getVisibility());
        // Pausing through the controller stops playback immediately, with no waiting needed.
        player.findViewById(R.id.mul_play_controller_bottom_pause).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void deletingClosesThePlayerAndTheListFollows() throws Exception {
        // The video is deleted straight from the player without playing; the centre's list must
        // then drop to one row.
        MulVideoPlayActivity player = open(1);
        player.findViewById(R.id.mul_delete).performClick();
        confirm();
        MediaTestSupport.until(player::isFinishing);
        MediaTestSupport.until(() -> list.getChildCount() == 1);
    }

    @Test
    public void aFileGoneFromTheCloudShowsItsError() throws Exception {
        // Deletes video 0 on the server through the app's own file API before playing, so the
        // download finds no file.
        CloudTestSupport.call(l -> new ArServerHelper(context).getFileApi().deleteFile(cloud.cusid, first, cloud.ticket, l));
        MulVideoPlayActivity player = play(0);
        // Waits until the latest dialog is the app's error dialog with its content view; its
        // message must be the fixed missing-file text, and the left button finishes the player.
        MediaTestSupport.until(() -> ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hc_text_dialog_content)) != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hc_text_dialog_content);
        assertEquals("檔案不存在", message.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hc_dialog_btn_left).performClick();
        MediaTestSupport.until(player::isFinishing);
    }

    @Test
    public void closingTheCentreEmptiesTheLocalVideoCache() throws Exception {
        MediaFileStore store = new MediaFileStore(context);
        // Puts a file into the internal video cache directly, without going through a download.
        store.saveInternalFile("homecam0.mp4", CLIP, new MediaFileStore.SaveCallback() {
        });
        File cached = new File(store.getInternalFilePath("homecam0.mp4"));
        // Destroying the centre must start the cleanup service; the test then creates and starts
        // it by hand, since Robolectric only records started services.
        centre.pause().stop().destroy();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DeleteInternalVideoFileIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeleteInternalVideoFileIntentService.class, started).create().startCommand(0, 1);
        // Polls because the service may delete the file after startCommand returns.
        MediaTestSupport.until(() -> !cached.exists());
    }
}
