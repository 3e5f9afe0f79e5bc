package com.teltario.robot.avatar.parentalcontrol;

/**
 * One entry of today's robot timeline: its local time ("HH:mm"), where it happens, what it is and
 * the package of the app that runs it (also the key of its icon).
 */
public class ScheduleItem {
    private final String time;
    private final String where;
    private final String thing;
    private final String packageName;

    public ScheduleItem(String time, String where, String thing, String packageName) {
        this.time = time;
        this.where = where;
        this.thing = thing;
        this.packageName = packageName;
    }

    public String getTime() {
        return time;
    }

    public String getWhere() {
        return where;
    }

    public String getThing() {
        return thing;
    }

    public String getPackageName() {
        return packageName;
    }
}
