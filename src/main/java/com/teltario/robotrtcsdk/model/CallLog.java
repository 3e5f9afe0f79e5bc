package com.teltario.robotrtcsdk.model;

import com.google.a.a.c_2;

import java.util.Date;

public class CallLog {
    @c_2(a = "StarTime")
    private Date mStartTime;
    @c_2(a = "EndTime")
    private Date mEndTime;
    @c_2(a = "Caller")
    private String mCaller;
    @c_2(a = "Callee")
    private String mCallee;
    @c_2(a = "Type")
    private String mType;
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
