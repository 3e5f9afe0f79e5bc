// Stand-in for Google Tag Manager's Container (play-services-tagmanager), which is not served here.
// An empty container: every key reads as "", as a missing key does in the real one.
package com.google.android.gms.tagmanager;

public class Container {
    public String getString(String key) {
        return "";
    }
}
