/*
 * Asks ServerHandlerService to fetch the cloud storage space by starting it with the action that
 * service dispatches on.
 */
package com.teltario.robot.homecam.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CloudSpaceRequester {
    /**
     * Only starts ServerHandlerService. The result arrives later in CallerActivity.cloudAvailableSpace, not
     * here.
     */
    public void requestCloudSpace(Context context) {
        // A null context is ignored silently.
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, ServerHandlerService.class);
            intent.setAction("ACTION_GET_CLOUD_SPACE");
            context.startService(intent);
        } catch (Exception e) {
            Log.d("HomeCam", e.toString());
        }
    }
}
