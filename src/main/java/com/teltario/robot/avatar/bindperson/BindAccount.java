/*
 * Lets the user pick one family member to bind to a robot whose uid and id arrive as intent
 * extras. onCreate reads the cusid and userticket tokens from the first matching account, then
 * builds the views and server API handles and shows the loading dialog; each onResume fetches the
 * family members and lists only those whose "uid" is "null", "NA" or empty. Tapping a row records
 * that member and opens a confirm dialog whose OK calls bindRobot. On a status "OK" reply,
 * bindRobot queues a push message, writes the binding to the content provider, stores the robot
 * name in shared preferences and finishes with RESULT_OK.
 */
package com.teltario.robot.avatar.bindperson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.interduce.NotFindNameStartActivity;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.NotificationHelper.RobotEvent;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.ContactRelation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindAccount extends RobotAvatarActivity {

    String tag = getClass().getSimpleName();

    /**
     * Parallel arrays rebuilt by loadFamilyMembers: index i of each describes the same unbound
     * member, in the same order as the list rows, so the click listener can map a row position
     * straight back to its uuid.
     */
    private String[] userUuids;
    private String[] nicknames;
    private String[] photos;
    /**
     * Customer id token from the account, sent with the bind request and the push message; it
     * stays null when no account of the type exists.
     */
    private String cusId;
    private ListView memberListView;
    private Button cantFindNameButton;
    /**
     * Server-side robot key from the "robot_uid" extra; it is also the selection value for the
     * provider update and the uid of the saved contact.
     */
    private String robotUid = null;
    private String robotId = null;
    private ProgressDialog loadingDialog;
    private AlertDialog confirmDialog;
    /**
     * Auth token passed to every server call here; it is null if no account was found or no token
     * is cached.
     */
    private String userTicket;
    /**
     * False unless the "ISSABIND" extra is true, so by default bindRobot updates the existing
     * robot row.
     */
    private boolean isSaBind; // When set, bindRobot inserts the robot row instead of updating it.
    /**
     * Written by the row click listener and read later by the dialog's OK handler and bindRobot,
     * so they always act on the most recently tapped row.
     */
    private String selectedUserUuid;
    private String selectedNickname;

    /**
     * Created in initViews; onResume's loadFamilyMembers relies on queryApi being set, which holds
     * because onCreate runs before the first onResume.
     */
    ArServerHelper.FamilyApi queryApi;
    ArServerHelper.AppApi accountApi;
    ArServerHelper.UserApi updateApi;
    ArServerHelper.PersonApi bindApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_bind);
        Intent intent = getIntent();
        this.robotUid = intent.getStringExtra("robot_uid");
        this.robotId = intent.getStringExtra("robot_id");
        isSaBind = intent.getBooleanExtra("ISSABIND",false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }
        // Runs before any request so that cusId and userTicket are filled in before
        // loadFamilyMembers first uses them in onResume.
        loadAccountInfo();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from NotFindNameStartActivity or from the
        // background rebuilds the arrays and the list from the server.
        loadFamilyMembers();
    }

    private void initViews() {
        cantFindNameButton = (Button) findViewById(R.id.robot_bind_btn_cantfindname);
        TextView titleText = (TextView) findViewById(R.id.connect_title);
        TextView toolbarTitle = (TextView) findViewById(R.id.robot_bind_toolbar_title);
        ImageButton backButton = (ImageButton) findViewById(R.id.robot_bind_backButton);

        toolbarTitle.setText(getResources().getString(R.string.robot_bind_title));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both format strings receive robotId, joined by a newline into one title.
        titleText.setText(
                String.format(getResources().getString(R.string.robot_bind_account_text), robotId) + "\n" +
                String.format(getResources().getString(R.string.robot_bind_account_text2), robotId));
        memberListView = (ListView) findViewById(R.id.Robot_data_list_view);

        cantFindNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindAccount.this, NotFindNameStartActivity.class);
                // Started for a result with request code 100; the member list is refreshed anyway
                // when this activity resumes.
                startActivityForResult(intent, 100);
            }
        });

        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection fields are set just after the dialog is shown; its OK button can
                // only be pressed later, so it reads this row's uuid and nickname.
                confirmDialog = showConfirmDialog(nicknames[i],photos[i]);
                selectedUserUuid = userUuids[i];
                selectedNickname = nicknames[i];
            }
        });

        queryApi = new ArServerHelper(this).getFamilyApi();
        accountApi = new ArServerHelper(this).getAppApi();
        updateApi = new ArServerHelper(this).getUserApi();
        bindApi = new ArServerHelper(this).getPersonApi();
        // This dialog is non-cancelable and is closed by the family-member response handler in
        // loadFamilyMembers.
        showLoading();
    }

    private void loadFamilyMembers() {
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... progresses) {

            }

            @Override
            public void onResponse(Bundle result) {
                // A null result only closes the loading dialog; the list keeps whatever it showed
                // before.
                if (result == null)
                {
                    hideLoading();
                    return;
                }
                try {
                    String responseString = result.getString("response");
                    // The dialog is closed before parsing, so it goes away whether or not the JSON
                    // is valid.
                    hideLoading();
                    if (responseString != null) {
                        JSONObject responseJsonObject = new JSONObject(responseString);
                        // Both "status" and "rows" must be present and status must equal "OK";
                        // otherwise the list is left unchanged.
                        if(responseJsonObject.has("status") & responseJsonObject.has("rows") &&
                                responseJsonObject.getString("status").equals("OK"))
                        {
                            JSONArray rows = responseJsonObject.getJSONArray("rows");
                            //set array size to the number of members without a bound uid
                            int unbindRobots = 0;
                            for (int i = 0; i < rows.length(); i++) {
                                String uuid = rows.getJSONObject(i).getString("uid");
                                if (uuid.equals("null") | uuid.equals("NA")) {
                                    unbindRobots++;
                                } else if (uuid.equals("")) {
                                    unbindRobots++;
                                }
                            }
                            nicknames = new String[unbindRobots];
                            userUuids = new String[unbindRobots];
                            photos = new String[unbindRobots];
                            int unbindIndex = 0;
                            // Second pass repeats the same test, so unbindIndex stops exactly at
                            // the count from the first pass and never writes past the arrays.
                            for (int i = 0; i < rows.length(); i++) {
                                String uuid = rows.getJSONObject(i).getString("uid");
                                if (uuid.equals("null") | uuid.equals("NA")) {
                                    userUuids[unbindIndex] = rows.getJSONObject(i).getString("useruuId");
                                    nicknames[unbindIndex] = rows.getJSONObject(i).getString("nickname");
                                    photos[unbindIndex] = rows.getJSONObject(i).getString("photo");
                                    unbindIndex++;
                                } else if (uuid.equals("")) {
                                    userUuids[unbindIndex] = rows.getJSONObject(i).getString("useruuId");
                                    nicknames[unbindIndex] = rows.getJSONObject(i).getString("nickname");
                                    photos[unbindIndex] = rows.getJSONObject(i).getString("photo");
                                    unbindIndex++;
                                }
                            }
                            // The adapter receives nicknames and photos in the same order as
                            // userUuids, which keeps row positions and uuids aligned.
                            memberListView.setAdapter(new MemberListAdapter(BindAccount.this, nicknames, photos));
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    hideLoading();
                    Toast.makeText(BindAccount.this, getResources()
                            .getString(R.string.robot_intertnet_error), Toast.LENGTH_SHORT).show();
                    Log.i(tag, e.toString());
                }
            }
        };
        try {
            queryApi.getFamilyMembers(robotUid, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the confirm dialog and returns it; the caller stores it in confirmDialog,
     * which the cancel handler then dismisses.
     */
    private AlertDialog showConfirmDialog(String confirmName,String confirmPhoto) {
        CustomDialogBuilder builder = new CustomDialogBuilder(BindAccount.this);
        builder.setTitleText(getResources().getString(R.string.robot_bind_title));
        builder.setMessageText(String.format(
                getResources().getString(R.string.robot_bind_dialog_content), confirmName));
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(tag,"select_tmp_user_id=" + selectedUserUuid );
                        // robotId is passed as the robot name, so it becomes the robot_name column
                        // and the stored "select_robot_name" preference.
                        bindRobot(selectedNickname, robotId);
                    }
                });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                });
        return builder.show();
    }

    /* load online acccount so we can get familyList from arserver*/
    public String loadAccountInfo() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        String rcId = null;
        if (accounts.length > 0) {
            Account account = accounts[0];
            rcId = accountManager.peekAuthToken(account, "cusid");
            cusId = rcId;
            userTicket = accountManager.peekAuthToken(account, "userticket");
        }
        return rcId;
    }

    /**
     * Reuses a single ProgressDialog; setCancelable(false) means only hideLoading can close it.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(BindAccount.this);
        }

        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getResources().getString(R.string.act_loading));
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * name is the chosen member's nickname and robotName is the robot id; the member uuid comes
     * from selectedUserUuid.
     */
    private void bindRobot(final String name, final String robotName) {
        showLoading();
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... progresses) {

            }

            @Override
            public void onResponse(Bundle result) {
                // The loading dialog closes on any response, including failures, before the result
                // is checked.
                hideLoading();
                if (result != null) {
                    // The response code is only logged; success depends solely on the JSON
                    // "status" being "OK".
                    int responseCode = result.getInt("response_state");
                    Log.i(tag, "responseCode = " + responseCode);
                    String responseString = result.getString("response");
                    Log.i(tag, "response = " + responseString);
                    if (responseString != null) {
                        try {
                            JSONObject responseJsonObject = new JSONObject(responseString);
                            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("OK")) {
                                // Queues updateFamilyTask on a Handler instead of running it
                                // inline; its own response is ignored and does not affect the
                                // binding below.
                                new Handler().post(updateFamilyTask);

                                ContentValues value = new ContentValues();
                                //With ISSABIND the robot row is inserted, otherwise the existing row is updated.
                                if(isSaBind)
                                {
                                    // Insert path: creates a full robot row marked as "OK" with
                                    // is_admin set to the string "true", then adds the robot as a
                                    // contact.
                                    value.put("user_uuid", selectedUserUuid);
                                    value.put("user_name", name);
                                    value.put("robot_uid", robotUid);
                                    value.put("robot_name",robotName);
                                    value.put("user_state","OK");
                                    value.put("is_admin",String.valueOf(true));
                                    getApplicationContext().getContentResolver().insert(ContentUris2.BindRobotList.contentUri,value);
                                    saveContact(robotName);
                                }else {
                                    // Update path: changes only the user uuid and name on rows
                                    // whose robot_uid matches, leaving the other columns as they
                                    // were.
                                    value.put("user_uuid", selectedUserUuid);
                                    value.put("user_name", name);
                                    getApplicationContext().getContentResolver().update(ContentUris2.BindRobotList.contentUri, value, "robot_uid=?", new String[]{robotUid});
                                }

                                CommonUtils2.notifyUploadConnectionId(BindAccount.this);

                                SharedPreferences preferences = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                                preferences.edit().putString("select_robot_name", robotName).apply();
                                // The caller receives RESULT_OK only on this success branch; on
                                // any other outcome the activity stays open.
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (JSONException | NullPointerException e) {
                            Log.i(tag, e.toString());
                        }
                    }
                }
            }
        };
        try {
            bindApi.bindPerson(selectedUserUuid, cusId, robotUid, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a push message whose command JSON carries the ACTION_UPDATE_FAMILY_MEMBER action name
     * and the app version, addressed by cusId and robotUid; its listener ignores the reply.
     */
    private Runnable updateFamilyTask = new Runnable() {
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {

            @Override
            public void onProgress(Integer... progresses) {

            }

            @Override
            public void onResponse(Bundle result) {

            }
        };

        @Override
        public void run() {
            try {
                JSONObject commandJson = new JSONObject();
                commandJson.put("action", RobotEvent.ACTION_UPDATE_FAMILY_MEMBER.name());
                commandJson.put("app_version", CommonUtils2.getAppVersion(BindAccount.this));
                updateApi.sendPushMessage(cusId, robotUid,
                        "NA",
                        commandJson.toString(),
                        "com.teltario.robot.communicator",
                        "Y",
                        userTicket,
                        listener);
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Inserts a contact row whose uid is robotUid and whose user_id is the given name plus a fixed
     * domain suffix, marked with the ISCONTACT relation.
     */
    private void saveContact(String name) {
        ContentValues value = new ContentValues();
        value.put("uid", robotUid);
        value.put("user_id", name + "@robot.example");
        value.put("user_name", name);
        value.put("contacts_status", ContactRelation.ISCONTACT.getRelation());
        getContentResolver().insert(ContentUris2.Contacts.contentUri, value);
    }

}
