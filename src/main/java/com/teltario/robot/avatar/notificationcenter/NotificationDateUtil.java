/*
 * Finds the date-header entries in a notification list whose day no longer has any notifications,
 * so the caller can remove them after a delete.
 */
package com.teltario.robot.avatar.notificationcenter;

import android.content.Context;

import com.teltario.robot.avatar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NotificationDateUtil {

    /**
     * 86,400,000 fits in an int, so the product is computed as an int and widened without
     * overflow.
     */
    public static long ONE_DAY_MILLIS = 86400 * 1000;

    public static ArrayList<Integer> collectDateHeaderIndices(ArrayList<NotificationItem> mList, Context context) {
        if (mList != null) {
            // Formats to day precision, so any two timestamps on the same calendar day produce the
            // same string.
            SimpleDateFormat mSdf = new SimpleDateFormat("yyyy/MM/dd");
            String today = mSdf.format(System.currentTimeMillis());
            String yesterday = mSdf.format(System.currentTimeMillis() - (ONE_DAY_MILLIS * 1));
            List<String> dateByDay = new ArrayList<>();
            List<String> tempDate = new ArrayList<>();
            ArrayList<Integer> headerIndices = new ArrayList<>();
            for (int i = 0; i < mList.size(); i++) {
                long timestamp = mList.get(i).getTimestamp();
                // A timestamp of -1 marks a header row; its title is the day label that is
                // compared below.
                if (timestamp == -1) {
                    tempDate.add(mList.get(i).getTitle());
                    headerIndices.add(i);
                    continue;
                }
                String format = mSdf.format(timestamp);
                // Today's and yesterday's dates are replaced with the localized labels, so they
                // can match header titles written that way.
                if (format.equalsIgnoreCase(today)) {
                    format = context.getResources().getString(R.string.robot_today);
                }
                if (format.equalsIgnoreCase(yesterday)) {
                    format = context.getResources().getString(R.string.robot_yesterday);
                }

                if (!dateByDay.contains(format)) {
                    dateByDay.add(format);
                }
            }
            // tempDate and headerIndices are parallel lists, and walking backward keeps them
            // aligned while headers whose day still has items are dropped.
            for (int j = tempDate.size() - 1; j >= 0; j--) {
                if (dateByDay.contains(tempDate.get(j))) {
                    // remove(int) removes by position, the same position j as in tempDate, not the
                    // value j.
                    headerIndices.remove(j);
                }
            }
            // Empty when every header still has items, or when the list is empty; null only for a
            // null list.
            return headerIndices;
        } else {
            return null;
        }
    }

}
