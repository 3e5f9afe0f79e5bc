/*
 * Pairs a ringtone's display title with its path.
 */
package com.teltario.robot.avatar.setting;

public class RingtoneItem {
    public RingtoneItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public String title;
    public String path;
}
