package com.teltario.robotrtcsdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the answer to POST RtcUids/register: the RTC uid (the account's cus id) that the server
 * keeps for this device.
 */
public class RtcUid {
    @SerializedName("cusid")
    private String mCusId;

    public String getCusId() {
        return mCusId;
    }
}
