/*
 * Shows and stores parental-control settings for the first robot account on the device: a
 * child-time limit, a lock-time limit and a chosen sentence. onCreate reads the account's robot
 * uid and user ticket, opens a SharedPreferences file named after the uid and loads the saved
 * values. It then wires the buttons and asks the server for the list of sentences. Time buttons
 * write both values back to preferences and re-mark the selected buttons. The sentence button
 * opens a single-choice dialog over the list that the server response filled. The fields
 * commonSentence and commonSentences are shared by the server callback, the dialog and the
 * preference writes.
 */
package com.teltario.robot.avatar.parentalcontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.choice.SingleChoiceAdapter;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlSettingsActivity extends Activity {
    private static final String TAG = "ParentalControlSettingsActivity";

    private String userTicket;
    private String robotUid;
    private SharedPreferences prefs;

    /**
     * These defaults match the fallbacks used when reading preferences and the default indexes in
     * updateTimeSelection.
     */
    private long childTimeMinutes = 30;
    private long lockTimeMinutes = 10;

    /**
     * This is the sentence currently chosen. After loading it is an empty string when nothing was
     * saved, and the server callback then replaces it with the first sentence returned.
     */
    private String commonSentence = null;
    /**
     * Filled only by the fetchCommonSentences callback, which appends entries and never clears
     * them.
     */
    private ArrayList<String> commonSentences = new ArrayList<>();

    /**
     * Stores the sentence at the selected position under the same preference key that the dialog
     * and the server callback use.
     */
    private AdapterView.OnItemSelectedListener commonSentenceSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            Log.d("zxc", commonSentences.get(position));
            prefs.edit().putString("select_common_sentence", commonSentences.get(position)).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnClickListener commonSentenceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Until the server response has filled the list, clicking does nothing.
            if (commonSentences.size() == 0) {
                return;
            }

            // indexOf gives -1 when the current sentence is not in the list, for example when it
            // is an empty string. That value is passed to the adapter and to setSelection
            // unchanged.
            int position = commonSentences.indexOf(commonSentence);

            CustomDialogBuilder builder = new CustomDialogBuilder(ParentalControlSettingsActivity.this);

            View view = getLayoutInflater().inflate(R.layout.robot_single_choice_dialog, null);
            TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
            dialogTitle.setText(getString(R.string.robot_parental_control_settings_zenbo_tts_description));

            TextView dialogMessage = (TextView) view.findViewById(R.id.dialog_content);
            dialogMessage.setVisibility(View.GONE);

            builder.setView(view);
            final ListView dialogLv = (ListView) view.findViewById(R.id.dialog_lv);
            final SingleChoiceAdapter adapter = new SingleChoiceAdapter(ParentalControlSettingsActivity.this, dialogLv, commonSentences, position);
            dialogLv.setAdapter(adapter);
            dialogLv.setSelection(position);
            builder.create();
            // The dialog is held in a final local so the item listener below can dismiss it. Taps
            // can only arrive after show, so attaching the listener afterwards is enough.
            final AlertDialog dialog = builder.show();
            dialogLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // A tap saves the sentence, updates the field and the on-screen label, and
                    // marks the new position in the adapter. invalidateViews then redraws the rows
                    // so the mark moves, and the dialog closes.
                    Log.d("zxc", commonSentences.get(position));
                    prefs.edit().putString("select_common_sentence", commonSentences.get(position)).apply();
                    commonSentence = (String) adapter.getItem(position);
                    ((TextView)findViewById(R.id.tv_common_sentence)).setText(commonSentence);
                    adapter.setSelectedPosition(position);
                    dialogLv.invalidateViews();
                    dialog.dismiss();
                }
            });
        }
    };

    private View.OnClickListener editListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent();
            i.setClass(ParentalControlSettingsActivity.this, ParentalControlAppListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    };

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The saved values are re-read first, so a press changes only one of the two values
            // and keeps the other as stored. Example: with 60/20 saved, pressing the lock-10
            // button writes child 60 and lock 10.
            childTimeMinutes = prefs.getLong("child_time", 30);
            lockTimeMinutes = prefs.getLong("lock_time", 10);

            // An id not listed here leaves both values as read, but both are still written back
            // below.
            switch(v.getId()) {
                case R.id.btn_child_15min:
                    childTimeMinutes = 15;
                    break;
                case R.id.btn_child_30min:
                    childTimeMinutes = 30;
                    break;
                case R.id.btn_child_60min:
                    childTimeMinutes = 60;
                    break;
                case R.id.btn_child_90min:
                    childTimeMinutes = 90;
                    break;
                case R.id.btn_lock_10min:
                    lockTimeMinutes = 10;
                    break;
                case R.id.btn_lock_20min:
                    lockTimeMinutes = 20;
                    break;
                case R.id.btn_lock_30min:
                    lockTimeMinutes = 30;
                    break;
                case R.id.btn_lock_60min:
                    lockTimeMinutes = 60;
                    break;
            }

            // These are two separate edits, and each is applied asynchronously by apply().
            prefs.edit().putLong("child_time", childTimeMinutes).apply();
            prefs.edit().putLong("lock_time", lockTimeMinutes).apply();
            updateTimeSelection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The theme is set before any views are inflated so the layout picks it up.
        setTheme(R.style.Robot_Common_UI);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_parentalcontrol_settings);

        ImageView iv = (ImageView) findViewById(R.id.iv_parental_control_toolbar_navigate);
        // Tints the navigation icon, and clicking it behaves like the back button.
        iv.setColorFilter(Color.rgb(11, 175, 236));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParentalControlSettingsActivity.this.onBackPressed();
            }
        });

        // Preferences and the account values must be loaded before binding and fetching, because
        // the listeners and the server request use prefs, robotUid and userTicket.
        loadAccountAndSettings();
        bindButtons();

        fetchCommonSentences();
    }

    private void loadAccountAndSettings() {
        AccountManager am = AccountManager.get(this);
        // Only the first account of this type is used. With no account, robotUid and userTicket
        // stay null, and the preferences name is built by concatenating "null".
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }

        // The file name includes the robot uid, so each robot keeps separate settings.
        prefs = getSharedPreferences("parentalControlSettings, " + robotUid, MODE_PRIVATE);
        childTimeMinutes = prefs.getLong("child_time", 30);
        lockTimeMinutes = prefs.getLong("lock_time", 10);
        // An empty default lets the server callback tell that no sentence has been chosen yet.
        commonSentence = prefs.getString("select_common_sentence", "");

        // This runs after setContentView, because updateTimeSelection looks up the buttons by id.
        updateTimeSelection();
    }

    private void bindButtons() {
        View btnChild15min = findViewById(R.id.btn_child_15min);
        View btnChild30min = findViewById(R.id.btn_child_30min);
        View btnChild60min = findViewById(R.id.btn_child_60min);
        View btnChild90min = findViewById(R.id.btn_child_90min);
        View btnLock10min = findViewById(R.id.btn_lock_10min);
        View btnLock20min = findViewById(R.id.btn_lock_20min);
        View btnLock30min = findViewById(R.id.btn_lock_30min);
        View btnLock60min = findViewById(R.id.btn_lock_60min);
        View btnEditList = findViewById(R.id.btn_edit_list);
        View btnCommonSentence = findViewById(R.id.btn_common_sentence_list);

        btnChild15min.setOnClickListener(timeClickListener);
        btnChild30min.setOnClickListener(timeClickListener);
        btnChild60min.setOnClickListener(timeClickListener);
        btnChild90min.setOnClickListener(timeClickListener);
        btnLock10min.setOnClickListener(timeClickListener);
        btnLock20min.setOnClickListener(timeClickListener);
        btnLock30min.setOnClickListener(timeClickListener);
        btnLock60min.setOnClickListener(timeClickListener);
        btnEditList.setOnClickListener(editListClickListener);
        btnCommonSentence.setOnClickListener(commonSentenceClickListener);
    }

    private void fetchCommonSentences() {
        // Issues a "GET" for the "parentControl_TTS" setting. The result arrives in onResponse
        // below.
        ArServerHelper.UserApi api = new ArServerHelper(ParentalControlSettingsActivity.this).getUserApi();
        try {
            // Only errors raised while making the call are caught here. Problems in the reply are
            // handled inside onResponse.
            api.setZenWatchSetting(robotUid, "GET", "parentControl_TTS", "", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onResponse(Bundle data) {
                    // A null bundle is only logged, and the sentence list stays as it was.
                    if (data != null) {
                        String response = data.getString("response");
                        Log.d(TAG, "getCommonString, onResponse GET response: " + response);
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // The list is used only when status equals "OK", ignoring case. A
                            // missing array is handled by the null check in the loop condition, so
                            // the loop runs zero times.
                            if ("OK".equalsIgnoreCase(jObject.optString("status"))) {
                                JSONArray jsonArray = jObject.optJSONArray("parentControl_TTS");

                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    commonSentences.add(jsonArray.optString(i));
                                }

                                // A default is picked only when nothing was saved and the list is
                                // non-empty. Example: on first use, a reply of ["a","b"] saves "a"
                                // and shows it.
                                if (TextUtils.isEmpty(commonSentence) && commonSentences != null && commonSentences.size() > 0) {
                                    commonSentence = commonSentences.get(0);
                                    prefs.edit().putString("select_common_sentence", commonSentence).apply();
                                }

                                ((TextView)findViewById(R.id.tv_common_sentence)).setText(commonSentence);
                            }
                        } catch (JSONException e) {
                            // Reached when the response text cannot be parsed as a JSON object.
                            // The list and the label stay unchanged.
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "getCommonString, onResponse GET result null");
                    }
                }
            });

        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the two minute values to positions in resIds: child 15/30/60/90 become 0–3, and lock
     * 10/20/30/60 become 4–7. Any other value falls back to 1 (30 min) or 4 (10 min). Example:
     * child 60 with lock 20 gives indexes 2 and 5, so those two buttons are selected and the rest
     * cleared.
     */
    private void updateTimeSelection() {
        int childTimeIndex = 1;
        if (childTimeMinutes == 15) {
            childTimeIndex = 0;
        } else if (childTimeMinutes == 30) {
            childTimeIndex = 1;
        } else if (childTimeMinutes == 60) {
            childTimeIndex = 2;
        } else if (childTimeMinutes == 90) {
            childTimeIndex = 3;
        }

        int lockTimeIndex = 4;
        if (lockTimeMinutes == 10) {
            lockTimeIndex = 4;
        } else if (lockTimeMinutes == 20) {
            lockTimeIndex = 5;
        } else if (lockTimeMinutes == 30) {
            lockTimeIndex = 6;
        } else if (lockTimeMinutes == 60) {
            lockTimeIndex = 7;
        }

        // The order of these ids must match the index mapping above.
        int[] resIds = {
                R.id.btn_child_15min,
                R.id.btn_child_30min,
                R.id.btn_child_60min,
                R.id.btn_child_90min,
                R.id.btn_lock_10min,
                R.id.btn_lock_20min,
                R.id.btn_lock_30min,
                R.id.btn_lock_60min
        };

        // Every button is set or cleared explicitly, so the previously chosen button loses its
        // selected state.
        for (int i = 0; i < resIds.length; i++) {
            if (childTimeIndex == i || lockTimeIndex == i) {
                findViewById(resIds[i]).setSelected(true);
            } else {
                findViewById(resIds[i]).setSelected(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }
}
