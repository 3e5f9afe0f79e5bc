/*
 * Reacts to one broadcast action, ACTION_JUMP_TO_MEDIA_CENTER, by launching MediaMainActivity; any
 * other action is ignored.
 */
package com.teltario.robot.avatar.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.robot.multimediashare.MediaMainActivity;

public class EventReceiver extends BroadcastReceiver{
    public final String logTag = "EventReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if("ACTION_JUMP_TO_MEDIA_CENTER".equals(intent.getAction())){
            Log.d(logTag, "ACTION_JUMP_TO_MEDIA_CENTER" );
        	Intent goMedia = new Intent();
        	goMedia.setClass(context, MediaMainActivity.class);
    		// NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP clears
    		// anything above an existing MediaMainActivity in that task.
    		goMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		context.startActivity(goMedia);
        } 
    }
}
