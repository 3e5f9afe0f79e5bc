/*
 * Backs a ListView of robot names, each with one action button whose label follows the robot's
 * state: unbind for a connected robot, bind for one not yet bound, and resend invitation when no
 * state array is given. getView sets the label, and one shared click listener later reads that
 * label back to decide the action. The listener looks up the robot's uid in the bound-robot
 * content provider by name, then confirms an unbind, starts BindAccount for a result with the
 * caller's request code, or posts a FamilyInviteTask. The account tokens for the invite are read
 * again on every click.
 */
package com.teltario.robot.avatar.editprofile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.accounthelper.FamilyInviteTask;
import com.teltario.robot.avatar.accounthelper.SelfUnbindLauncher;
import com.teltario.robot.avatar.bindperson.BindAccount;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;

public class EditRobotListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so one inflater is shared by every instance and replaced by each constructor call.
     */
    private static LayoutInflater inflater = null;
    private String[] robotNames;
    private String[] robotStates;
    private String selectedRobotName;

    private String cusId;
    private String userTicket;
    private String uniqueName;

    /**
     * Passed to startActivityForResult when the bind screen opens, so the owning activity can
     * recognise that result.
     */
    private int requestCode;

    public EditRobotListAdapter(Activity a, int requestCode, String[] names, String states[]) {
        this.robotNames = names;
        this.robotStates = states;
        this.activity = a;
        this.requestCode = requestCode;
        inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    }

    // for waiting for invitation
    public EditRobotListAdapter(Activity a, int requestCode, String[] names) {
        // robotStates stays null here, which makes every row show the resend-invitation button.
        this.robotNames = names;
        this.activity = a;
        this.requestCode = requestCode;
        inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (robotNames == null)
            return 0;
        else
            return robotNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a robot entry; callers get the name from the
        // array they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_editrobotlist_adapter, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.robot_editrobotlist_adapter_name);
            holder.button = (Button) convertView.findViewById(R.id.robot_btn_editrobotlist_adapter_state);
            // Wiring happens only for new rows; a recycled row keeps its listener and its tag,
            // which is the row's own name view, so a click always reads the name currently bound
            // to that row.
            holder.button.setOnClickListener(buttonClickListener);
            holder.button.setTag(holder.nameView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(robotNames[position]);

        // The states array is indexed by the same position as the names, so it must be at least as
        // long; any state other than the two known strings gets an empty button with no
        // background.
        if (robotStates == null) {
            holder.button.setText(activity.getResources().getString(R.string.robot_resend_request));
            holder.button.setBackground(activity.getResources().getDrawable(R.drawable.robot_button_pressed_blue));
        } else if (robotStates[position].equals("Connect")) {
            holder.button.setText(activity.getResources().getString(R.string.robot_editrobotlist_btn_unbind));
            holder.button.setBackground(activity.getResources().getDrawable(R.drawable.robot_button_pressed_pink));
        } else if (robotStates[position].equals("NotBindyet")) {
            holder.button.setText(activity.getResources().getString(R.string.robot_editrobotlist_btn_bind));
            holder.button.setBackground(activity.getResources().getDrawable(R.drawable.robot_button_pressed_blue));
        } else {
            holder.button.setText("");
            holder.button.setBackground(null);
        }
        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        Button button;
    }

    // handles the unbind, bind and resend-invite buttons
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            loadAccountInfo();
            Button bt = (Button) v;
            // The action is chosen by comparing the button's text with the same string resources
            // getView used, so the unbind, bind and resend labels must stay distinct; a blank
            // button matches none and does nothing.
            String btStr = bt.getText().toString();
            String sUnbind = activity.getResources().getString(
                    R.string.robot_editrobotlist_btn_unbind);
            String sBind = activity.getResources().getString(
                    R.string.robot_editrobotlist_btn_bind);
            String sResend = activity.getResources().getString(
                    R.string.robot_resend_request);

            selectedRobotName = ((TextView) bt.getTag()).getText().toString();

            // May be null when no provider row matches the name; the null is still passed on to
            // whichever action runs.
            String robotUid = queryRobotUid();

            if (btStr.equals(sUnbind)) {
                confirmUnbind(robotUid);
            } else if (btStr.equals(sBind)) {
                Intent intent = new Intent(activity, BindAccount.class);
                intent.putExtra("robot_uid", robotUid);
                intent.putExtra("robot_id", selectedRobotName);

                activity.startActivityForResult(intent, requestCode);
            } else if (btStr.equals(sResend)) {
                // A Handler made here is tied to the current thread's looper, so the invite task
                // runs there after this click handler returns rather than inside it.
                Handler handler = new Handler();
                handler.post(new FamilyInviteTask(activity, cusId, userTicket,
                        robotUid, uniqueName, "invite"));
            }

        }
    };

    private void loadAccountInfo() {
        AccountManager am = AccountManager.get(activity);
        // Takes the first account of this type; tokens are peeked from the cache, so a token not
        // yet cached comes back null.
        Account myAccount[] = am.getAccountsByType("com.teltario.account.robot.asusservice");
        cusId = am.peekAuthToken(myAccount[0], "cusid");
        userTicket = am.peekAuthToken(myAccount[0], "userticket");
        uniqueName = am.peekAuthToken(myAccount[0], "uniquename");
    }

    private String queryRobotUid() {
        Uri uri = ContentUris2.BindRobotList.contentUri;
        String selection = "robot_name=?";
        String[] selectionArgs = {selectedRobotName};
        String[] projection = {"robot_uid"};
        ContentResolver cr = activity.getContentResolver();
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        // The cursor is closed on both the found and the not-found paths; only the first matching
        // row's robot_uid is used.
        boolean isExist = c != null;
        if (isExist && c.moveToFirst()) {
            String robotUid = c.getString(0);
            c.close();
            return robotUid;
        }
        if (isExist) {
            c.close();
        }
        return null;
    }

    // unbind robot dialog
    private void confirmUnbind(final String robotUid) {
        CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
        dialog.setPositiveButton(activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses selectedRobotName as it is when OK is pressed, which is the name from the
                // last button click.
                new SelfUnbindLauncher(activity).unbind(robotUid, selectedRobotName);
            }
        });
        dialog.setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setTitleText(activity.getResources().getString(R.string.robot_editrobotlist_btn_unbind));
        dialog.setMessageText(String.format(activity.getResources().getString(R.string.robot_unbind_dialog_text), selectedRobotName));
        dialog.show();
    }
}
