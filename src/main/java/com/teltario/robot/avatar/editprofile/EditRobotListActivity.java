/*
 * Lists the robots in the bind-robot-list provider, split into a connected group and a
 * not-connected group, and lets the user start adding another robot. onCreate calls loadRobots,
 * which fills three arrays from the provider, then setupViews, which needs those arrays to be set.
 * The add button starts ChooseActivity with request 1001, and a RESULT_OK from it is passed back
 * to this activity's caller before this screen finishes.
 */
package com.teltario.robot.avatar.editprofile;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.bindperson.ChooseActivity;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;

public class EditRobotListActivity extends AppCompatActivity {
    /**
     * These are parallel arrays: connectStates[i] is the status label for connectNames[i], and
     * unconnectNames has no states.
     */
    String[] connectNames;
    String[] unconnectNames;
    String[] connectStates;
    EditRobotListView connectList;
    EditRobotListView unconnectList;
    Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_edit_robotlist);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }

        //Load robot names and states from provider
        loadRobots();
        setupViews();
    }

    private void setupViews() {
        // When neither group has a robot, the empty-state view replaces the list view.
        if(connectNames.length == 0 && unconnectNames.length ==0){
            this.findViewById(R.id.editRobotList_withNoRobotView).setVisibility(View.VISIBLE);
            this.findViewById(R.id.editRobotList_withRobotView).setVisibility(View.GONE);
        }

        ImageButton backBtn = (ImageButton) this.findViewById(R.id.robot_bind_backButton);
        connectList = (EditRobotListView) this.findViewById(R.id.robot_editrobotlist_connect_list);
        unconnectList = (EditRobotListView) this.findViewById(R.id.robot_editrobotlist_unconnect_list);
        TextView tv = (TextView) this.findViewById(R.id.robot_bind_toolbar_title);
        addButton = (Button)findViewById(R.id.editrobotlist_btn_addrobot);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(EditRobotListActivity.this,ChooseActivity.class);
                EditRobotListActivity.this.startActivityForResult(intent,1001);
            }
        });

        tv.setText(getResources().getString(R.string.robot_drawer_editrobotlist));
        // The connected adapter gets the state labels with the names; the other adapter gets names
        // only.
        EditRobotListAdapter connectListAdapter = new EditRobotListAdapter(this, 1001, connectNames, connectStates);
        EditRobotListAdapter unconnectListAdapter = new EditRobotListAdapter(this, 1001, unconnectNames);
        connectList.setAdapter(connectListAdapter);
        unconnectList.setAdapter(unconnectListAdapter);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each group's heading is hidden when that group is empty.
        if(connectNames.length==0){
            this.findViewById(R.id.robot_editrobotlist_connect_text).setVisibility(View.GONE);
        }

        if(unconnectNames.length==0){
            this.findViewById(R.id.robot_editrobotlist_unconnect_text).setVisibility(View.GONE);
        }
        if(connectNames.length == 0 && unconnectNames.length ==0){
            this.findViewById(R.id.editRobotList_withNoRobotView).setVisibility(View.VISIBLE);
            this.findViewById(R.id.editRobotList_withRobotView).setVisibility(View.GONE);
        }
    }

    private void loadRobots() {
        Uri uri= ContentUris2.BindRobotList.contentUri;
        // Columns are read by position below: 0 is robot_name, 1 is user_state and 2 is user_uuid,
        // so this projection order must stay.
        Cursor cursor = getContentResolver().query(uri ,new String[]{"robot_name","user_state","user_uuid"},null, null, null);
        ArrayList<String> unconnectList = new ArrayList<String>();
        ArrayList<String> connectList = new ArrayList<String>();
        ArrayList<String> connectStateList = new ArrayList<String>();
        if(cursor != null) {
            cursor.moveToFirst();
            String userstate;
            String userID = null;

            // "acceptInvite" goes to connected, labelled "Connect" with a uuid and "NotBindyet"
            // without one. An empty state goes to connected as "superAdmin", any other state goes
            // to unconnected, and a null state is skipped. Example: rows (A, acceptInvite, u1),
            // (B, acceptInvite, null), (C, "", u2), (D, other, u3) give connectNames [A, B, C],
            // connectStates [Connect, NotBindyet, superAdmin] and unconnectNames [D].
            for (int i = 0; i < cursor.getCount(); i++) {
                userstate = cursor.getString(1);
                userID = cursor.getString(2);
                if(userstate!=null){
                    if(userstate.equals("acceptInvite")){
                        connectList.add(cursor.getString(0));
                        if(userID==null){
                            connectStateList.add("NotBindyet");
                        }else {
                            connectStateList.add("Connect");
                        }
                    }else if(userstate.equals("")){
                        connectList.add(cursor.getString(0));
                        connectStateList.add("superAdmin");
                    }else {
                        unconnectList.add(cursor.getString(0));
                    }
                }
                // Advances once per pass, so the loop visits exactly getCount() rows, starting
                // from moveToFirst.
                cursor.moveToNext();
            }
            connectNames = connectList.toArray(new String[connectList.size()]);
            connectStates=  connectStateList.toArray(new String[connectStateList.size()]);
            unconnectNames = unconnectList.toArray(new String[unconnectList.size()]);
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // A successful add closes this screen and reports RESULT_OK to whoever started it.
        if(requestCode == 1001&& resultCode == RESULT_OK){
            this.setResult(RESULT_OK);
            finish();
        }
    }
}
