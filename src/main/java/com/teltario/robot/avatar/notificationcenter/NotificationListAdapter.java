/*
 * Binds a list of NotificationItem entries to a ListView, drawing each one as either a section
 * header (an item with no id) or a notification with title, content, date and time. Two per-row
 * flags are kept apart: checkedStates, indexed like items, marks which rows are expanded to full
 * text, while the ListView's own checked state drives the checkbox shown in selection mode.
 * getView recycles rows through ViewHolder, applies read or unread styles and measures text to
 * decide whether an expand control is needed. It then calls bindHomecamUser and bindActions to add
 * caller photos and per-type buttons. Photos decode in BitmapLoadTask, which is matched to its row
 * through the icon's tag.
 */
package com.teltario.robot.avatar.notificationcenter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.c.ContactQueries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    /**
     * The caller's list itself, not a copy, so markItemRead changes entries the caller also holds.
     */
    private ArrayList<NotificationItem> items;
    /**
     * One expanded flag per item, all false at construction to match the items' size then; indexes
     * must stay aligned with items.
     */
    private ArrayList<Boolean> checkedStates;

    private boolean selectionMode;
    private String accountId;

    /**
     * Used to read each position's checked state for the selection checkbox.
     */
    private ListView listView;

    /**
     * Starts outside selection mode with every row collapsed.
     */
    public NotificationListAdapter(Context context, ArrayList<NotificationItem> items, ListView list, String accountId) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.listView = list;
        this.checkedStates = new ArrayList<Boolean>();
        for (int i = 0; i < items.size(); i++) {
            checkedStates.add(false);
        }
        this.selectionMode = false;
        this.accountId = accountId;
    }

    /**
     * Triggers a redraw so every visible row swaps its expand control for a checkbox or back.
     */
    public void setSelectionMode(boolean isSelectable) {
        this.selectionMode = isSelectable;
        this.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    public ArrayList<Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Replaces the flag by removing and reinserting at the same index; position must be below the
     * list's size or remove throws IndexOutOfBoundsException.
     */
    public void setChecked(int position, boolean isChecked) {
        this.checkedStates.remove(position);
        this.checkedStates.add(position, isChecked);
    }

    /**
     * Later flags shift down one index, matching a removal from items at the same position.
     */
    public void removeCheckedAt(int position) {
        this.checkedStates.remove(position);
    }

    /**
     * Changes only the model; the row's read style changes the next time getView binds it.
     */
    public void markItemRead(int position) {
        this.items.get(position).setRead(true);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Counts real notifications: each item with a null id lowers the total by one, so 5 items with
     * 2 headers give 3. Returns -1, not 0, for a null or empty list.
     */
    public int getItemCountExcludingHeaders() {
        int headerCount = 0;
        if (items == null || items.isEmpty()) return -1;
        for (NotificationItem item : items) {
            if (item.getNotificationId() == null) {
                headerCount--;
            }
        }
        return getCount() + headerCount;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public NotificationItem getItemAt(int position) {
        // Null or empty lists give null; otherwise position must be in range.
        return (items == null || items.isEmpty()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row looks up its child views once and stores them in a ViewHolder tag. Recycled
        // rows reuse that holder, so each visibility changed below must be set again on every
        // bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.robot_notification_list_item, null);

            holder = new ViewHolder();

            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.ll_header);
            holder.headerText = (TextView) convertView.findViewById(R.id.tv_header);
            holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.contentTemp = (TextView) convertView.findViewById(R.id.tv_content_temp);
            holder.timestampLayout = (LinearLayout) convertView.findViewById(R.id.ll_timestamp);
            holder.timestampDate = (TextView) convertView.findViewById(R.id.tv_timestamp_date);
            holder.timestampTime = (TextView) convertView.findViewById(R.id.tv_timestamp_time);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.iv_expand);
            holder.checkboxIcon = (ImageView) convertView.findViewById(R.id.iv_checkbox);
            holder.expandContainer = (RelativeLayout) convertView.findViewById(R.id.rl_expand_container);
            holder.checkboxContainer = (RelativeLayout) convertView.findViewById(R.id.rl_checkbox_container);
            holder.commonLayout = (LinearLayout) convertView.findViewById(R.id.ll_common);
            holder.cancelButton = (RelativeLayout) convertView.findViewById(R.id.btn_cancel);
            holder.homecamUserIconContainer = (RelativeLayout) convertView.findViewById(R.id.rl_homecam_user_icon_container);
            holder.homecamUserIcon = (ImageView) convertView.findViewById(R.id.iv_homecam_user_icon);
            holder.customBtnContainer = (RelativeLayout) convertView.findViewById(R.id.rl_custom_btn);
            holder.customButton = (RelativeLayout) convertView.findViewById(R.id.btn_custom);
            holder.customText = (TextView) convertView.findViewById(R.id.tv_custom);
            holder.doneText = (TextView) convertView.findViewById(R.id.tv_done);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header rows hide the notification body; title, content and timestamps are still bound
        // below.
        if (isHeader(position)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.mainLayout.setVisibility(View.GONE);
            holder.headerText.setText(items.get(position).getTitle());
        } else {
            holder.headerLayout.setVisibility(View.GONE);
            holder.mainLayout.setVisibility(View.VISIBLE);
        }

        if (items != null && !items.isEmpty()) {
            holder.title.setText(items.get(position).getTitle());
            holder.content.setText(items.get(position).getContent());
            holder.contentTemp.setText(items.get(position).getContent());

            // One timestamp is split into a date text and a time text, the time in 24-hour or
            // 12-hour AM/PM form per the device setting.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

            holder.timestampDate.setText(formatDate(sdfDate.format(items.get(position).getTimestamp())));
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                holder.timestampTime.setText(sdfTime.format(items.get(position).getTimestamp()));
            } else {
                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                holder.timestampTime.setText(sdfTime.format(items.get(position).getTimestamp()));
            }
        }

        // An expanded row shows all lines; a collapsed one caps the title at one line and the
        // content at two, each ending in an ellipsis.
        if (isChecked(position)) {
            holder.expandIcon.setSelected(true);
            holder.title.setSingleLine(false);
            holder.content.setSingleLine(false);
        } else {
            holder.expandIcon.setSelected(false);
            holder.title.setLines(1);
            holder.content.setLines(2);
            holder.title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            holder.content.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }

        // Selection comes from the ListView, separate from the expanded flags above.
        if (listView.isItemChecked(position)) {
            holder.checkboxIcon.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_checkon);
        } else {
            holder.checkboxIcon.setImageResource(R.drawable.mul_asus_zenbomobile_cn_icon_check);
        }

        // Headers never get a checkbox. The expand visibilities set here can still be overridden
        // by the text measuring step further down.
        if (selectionMode) {
            holder.expandIcon.setVisibility(View.GONE);
            if (isHeader(position)) {
                holder.checkboxIcon.setVisibility(View.GONE);
            } else {
                holder.checkboxIcon.setVisibility(View.VISIBLE);
            }
            holder.timestampLayout.setVisibility(View.VISIBLE);
            holder.checkboxContainer.setVisibility(View.VISIBLE);
            holder.expandContainer.setVisibility(View.GONE);

        } else {
            holder.expandIcon.setVisibility(View.VISIBLE);
            holder.checkboxIcon.setVisibility(View.GONE);
            holder.timestampLayout.setVisibility(View.VISIBLE);
            holder.checkboxContainer.setVisibility(View.GONE);
            holder.expandContainer.setVisibility(View.VISIBLE);
        }

        if (items.get(position).isRead()) {
            // Below API 23 the context overload of setTextAppearance is used, because the
            // single-argument form only exists from Marshmallow on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.title.setTextAppearance(context, R.style.NotificationCenter_isRead_title);
                holder.content.setTextAppearance(context, R.style.NotificationCenter_isRead_content);
                holder.timestampDate.setTextAppearance(context, R.style.NotificationCenter_isRead_time);
                holder.timestampTime.setTextAppearance(context, R.style.NotificationCenter_isRead_time);
            } else {
                holder.title.setTextAppearance(R.style.NotificationCenter_isRead_title);
                holder.content.setTextAppearance(R.style.NotificationCenter_isRead_content);
                holder.timestampDate.setTextAppearance(R.style.NotificationCenter_isRead_time);
                holder.timestampTime.setTextAppearance(R.style.NotificationCenter_isRead_time);
            }
            holder.expandIcon.setImageResource(R.drawable.robot_notification_list_isread_expand_btn_bg);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.title.setTextAppearance(context, R.style.NotificationCenter_unRead_title);
                holder.content.setTextAppearance(context, R.style.NotificationCenter_unRead_content);
                holder.timestampDate.setTextAppearance(context, R.style.NotificationCenter_unRead_time);
                holder.timestampTime.setTextAppearance(context, R.style.NotificationCenter_unRead_time);
            } else {
                holder.title.setTextAppearance(R.style.NotificationCenter_unRead_title);
                holder.content.setTextAppearance(R.style.NotificationCenter_unRead_content);
                holder.timestampDate.setTextAppearance(R.style.NotificationCenter_unRead_time);
                holder.timestampTime.setTextAppearance(R.style.NotificationCenter_unRead_time);
            }
            holder.expandIcon.setImageResource(R.drawable.robot_notification_list_unread_expand_btn_bg);
        }

        // Runs after the text and styles are set, so the measurement reflects the applied text
        // size. In selection mode both checks return false, so the expand control is hidden there.
        boolean isMultiLine = isTextWrapping(holder.content, holder.contentTemp) || isSingleLineOverflow(holder.title);
        if (isMultiLine) {
            holder.expandContainer.setVisibility(View.VISIBLE);
            holder.expandIcon.setVisibility(View.VISIBLE);
        } else {
            holder.expandContainer.setVisibility(View.GONE);
            holder.expandIcon.setVisibility(View.GONE);
        }

        // check for special customizing needs
        bindHomecamUser(holder, position);
        bindActions(holder, position);

        return convertView;
    }

    public String formatDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String today = sdf.format(System.currentTimeMillis());
        String yesterday = sdf.format(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
        return date;
    }

    /**
     * Returns false when no flags exist; otherwise position must be within checkedStates.
     */
    public boolean isChecked(int position) {
        return (checkedStates == null || checkedStates.isEmpty()) ? false : checkedStates.get(position);
    }

    public boolean isHeader(int position) {
        // A header is a non-null item whose id is null.
        if (items == null || items.isEmpty()) return false;
        NotificationItem item = items.get(position);
        return item != null && item.getNotificationId() == null;
    }

    /**
     * Decides whether the text is wider than one line of the item's text column; outside selection
     * mode any newline counts as overflow. The column width is the screen width scaled by 328/360
     * and by the left/total ratio from resources: with a 1080-pixel screen and a 3-of-4 ratio,
     * 1080 × 328 / 360 = 984, and 984 × 0.75 = 738 pixels. In selection mode the result is always
     * false.
     */
    private boolean isSingleLineOverflow(TextView textView) {
        if (textView.length() < 1) return false;
        if (textView.getText().toString().contains("\n") && !selectionMode) {
            return true;
        }

        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int left = context.getResources().getInteger(R.integer.robot_notification_center_item_ratio_left);
        int full = context.getResources().getInteger(R.integer.robot_notification_center_item_ratio_total);
        float ratio = (((float)left) / ((float)full));

        // width available to the text column, scaled from a 360-wide layout
        float displayWidth = (float)size.x * 328.0f / 360.0f * ratio;

        // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the text's full
        // unwrapped width.
        textView.measure(0, 0);
        return textView.getMeasuredWidth() > displayWidth && !selectionMode;
    }

    /**
     * Decides whether the content needs more than the two collapsed lines. temp serves as a
     * scratch view for measuring single pieces, and its text is overwritten here.
     */
    private boolean isTextWrapping(TextView origin, TextView temp) {
        if (origin.length() < 1) return false;
        if (origin.getText().toString().contains("\n") && !selectionMode) {
            String[] strings = origin.getText().toString().split("\n");
            // split drops trailing empty pieces, so a final newline adds no line; three or more
            // remaining pieces always need over two lines.
            if (strings.length > 2) {
                return true;
            } else {
                // With one or two pieces, each piece takes one line, or two when it overflows its
                // own line. More than two lines in total means wrapping; otherwise the width check
                // below decides.
                int lines = 0;
                for (int i = 0; i < strings.length; i++) {
                    temp.setText(strings[i]);
                    if (isSingleLineOverflow(temp)) {
                        lines += 2;
                    } else {
                        lines++;
                    }
                }
                // For example, a short first piece and an overflowing second one give 1 + 2 = 3
                // and return true, while two short pieces give 2 and fall through to the width
                // check.
                if (lines > 2) {
                    return true;
                }
            }
        }

        WindowManager wm = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int left = context.getResources().getInteger(R.integer.robot_notification_center_item_ratio_left);
        int full = context.getResources().getInteger(R.integer.robot_notification_center_item_ratio_total);
        float ratio = (((float)left) / ((float)full));

        float displayWidth = (float)size.x * 328.0f / 360.0f * ratio;

        // content is collapsed to two lines
        origin.measure(0, 0);
        // With the 738-pixel column from the example above, content wider than 1476 pixels
        // unwrapped needs expanding.
        return origin.getMeasuredWidth() > 2.0f * displayWidth && !selectionMode;
    }

    /**
     * Shows a caller photo only for home-camera-open events, whose extra JSON names the caller;
     * all other rows hide the photo container.
     */
    private void bindHomecamUser(ViewHolder holder, int position) {
        if (items == null || items.isEmpty()) return;

        NotificationItem item = items.get(position);
        // Clearing the tag first detaches any decode still running for this recycled row, because
        // a task sets the icon only while the tag still points to it.
        holder.homecamUserIcon.setTag(null);
        if (item != null && (NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(item.getTypeName()))) {
            holder.commonLayout.setVisibility(View.VISIBLE);
            holder.homecamUserIconContainer.setVisibility(View.VISIBLE);

            String action = null;
            String callerId = null;
            // A missing key gives an empty string from optString, and invalid JSON leaves callerId
            // null; both end in the default photo.
            try {
                JSONObject object = new JSONObject(item.getExtra());
                action = object.optString("action");
                callerId = object.optString("CALLER_CUSID");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            holder.cancelButton.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(callerId)) {
                // The blob lookup runs here on the calling thread; only the decoding moves to the
                // background task.
                byte[] data = ContactQueries.getInstance().getPhotoBlob(context, accountId, callerId);
                if (data != null) {
                    // Decoding runs off the main thread, and the icon is set when the task
                    // finishes, unless the row was rebound meanwhile.
                    BitmapLoadTask task = new BitmapLoadTask(holder);
                    holder.homecamUserIcon.setTag(task);
                    task.execute(data);
                } else {
                    holder.homecamUserIcon.setImageResource(R.drawable.robot_human_photo);
                }
            } else {
                holder.homecamUserIcon.setImageResource(R.drawable.robot_human_photo);
            }
        } else {
            holder.commonLayout.setVisibility(View.VISIBLE);
            holder.homecamUserIconContainer.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the optional custom button by event type. Browser-sharing opens the item's content
     * as a URL, reminder to-dos mark the event done, and promotions open click_action_url when it
     * is present. Other types hide the button.
     */
    private void bindActions(ViewHolder holder, int position) {
        if (items == null || items.isEmpty()) return;

        NotificationItem item = items.get(position);
        if (item != null && (NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(item.getTypeName()))) {
            holder.customBtnContainer.setVisibility(View.VISIBLE);
            holder.customText.setText(context.getResources().getString(R.string.robot_more_page_goto));
            // The listener reads items by position at click time, so it acts on whatever item
            // holds that position when tapped.
            holder.customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeCamHelper.openUrl(context, items.get(position).getContent());
                }
            });
        } else if (item != null && (NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(item.getTypeName()))) {
            holder.customBtnContainer.setVisibility(View.VISIBLE);
            holder.customText.setText(context.getResources().getString(R.string.robot_event_done));
            holder.customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationItem item = items.get(position);
                    if (item != null) {
                        String notificationId = item.getNotificationId();

                        ContentResolver cr = context.getContentResolver();
                        String[] projection = new String[]{
                                "_id",
                                "is_read",
                                "is_replied",
                                "package_name",
                                "class_name",
                                "extra",
                                "cus_id",
                        };

                        // Only rows not yet replied are scanned, newest first, and the loop stops
                        // at the first row whose _id matches this item's id, ignoring case.
                        String sortOrder = "time DESC";
                        String selection = "is_replied != 1";
                        Cursor c = cr.query(ContentUris2.NotificationCenter.contentUri, projection, selection, null, sortOrder);
                        if (c != null) {
                            while (c.moveToNext()) {
                                String id = c.getString(c.getColumnIndex("_id"));
                                String packageName = c.getString(c.getColumnIndex("package_name"));
                                String className = c.getString(c.getColumnIndex("class_name"));
                                String extra = c.getString(c.getColumnIndex("extra"));
                                String cusId = c.getString(c.getColumnIndex("cus_id"));

                                if (id.equalsIgnoreCase(notificationId)) {
                                    ContentValues values = new ContentValues();
                                    values.put("is_replied", true);
                                    values.put("is_read", true);

                                    NotificationHelper.replyMessage(context, packageName, className,
                                            HomeCamHelper.putJsonValue(extra, "todo_result", "1"),
                                            cusId);

                                    // Appending the row's _id to the content URI limits the update
                                    // to that one record.
                                    cr.update(ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(id)), values, null, null);
                                    holder.doneText.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                            // The cursor is closed whether or not a match was found.
                            if (!c.isClosed()) {
                                c.close();
                            }
                        }
                    }
                }
            });
        } else if (item != null && (NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(item.getTypeName()))) {
            String jsonStr = item.getExtra();
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                // A missing key gives an empty string, which hides the button.
                final String actionUrl = jobj.optString("click_action_url");
                if (!TextUtils.isEmpty(actionUrl)) {
                    holder.customBtnContainer.setVisibility(View.VISIBLE);
                    holder.customText.setText(context.getResources().getString(R.string.robot_more_page_goto));
                    holder.customButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeCamHelper.openUrl(context, actionUrl);
                        }
                    });
                } else {
                    holder.customBtnContainer.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            holder.customBtnContainer.setVisibility(View.GONE);
        }

        // The done label depends only on the stored done flag and the to-do type; every other row
        // hides it, so a recycled view does not keep it.
        if (item != null) {
            if (item.isDone() && (NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(item.getTypeName()))) {
                holder.doneText.setVisibility(View.VISIBLE);
            } else {
                holder.doneText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the child views of one inflated row so rebinding skips repeated findViewById lookups.
     */
    class ViewHolder {
        LinearLayout headerLayout;
        TextView headerText;
        LinearLayout mainLayout;
        TextView title;
        TextView content;
        TextView contentTemp;
        LinearLayout timestampLayout;
        TextView timestampDate;
        TextView timestampTime;
        ImageView expandIcon;
        ImageView checkboxIcon;
        RelativeLayout expandContainer;
        RelativeLayout checkboxContainer;
        LinearLayout commonLayout;
        RelativeLayout cancelButton;
        RelativeLayout homecamUserIconContainer;
        ImageView homecamUserIcon;
        RelativeLayout customBtnContainer;
        RelativeLayout customButton;
        TextView customText;
        TextView doneText;
    }

    /**
     * Decodes a photo blob off the main thread and then updates the holder's icon; the icon's tag
     * tells which task may still update it.
     */
    private class BitmapLoadTask extends AsyncTask<byte[], Void, Bitmap> {
        private ViewHolder holder;

        public BitmapLoadTask(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(byte[]... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so the view can be touched here.
            showBitmap(bitmap);
        }

        /**
         * Returns null when the bytes can't be decoded or decoding throws; the error is logged and
         * showBitmap then falls back to the default photo.
         */
        protected Bitmap decodeBitmap(byte[]... params) {
            byte[] data = params[0];
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception ex) {
                Log.e("zxc", "load blob error = " + ex.getMessage());
                ex.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A cancelled task, or one whose row was rebound, leaves the icon untouched.
            if (isCancelled()) return;
            if (holder.homecamUserIcon.getTag() != this) return;
            if (bitmap != null) {
                holder.homecamUserIcon.setImageBitmap(bitmap);
            } else {
                holder.homecamUserIcon.setImageResource(R.drawable.robot_human_photo);
            }
        }
    }
}
