/*
 * Static helpers for screens: a connectivity check, and conversion of "yyyy-MM-dd HH:mm:ss"
 * strings into a day label plus a 12-hour time. They also color the status bar and build or scale
 * views and drawables from resource ids. formatDateTime joins formatDate and formatTime, and
 * formatDate relies on dayOffset to choose between the today label, the yesterday label and a full
 * date. formatDate, formatTime and dayOffset each parse the string themselves with the device
 * locale, and no helper keeps state between calls.
 */
package com.teltario.robot.contentprovider.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.robot.contentprovider.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UiHelper {
    /**
     * Returns false for a null context or when there is no active network; a network that is still
     * connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null  && networkInfo.isConnectedOrConnecting()) {
                result = true;
            }
        }
        return result;
    }

    /**To format the date time as the date part followed by the time part.
     * @param dateAndTime must be "yyyy-MM-dd HH:mm:ss" format.
     * @return the result of formatDate followed by the result of formatTime; if the dateAndTime parameter is
     * an illegal format string, the returned string is empty.
     */
    public static String formatDateTime(Context context, String dateAndTime) {
        // formatDate ends with a space when it succeeds, so a time of 16:07 on the current day
        // becomes the today label, a space and "4:07 PM". An unparseable string gives an empty
        // result from both parts.
        return formatDate(context, dateAndTime) + formatTime(context, dateAndTime);
    }

    /**To format the time convert to "Hour:Min AM/PM" format, always in English.
     * @param dateAndTime must be "yyyy-MM-dd HH:mm:ss" format.
     * @return the converted time "h:mm a"; if the dateAndTime parameter is an illegal format string, the returned
     * string is empty.
     */
    public static String formatTime(Context context, String dateAndTime) {
        Locale locale = context.getResources().getConfiguration().locale;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        // The input is parsed with the device locale, but the output is forced to English so the
        // AM/PM marker does not follow the device language.
        SimpleDateFormat finalFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        String result = "";
        try {
            Date d = format.parse(dateAndTime);
            result = finalFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**To format the date as "today", "yesterday" or "yyyy/MM/dd", followed by a space.
     * @param dateAndTime must be "yyyy-MM-dd HH:mm:ss" format.
     * @return the converted date; if the dateAndTime parameter is an illegal format string, the returned
     * string is empty.
     */
    public static String formatDate(Context context, String dateAndTime) {
        Log.d("BravoTesting", "dateAndTime is: " + dateAndTime);
        String result = "";

        // An unparseable string also yields 2 here, so it reaches the last branch, where the parse
        // fails again and result stays empty.
        long offset = dayOffset(context, dateAndTime);

        if (offset == 0) {
            // today
            result = context.getResources().getString(R.string.up_today) + " ";
        } else if (offset == 1) {
            // yesterday
            result = context.getResources().getString(R.string.up_yesterday) + " ";
        } else {
            // others
            Locale locale = context.getResources().getConfiguration().locale;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            SimpleDateFormat finalFormat = new SimpleDateFormat("yyyy/MM/dd", locale);
            try {
                Date d = format.parse(dateAndTime);
                result = finalFormat.format(d) + " ";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Log.d("BravoTesting", "result date is: " + result);
        return result;
    }

    /**
     * Returns 0 for today, 1 for yesterday and 2 for every other case, comparing calendar days
     * rather than elapsed hours. Example: if today is day 100 of the year and the string falls on
     * day 99, dayDistance is 1; a time on day 101 gives -1 and so 2.
     */
    private static long dayOffset(Context context, String dateAndTime) {
        Calendar today = Calendar.getInstance(context.getResources().getConfiguration().locale);
        Date date;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getResources().getConfiguration().locale);
        try {
            date = format.parse(dateAndTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int todayDay = today.get(Calendar.DAY_OF_YEAR);
            int calendarDay = calendar.get(Calendar.DAY_OF_YEAR);
            int todayYear = today.get(Calendar.YEAR);
            int calendarYear = calendar.get(Calendar.YEAR);

            // Days of year are only compared within one year, so any date in a different calendar
            // year yields 2 regardless of how close it is.
            if (todayYear != calendarYear) {
                return 2;
            }

            int dayDistance = todayDay - calendarDay;
            if (dayDistance == 0) {
                // today
                return dayDistance;
            }

            if (dayDistance == 1) {
                // yesterday
                return dayDistance;
            } else {
                // others
                return 2;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Does nothing below API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and
     * FLAG_TRANSLUCENT_STATUS cleared for setStatusBarColor to take effect.
     */
    public static void setTranslucentStatusBar(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(act, R.color.up_status_bar_color));
        }
    }

    /**
     * parent_view must be a LinearLayout or the cast throws. A null parent or child returns false
     * without touching any view.
     */
    public static Boolean removeChildView(View parent_view,
                                    View child_view) {
        LinearLayout ll = (LinearLayout)parent_view;

        if( ll != null && child_view != null) {

            ll.removeView(child_view);
            return true;
        }

        return false;
    }

    /**
     * Builds a vertical column with the icon above the label, inserts it as the first child of
     * parent_view and returns it. Every id is a resource: a drawable, a string, and three
     * dimensions for the label text size, the label top margin and the icon height.
     */
    public static View addIconItem(Context context,
                            View parent_view,
                            int icon_drawable_id,
                            int text_string_id,
                            int label_textsize_id,
                            int margin_id,
                            int icon_small_layout_id) {
        ViewGroup groupView = (ViewGroup)parent_view;

        LinearLayout iconLayout = new LinearLayout(context);
        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iconLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(icon_drawable_id);

        TextView label = new TextView(context);
        label.setText(context.getResources().getString(text_string_id));
        // The dimension is already converted to pixels, so the size is set in PX units to avoid
        // scaling it a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(label_textsize_id));
        label.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER_HORIZONTAL);

        iconLayout.addView(icon, 0);
        iconLayout.addView(label, 1);
        // Adding the views lets their parents create their layout params, which are read and
        // changed below; before this, getLayoutParams on the icon and label returns null. The
        // label's params come from a LinearLayout and extend MarginLayoutParams.
        groupView.addView(iconLayout, 0);

        // the top margin uses the margin_id dimension
        ViewGroup.MarginLayoutParams layoutParamsTop = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
        layoutParamsTop.setMargins(0, context.getResources().getDimensionPixelSize(margin_id), 0, 0);
        label.setLayoutParams(layoutParamsTop);

        LinearLayout.LayoutParams layoutParamsIcon = (LinearLayout.LayoutParams)iconLayout.getLayoutParams();
        layoutParamsIcon.gravity = Gravity.CENTER_VERTICAL;
        iconLayout.setLayoutParams(layoutParamsIcon);


        // Only the height changes. The params object is edited in place, so requestLayout is what
        // makes the new height apply.
        int small_diameter = context.getResources().getDimensionPixelSize(icon_small_layout_id);
        ViewGroup.LayoutParams parm = icon.getLayoutParams();
        parm.height = small_diameter;
        icon.requestLayout();

        return iconLayout;
    }

    /**
     * target_length is a dimension resource id, not a pixel count. The bitmap is scaled to a
     * square of that many pixels, so a non-square source is stretched. The drawable must be a
     * BitmapDrawable or the cast throws.
     */
    public static Drawable scaledDrawable(Context context, int drawable_id, int target_length) {
        int length = context.getResources().getDimensionPixelSize(target_length);

        Bitmap bmp = ((BitmapDrawable)ContextCompat.getDrawable(context, drawable_id)).getBitmap();
        Bitmap newBmp = Bitmap.createScaledBitmap(bmp, length, length, true);
        return new BitmapDrawable(context.getResources(), newBmp);
    }
}
