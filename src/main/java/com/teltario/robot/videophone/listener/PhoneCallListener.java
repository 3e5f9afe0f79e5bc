/*
 * Extends the SDK phone event listener with an answered flag setter.
 */
package com.teltario.robot.videophone.listener;

import com.teltario.robotrtcsdk.listener.PhoneEventListener;

public interface PhoneCallListener extends PhoneEventListener {
    void setAnswered(boolean isAnswer);
}
