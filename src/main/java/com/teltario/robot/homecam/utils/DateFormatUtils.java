/*
 * Formats epoch-millisecond timestamps and converts, subtracts or compares date-time strings,
 * using the device's default locale and time zone. Each method builds fresh SimpleDateFormat
 * instances. Most string methods return an empty string, or false, for empty input or input that
 * fails to parse, after printing the stack trace.
 */
package com.teltario.robot.homecam.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {
    public String formatDateTime(long timeStamp) {
        Date date = new Date(timeStamp);
        // Each call creates its own formatter, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public String formatDateTimeSlash(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    public String convertDashToSlash(String str) {
        if (TextUtils.isEmpty(str))
            return "";

        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf1 = new SimpleDateFormat(dateFormat);

        dateFormat = "yyyy/MM/dd HH:mm";
        SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
        try {
            // The input must include seconds to parse, but the output drops them, so a time part
            // of 13:45:30 comes out as 13:45.
            return sdf2.format(sdf1.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertSlashToDash(String str) {
        if (TextUtils.isEmpty(str))
            return "";

        String dateFormat1 = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat sdf1 = new SimpleDateFormat(dateFormat1);

        String dateFormat2 = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat2);
        try {
            // This direction keeps seconds. A slash string without seconds throws ParseException
            // and yields an empty string.
            return sdf2.format(sdf1.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String formatTimeDifference(String beginTime, String endTime) {
        if (TextUtils.isEmpty(beginTime) || TextUtils.isEmpty(endTime))
            return "";

        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            Date d1 =sdf.parse(beginTime);
            Date d2 =sdf.parse(endTime);

            //Milli sec diff between startTime and endTime
            long difTime = d2.getTime() - d1.getTime();

            //String for the result
            String formatTime = "";

            long remaining = difTime;
            // Splits the millisecond difference by whole units in turn, subtracting each unit
            // before taking the next.
            long days = remaining / (24 * 60 * 60 * 1000);
            remaining = remaining - days * (24 * 60 * 60 * 1000);
            long hours = remaining / (60 * 60 * 1000);
            remaining = remaining - hours * (60 * 60 * 1000);
            long minutes = remaining / (60 * 1000);
            remaining = remaining - minutes * (60 * 1000);
            long seconds = remaining / 1000;

            // Only minutes and seconds are printed, each padded to two digits, and the days and
            // hours computed above are not shown. For example, 3,725,000 ms is 1 h 2 min 5 s and
            // prints "02:05".
            formatTime = (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + ":"
                    + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
            return formatTime;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isFirstAfterSecond(String start, String end) {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        try {
            // Both strings are parsed again for each comparison. The result is true only when
            // start is strictly later than end. It is false when the times are equal, when start
            // is earlier, or when either string fails to parse.
            if(sdf.parse(start).compareTo(sdf.parse(end)) > 0){
                return true;
            } else if(sdf.parse(start).compareTo(sdf.parse(end)) < 0){
                return false;
            } else if(sdf.parse(start).compareTo(sdf.parse(end)) == 0){
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
