/*
 * Event posted on the default EventBus to mark an authority refresh as busy (true) or finished
 * (false).
 */
package com.teltario.robot.avatar.authoritymanage.cn;

class AuthorityEvent {
    boolean enabled = false;

    AuthorityEvent(boolean isEnable) {
        enabled = isEnable;
    }
}
