// Stand-in for the Xiaomi push client's (MiPush SDK, not served here) command result.
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
    private final String command;
    private final long resultCode;

    public MiPushCommandMessage(String command, long resultCode) {
        this.command = command;
        this.resultCode = resultCode;
    }

    public long getResultCode() {
        return resultCode;
    }
}
