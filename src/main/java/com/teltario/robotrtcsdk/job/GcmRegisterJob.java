package com.teltario.robotrtcsdk.job;

import com.teltario.robotrtcsdk.util.RegisterHelper;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;
import com.evernote.android.job.a_2;

import java.io.IOException;

public class GcmRegisterJob extends a_2 {
    public final static String TAG = "GcmRegisterJob";

    @Override
    protected b_2 onRunJob(a_3 params) {
        try {
            RegisterHelper.saveRtcUidSync(
                    SharedPreferencesHelper.getAsusTicket(getContext()),
                    getContext());
            return b_2.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b_2.RESCHEDULE;
    }
}
