/*
 * Gson data class for one call record, with start and end times, caller, callee and type. The JSON
 * key names come from the @SerializedName annotations, not from the field names.
 */
package com.teltario.robotrtcsdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CallLog {
    /**
     * Gson reads and writes this field only under the key exactly as spelled here, "StarTime".
     */
    @SerializedName("StarTime")
    private Date mStartTime;
    @SerializedName("EndTime")
    private Date mEndTime;
    @SerializedName("Caller")
    private String mCaller;
    @SerializedName("Callee")
    private String mCallee;
    @SerializedName("Type")
    private String mType;
    /**
     * Because the field is static, Gson leaves it out of the JSON by default.
     */
    private final static String TAG = "CallLog";

    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }

    public String getCaller() {
        return mCaller;
    }

    public void setCaller(String caller) {
        mCaller = caller;
    }

    public String getCallee() {
        return mCallee;
    }

    public void setCallee(String callee) {
        mCallee = callee;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }
}
