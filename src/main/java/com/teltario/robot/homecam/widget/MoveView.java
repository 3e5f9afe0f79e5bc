/*
 * RelativeLayout holding a move title; setRoomName fills that title with the hc_move_to string
 * followed by the given room name.
 */
package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;

public class MoveView extends RelativeLayout {

    protected MoveView(){
        super(null);
    }

    public void setRoomName(String roomName) {
        ((TextView) findViewById(R.id.hc_move_title)).setText(context.getString(R.string.hc_move_to) + roomName);
    }

    Context context;

}
