/*
 * Runs GcmRegisterJob the way android-job's platform service would. Registering a ticket the
 * server does not know fails but leaves a job scheduled, and running it gives RESCHEDULE. Once the
 * server knows the ticket, a push token refresh schedules the job again, and the next run succeeds
 * and leaves RtcClient registered with the account's uid. Each run takes the first pending request
 * under the job's tag.
 */
package com.teltario.robotrtcsdk.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.service.RtcInstanceIDListenerService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.teltario.standin.rtc.RtcServer;

/**
 * The registration job (scheduled by register() and by a push token refresh), run as android-job's
 * job service runs it: it registers the stored ticket, and asks to run again while the server
 * refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmRegisterJobTest {
    private RtcServer server;

    @Before
    public void startServer() throws Exception {
        server = RtcServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Job.Result runScheduledJob() {
        // Takes the first request with the job's tag; if none is scheduled, next() throws
        // NoSuchElementException.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(GcmRegisterJob.TAG).iterator().next();
        // A created service instance supplies the context the job runs in.
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
        // Executes the pending request synchronously on this thread and returns the job's Result.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void theScheduledJobRegistersTheStoredTicket() throws Exception {
        BlockingQueue<Exception> failed = new ArrayBlockingQueue<>(1);
        RtcClient.getInstance().register("T-5", new RtcClient.OnRegisterDone() {
            @Override
            public void OnSuccess(String rtcUid) {
            }

            @Override
            public void OnFail(Exception e) {
                failed.add(e);
            }
        });
        // T-5 has no account yet, so OnFail is expected; the test waits up to 20 s for it.
        assertNotNull(failed.poll(20, TimeUnit.SECONDS));
        // The job meets the same refusal and asks to be run again rather than failing outright.
        assertEquals(Job.Result.RESCHEDULE, runScheduledJob());
        assertFalse(RtcClient.getInstance().isRegister());

        // the account is known now; a push token refresh schedules the job again
        server.addAccount("T-5", "uid-5");
        // onTokenRefresh schedules the registration job again; the next run now finds the account.
        Robolectric.buildService(RtcInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(Job.Result.SUCCESS, runScheduledJob());

        // The earlier direct attempt failed, so this registration comes from the job's run.
        assertTrue(RtcClient.getInstance().isRegister());
        assertEquals("uid-5", RtcClient.getInstance().getRtcUid());
    }
}
