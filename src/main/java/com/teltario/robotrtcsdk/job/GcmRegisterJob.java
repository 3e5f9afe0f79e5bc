/*
 * Background job that reads the stored ticket and hands it to RegisterHelper.saveRtcUidSync. It
 * reports success, or asks for a retry when that call throws IOException.
 */
package com.teltario.robotrtcsdk.job;

import com.teltario.robotrtcsdk.util.RegisterHelper;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;
import com.evernote.android.job.Job;

import java.io.IOException;

public class GcmRegisterJob extends Job {
    public final static String TAG = "GcmRegisterJob";

    @Override
    protected Result onRunJob(Params params) {
        try {
            RegisterHelper.saveRtcUidSync(
                    SharedPreferencesHelper.getAsusTicket(getContext()),
                    getContext());
            return Result.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only after the IOException above. RESCHEDULE tells the job library to
        // run the job again later.
        return Result.RESCHEDULE;
    }
}
