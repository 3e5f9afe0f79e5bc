package com.teltario.robot.avatar.parentalcontrol;

/**
 * One row of the allowed-apps list: a robot app (package name set) or a Tencent service (txAppId
 * set, package name empty), with its icon key or URL and whether the child may use it.
 */
public class AppItem {
    private final String txAppId;
    private final String name;
    private final String packageName;
    private final String iconUrl;
    private boolean checked;

    public AppItem(String txAppId, String name, String packageName, boolean allowed, String iconUrl) {
        this.txAppId = txAppId;
        this.name = name;
        this.packageName = packageName;
        this.checked = allowed;
        this.iconUrl = iconUrl;
    }

    public String getTxAppId() {
        return txAppId;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** True when the app is allowed, i.e. not on the blocked list. */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getData() {
        return "name=" + name + ", packageName=" + packageName + ", txAppId=" + txAppId + ", allowed=" + checked;
    }
}
