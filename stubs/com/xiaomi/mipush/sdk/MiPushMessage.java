// Stand-in for the Xiaomi push client's (MiPush SDK, not served here) message: its content only.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
