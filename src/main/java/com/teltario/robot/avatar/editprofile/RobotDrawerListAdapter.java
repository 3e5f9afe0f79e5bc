/*
 * Backs the drawer's list of robots, showing each robot's name, a status line and a dot that marks
 * the selected robot. The status comes from the robot's state string, checked against the selected
 * name to tell the active connection from others, or is a waiting-for-invitation text when no
 * states are given. When unread counts are supplied they overwrite that status with an unread or
 * no-unread message. Rows are recycled through a tag-held ViewHolder, so the name, status and dot
 * are set again on each bind.
 */
package com.teltario.robot.avatar.editprofile;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class RobotDrawerListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so it is shared across instances and replaced each time the constructor runs.
     */
    private static LayoutInflater inflater = null;
    private String[] robotNames;
    private String[] robotStates;
    private int[] unreadCounts;
    /**
     * Compared with each row's name to choose the current-versus-other connection text and to show
     * the dot; the match is exact and case-sensitive.
     */
    private String selectedRobotName;
    private Resources resources;

    public RobotDrawerListAdapter(Activity a, String[] names, String states[], String robotName, int[] unreadCounts) {
        this.robotNames = names;
        this.robotStates = states;
        this.activity = a;
        this.resources = a.getResources();
        this.selectedRobotName = robotName;
        this.unreadCounts = unreadCounts;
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_drawer_connectrobotlist_adapter, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.robot_drawer_connectlist_adapter_name);
            holder.stateView = (TextView) convertView.findViewById(R.id.robot_drawer_connectlist_adapter_state);
            holder.dotView = (ImageView) convertView.findViewById(R.id.robot_drawer_connectlist_adapter_dot);
            holder.countView = (TextView)convertView.findViewById(R.id.robot_drawer_notification_count_number);
            holder.countBgLayout = (RelativeLayout)convertView.findViewById(R.id.robot_drawer_notification_count_number_bg);
            convertView.setTag(holder);
            holder.dotView.setTag(position);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(robotNames[position]);
        if (robotStates != null) {
            if (robotStates[position].equals("Connect")) {
                // A connected robot reads as the current connection only if it is the selected
                // one; e.g. with connected robots A and B and A selected, A shows the connecting
                // text and B the exit-connecting text.
                if (robotNames[position].equals(selectedRobotName)) {
                    holder.stateView.setText(activity.getResources().getString(R.string.robot_drawer_robotstate_connecting));
                } else {
                    holder.stateView.setText(activity.getResources().getString(R.string.robot_drawer_robotstate_exitconnecting));
                }
            } else if (robotStates[position].equals("NotBindyet")) {
                holder.stateView.setText(activity.getResources().getString(R.string.robot_drawer_robotstate_notbind));
            } else {
                holder.stateView.setText(activity.getResources().getString(R.string.robot_autho_dialog_title_autho_change));
            }
        } else {
            holder.stateView.setText(activity.getResources().getString(R.string.robot_editrobotlist_title_waitinginvite));
        }


        // Visibility is set both ways because a recycled row may still show the dot from a
        // previous robot.
        if(robotNames[position].equals(selectedRobotName)){
            holder.dotView.setVisibility(ImageView.VISIBLE);
        }else {
            holder.dotView.setVisibility(ImageView.GONE);
        }
        // When counts are present they replace the state text set above; a count of 3 fills the
        // unread format string with 3, while 0 or less shows the no-unread text. The array is
        // indexed by position like the names.
        if(unreadCounts != null){
            if(unreadCounts[position]>0){
                String count = String.format(activity.getResources().getString(R.string.robot_drawer_unread_status) , unreadCounts[position]);
                holder.stateView.setText(count);
            }else
                holder.stateView.setText(activity.getResources().getString(R.string.robot_drawer_no_unread_status));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView stateView;
        ImageView dotView;
        TextView countView;
        RelativeLayout countBgLayout;
    }
}
