// Stand-in for Google Tag Manager (play-services-tagmanager), which is not served here.
// No container can be downloaded: every load ends in a failed status.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class TagManager {
    /** CommonStatusCodes.NETWORK_ERROR */
    private static final int NETWORK_ERROR = 7;
    private static TagManager instance;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final Status failed = new Status(NETWORK_ERROR);
        return new PendingResult<ContainerHolder>(new ContainerHolder() {
            @Override
            public Status getStatus() {
                return failed;
            }

            @Override
            public Container getContainer() {
                return new Container();
            }
        });
    }
}
