// Stand-in for Google Tag Manager's ContainerHolder (play-services-tagmanager), which is not served here.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public interface ContainerHolder {
    Status getStatus();

    Container getContainer();
}
