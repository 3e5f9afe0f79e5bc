/*
 * Maps a job tag to a job for the job library. GcmRegisterJob.TAG yields a fresh GcmRegisterJob,
 * and any other tag yields null, so the library has no job to run for it.
 */
package com.teltario.robotrtcsdk.job;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.Job;

public class RtcJobCreator implements JobCreator {
    private static final String TAG = "RtcJobCreator";
    @Override
    public Job create(String tag) {
        switch (tag) {
            case GcmRegisterJob.TAG:
                return new GcmRegisterJob();
            default:
                return null;
        }
    }
}
