/*
 * Lets the user choose the sound for each alert row and stores the choice in the default
 * SharedPreferences. The rows are video call, alarm, notification and, for admins only, remote
 * control. On each resume, the admin flag is read and storage permission is checked; if the check
 * passes, LoadRingtonesTask queries MediaStore for ringtone, notification and alarm sounds off the
 * UI thread and fills the rows. Tapping a row opens a picker over the matching list, tapping a
 * sound previews it, and OK saves its path, title and vibrate flag. The fields selectedType and
 * currentRingtones tie these handlers together, and pickerOpen keeps a second picker from opening.
 */
package com.teltario.robot.avatar.setting;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import java.util.ArrayList;

public class RingtoneSettingActivity extends Activity {
    private ImageView backView;
    private MediaPlayer mediaPlayer;
    private boolean showVibrate;
    private ListView pickerList;
    private RingtonePickerAdapter pickerAdapter;

    private ArrayList<RingtoneItem> ringtones = new ArrayList<RingtoneItem>();
    private ArrayList<RingtoneItem> notifications = new ArrayList<RingtoneItem>();
    private ArrayList<RingtoneItem> alarms = new ArrayList<RingtoneItem>();

    /**
     * The three key arrays are indexed by row position, so entry 3 is only used when the admin row
     * exists.
     */
    private String[] dataKeys = {"video_call_ringtone_data", "alarm_ringtone_data",
                                 "notification_ringtone_data", "remote_control_ringtone_data"};
    private String[] nameKeys = {"video_call_ringtone_name", "alarm_ringtone_name",
                                 "notification_ringtone_name", "remote_control_ringtone_name"};
    private String[] vibrateKeys = {"video_call_is_vibrate", "alarm_is_vibrate",
                                    "notification_is_vibrate", "remote_control_is_vibrate"};
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> summaries = new ArrayList<String>();
    private ListView settingList;
    private RingtoneSettingAdapter summaryAdapter;
    /**
     * Row tapped last; set when the picker opens and read by the OK handler to choose keys.
     */
    private int selectedType = -1;
    /**
     * True while a picker dialog is showing; cleared in its dismiss listener.
     */
    private boolean pickerOpen = false;

    private ArrayList<RingtoneItem> currentRingtones = new ArrayList<RingtoneItem>();
    private boolean isAdmin;
    // Internal type codes per setting row: 55 = ringtone, 77 = alarm, 66 = notification
    private int[] ringtoneTypes = {55, 77, 66, 66};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window; the action bar is
        // hidden because the layout's own back icon calls onBackPressed.
        this.setTheme(R.style.Robot_Common_UI);
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_ringtone_setting);
        backView = (ImageView) findViewById(R.id.iv_back);
        backView.setColorFilter(getResources().getColor(R.color.robot_setting_actionbar_text));
        backView.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        settingList = (ListView) findViewById(R.id.lv_ringtone_setting);
        settingList.setOnItemClickListener(itemClickListener);
        showVibrate = false;
    }

    private boolean checkStoragePermission() {
        // Request code 87 is matched in onRequestPermissionsResult; loading only starts when this
        // returns true.
        return PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 87);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 87:
            // A denial closes the screen, since the sound lists are read from media storage.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The admin flag is read before loading so buildItems knows whether to add the fourth row;
        // loading repeats on every resume, refreshing lists and summaries.
        isAdmin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAdmin", false);
        if (checkStoragePermission())
            new LoadRingtonesTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void updateItemText(int position, String text) {
        // ListView holds views only for visible rows, so the row index is shifted by the first
        // visible position; a row scrolled off screen has no view and is skipped.
        int firstVisiblePosition = settingList.getFirstVisiblePosition();
        View parent = settingList.getChildAt(position - firstVisiblePosition);
        if (parent == null) return;
        TextView summary = (TextView) parent.findViewById(R.id.tv_ringtone);
        summary.setText(text);
    }

    private void selectListForType(int type) {
        // Rows 2 and 3 both map to 66, so the notification and remote control rows share the
        // notification list.
        switch(ringtoneTypes[type]) {
        case 55:
            currentRingtones = ringtones;
            break;
        case 66:
            currentRingtones = notifications;
            break;
        case 77:
            currentRingtones = alarms;
            break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Taps are ignored while a picker is open, so rapid taps can't stack dialogs.
            if (!pickerOpen) {
                pickerOpen = true;
                selectedType = position;

                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.robot_ringtonepicker_dialog, null);

                CustomDialogBuilder builder = new CustomDialogBuilder(RingtoneSettingActivity.this);

                SpannableString title = null;
                // Rows 0 and 1 get the ringtone title; rows 2 and 3 get the sound title.
                switch (position) {
                case 0:
                case 1:
                    title = new SpannableString(getResources().getString(R.string.robot_ringtone_select));
                    break;
                case 2:
                case 3:
                    title = new SpannableString(getResources().getString(R.string.robot_sound_select));
                    break;
                }

                title.setSpan(new TypefaceSpan("sans-serif-medium"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.robot_ringtonepicker_title_text_size)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView t = (TextView) view.findViewById(R.id.dialog_title);
                t.setText(title);
                t.setTextColor(getResources().getColor(R.color.robot_dialog_text));

                builder.setView(view);
                pickerList = (ListView) view.findViewById(R.id.dialog_lv_ringtonepicker);
                pickerList.setOnItemClickListener(pickerItemListener);

                selectListForType(position);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RingtoneSettingActivity.this);
                // Vibrate defaults to on, and the stored name defaults to the system default title
                // for the row's type.
                boolean vibrateChecked = prefs.getBoolean(vibrateKeys[position], true);
                String choiceName = prefs.getString(nameKeys[position], getDefaultRingtoneTitle(ringtoneTypes[selectedType]));
                // The default selection is the first entry after Silent, or after Vibrate and
                // Silent when Vibrate is listed. A stored name replaces it when a title matches
                // ignoring case. For example, list [Silent, Bell, Chime] with stored name chime
                // gives pick 2. An empty name, which getDefaultRingtoneTitle returns when no
                // default sound exists, skips the search.
                int pick = showVibrate ? 2 : 1;
                if (!TextUtils.isEmpty(choiceName)) {
                    for (int i=0; i<currentRingtones.size(); i++) {
                        String ringtoneTitle = currentRingtones.get(i).title;
                        if (choiceName.equalsIgnoreCase(ringtoneTitle)) {
                            pick = i;
                            break;
                        }
                    }
                }
                pickerAdapter = new RingtonePickerAdapter(RingtoneSettingActivity.this, pickerList, currentRingtones, vibrateChecked, pick, showVibrate);
                pickerList.setAdapter(pickerAdapter);
                pickerList.setSelection(pick);
                builder.setPositiveButtonColor(R.color.robot_dialog_text);
                builder.setNegativeButtonColor(R.color.robot_dialog_text);
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Dismissing stops any preview, drops the adapter and lets the next row tap open a
                // picker. okListener reads pickerAdapter, so it has to run before this clears it.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d("zxc", "onDismiss");
                        stopTrial();
                        pickerAdapter = null;
                        pickerOpen = false;
                    }
                });
                builder.show();
            }
        }
    };

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Saves the picked entry of currentRingtones under selectedType's keys; picking Silent
            // stores the word Silent as both path and name.
            boolean vibrateChecked = pickerAdapter.isVibrateChecked();
            int pick = pickerAdapter.getSelectedPosition();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RingtoneSettingActivity.this);
            prefs.edit().putString(dataKeys[selectedType], currentRingtones.get(pick).path).apply();
            prefs.edit().putString(nameKeys[selectedType], currentRingtones.get(pick).title).apply();
            prefs.edit().putBoolean(vibrateKeys[selectedType], vibrateChecked).apply();
            // Only the visible row's text changes here; summaries are rebuilt from preferences
            // when LoadRingtonesTask runs again.
            updateItemText(selectedType, currentRingtones.get(pick).title);
        }
    };

    private AdapterView.OnItemClickListener pickerItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d("zxc", "dialog_lv_ringtonepicker_OICL, position = " + position);
            // With Vibrate listed, entry 0 toggles the vibrate switch in that row instead of
            // playing a sound.
            if (position == 0 && showVibrate) {
                Switch s = (Switch) view.findViewById(R.id.switch_vibrate);
                if (s != null) s.setChecked(!s.isChecked());
            } else {
                // Any other entry is previewed and marked as the selection that OK will save.
                playTrial(currentRingtones.get(position).path);
                pickerAdapter.selectRingtone(position);
            }
        }
    };

    private class LoadRingtonesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Queries run off the UI thread, and buildItems also reads preferences there; only
            // onPostExecute touches views.
            ringtones = queryRingtones(55);
            notifications = queryRingtones(66);
            alarms = queryRingtones(77);
            buildItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread, binding the row list to the freshly built titles and
            // summaries.
            summaryAdapter = new RingtoneSettingAdapter(RingtoneSettingActivity.this, titles, summaries);
            settingList.setAdapter(summaryAdapter);
        }
    }

    private void buildItems() {
        titles.clear();
        summaries.clear();
        // Titles and summaries are filled in the same row order as the key arrays, and both get
        // the fourth row only for admins.
        titles.add(getResources().getString(R.string.robot_ringtone_video_call));
        titles.add(getResources().getString(R.string.robot_ringtone_alarm));
        titles.add(getResources().getString(R.string.robot_ringtone_notification));
        if (isAdmin)
            titles.add(getResources().getString(R.string.robot_ringtone_video_control));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        summaries.add(prefs.getString(nameKeys[0], getDefaultRingtoneTitle(55)));
        summaries.add(prefs.getString(nameKeys[1], getDefaultRingtoneTitle(77)));
        summaries.add(prefs.getString(nameKeys[2], getDefaultRingtoneTitle(66)));
        if (isAdmin)
            summaries.add(prefs.getString(nameKeys[3], getDefaultRingtoneTitle(66)));
    }

    private String getDefaultRingtoneTitle(int type) {
        Uri defaultPath = null;
        switch(type) {
        case 55:
            defaultPath = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // Only the ringtone type falls back to another valid ringtone when no default is set.
            if (defaultPath == null)
                defaultPath = RingtoneManager.getValidRingtoneUri(this);
            break;
        case 66:
            defaultPath = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 77:
            defaultPath = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
            break;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this, defaultPath);
        // Returns an empty string when no Ringtone can be built, which callers treat as no stored
        // name to match.
        return ringtone != null ? ringtone.getTitle(this) : "";
    }

    /**
     * Lists the sounds flagged for the type as title and file path pairs, internal storage first,
     * then external, each sorted by display name. Silent is prepended, with Vibrate ahead of it
     * when shown.
     */
    private ArrayList<RingtoneItem> queryRingtones(int type) {
        Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        switch(type) {
        case 55:
            selection = MediaStore.Audio.Media.IS_RINGTONE + " != 0";
            break;
        case 66:
            selection = MediaStore.Audio.Media.IS_NOTIFICATION + " != 0";
            break;
        case 77:
            selection = MediaStore.Audio.Media.IS_ALARM + " != 0";
            break;
        }
        String[] PROJECTION = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        Cursor internalCursor = this.getContentResolver().query(internal, PROJECTION,
                selection, null, MediaStore.Audio.Media.DISPLAY_NAME);
        Cursor externalCursor = this.getContentResolver().query(external, PROJECTION,
                selection, null, MediaStore.Audio.Media.DISPLAY_NAME);

        ArrayList<RingtoneItem> result = new ArrayList<RingtoneItem>();

        if (internalCursor != null) {
            int index1 = internalCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int index2 = internalCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            while (internalCursor.moveToNext()) {
                RingtoneItem ringtone = new RingtoneItem(internalCursor.getString(index1), internalCursor.getString(index2));
                result.add(ringtone);
            }
        }

        if (externalCursor != null) {
            int index1 = externalCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int index2 = externalCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            while (externalCursor.moveToNext()) {
                RingtoneItem ringtone = new RingtoneItem(externalCursor.getString(index1), externalCursor.getString(index2));
                result.add(ringtone);
            }
        }

        result.add(0, new RingtoneItem("Silent", "Silent"));
        if (showVibrate)
            result.add(0, new RingtoneItem("Vibrate", "Vibrate"));

        // Both cursors are closed once read, before the fallback recursion opens new ones.
        if (internalCursor != null && !internalCursor.isClosed()) internalCursor.close();
        if (externalCursor != null && !externalCursor.isClosed()) externalCursor.close();
        // A size of 1 means only "Silent" was added and no sound of this type exists, so the
        // ringtone list is used instead. For example, with no notification sounds the notification
        // rows offer the ringtone choices. The ringtone list itself has no further fallback.
        if (result.size() == 1 && type != 55) {
            return queryRingtones(55);
        }
        return result;
    }

    private void playTrial(String path) {
        // Any running preview is released first, so at most one player exists.
        stopTrial();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // Plays once on the ring stream; prepare is synchronous, and any failure, such as a
            // bad path, is only printed.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
            Log.d("zxc", "startTrial, path = " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTrial() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes repeated calls, such as from dismiss after an earlier stop,
            // do nothing.
            mediaPlayer = null;
        }
    }
}
