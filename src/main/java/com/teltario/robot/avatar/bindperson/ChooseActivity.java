/*
 * Lets the user pick a robot to connect to, either from robots stored in the content provider or
 * from a server name search, and then opens ConnectActivity for it. onCreate reads the user ticket
 * and builds the provider-based arrays, and only then creates the adapter that uses them. The
 * first alphanumeric character typed into an empty search box sends a server search, and later
 * typing only filters the adapter. Tapping a row with an empty status text looks up that robot's
 * uid and starts ConnectActivity for a result. A RESULT_OK from it is passed on to this activity's
 * caller, and in change-authority mode MainActivity is restarted as a fresh task.
 */
package com.teltario.robot.avatar.bindperson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseActivity extends RobotAvatarActivity {

    String tag = getClass().getSimpleName();
    private String robotUidKey;
    private String robotIdKey;
    private String robotUid = null;
    private String robotId = null;
    private String userTicket;
    /**
     * Request code for ConnectActivity, matched in onActivityResult.
     */
    final int connectRequestCode = 101;
    private ListView resultListView;
    ChooseRobotAdapter robotAdapter;
    /**
     * Nicknames from server search results; they are appended by addRobotNames and cleared when
     * the search box is emptied.
     */
    private ArrayList<String> robotNames;
    private ProgressDialog loadingDialog;
    /**
     * Last text seen by onTextChanged; it is applied again as the filter once search results
     * arrive, so they match what the user has typed since.
     */
    CharSequence lastSearchText;
    /**
     * True only when the box was empty just before the current edit (set in beforeTextChanged), so
     * only the first character of a fresh entry reaches the server.
     */
    boolean searchEnabled = true;
    /**
     * Lets at most one lookup response launch ConnectActivity; it is set back to true in onResume.
     */
    boolean lookupAllowed = true;
    /**
     * Built by loadRobotsFromProvider: robotUids holds the provider's robot_name values and
     * robotStates holds the matching localized state labels, index for index. Both stay null if
     * the provider query returns no cursor.
     */
    String[] robotUids;
    String[] robotStates;
    TextView emptyView;
    Context appContext;
    /**
     * Set when the "change_authority_action" extra equals the delete-authority value; it makes
     * back and success restart MainActivity.
     */
    boolean changeAuthorityMode = false;

    private String selectedRobotName;

    ArServerHelper.RobotApi robotApi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_choose);
        robotUidKey = "robot_uid";
        robotIdKey = "robot_id";
        appContext = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }
        //judge the intent come from change authority or not
        if(getIntent().getIntExtra("change_authority_action",-1) == ChangeAuthorityService.deleteAuthorityActionValue){
            changeAuthorityMode = true;
        }
        robotNames = new ArrayList<>();
        // The ticket is loaded before any request, and the provider arrays are built before
        // initSearchViews because the adapter receives them when it is constructed.
        loadAccountTicket();
        loadRobotsFromProvider();
        initSearchViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms searching and lookups, for example after the user returns from ConnectActivity
        // without connecting.
        searchEnabled = true;
        lookupAllowed = true;
    }

    private void initSearchViews()
    {
        final EditText editText = (EditText)findViewById(R.id.edit_search_robot);
        resultListView = (ListView) findViewById(R.id.serch_robot_result);
        emptyView = (TextView) findViewById(R.id.list_no_result);
        TextView toolbarTitle = (TextView) findViewById(R.id.robot_chooserobot_toolbar_title);
        ImageButton backButton = (ImageButton) findViewById(R.id.robot_chooserobot_toolbar_backButton);

        toolbarTitle.setText(getResources().getString(R.string.robot_autho_new_robot_select_bind_robot_title));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In change-authority mode, back clears the task and starts MainActivity before
                // this activity finishes.
                if(changeAuthorityMode){
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });

        robotAdapter = new ChooseRobotAdapter(this,robotNames,robotUids,robotStates);
        resultListView.setAdapter(robotAdapter);
        // The empty view stays detached until a search returns or a non-alphanumeric first
        // character is typed, so no "no result" text shows at start.
        resultListView.setEmptyView(null);
        emptyView.setVisibility(View.GONE);

        robotApi = new ArServerHelper(this).getRobotApi();

        HttpClient.ProgressListener listener =  new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... progresses) {
            }

            @Override
            public void onResponse(Bundle result) {
                if(result == null)
                {
                    hideLoading();
                    return;
                }
                String responseString = result.getString("response");
                Log.i(tag, "response = " + responseString);
                if (responseString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Names are added only when both keys are present and status equals "OK";
                        // the loading dialog is closed in every case below.
                        if (jsonObject.has("status") & jsonObject.has("robotname") && jsonObject.getString("status").equals("OK")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("robotname");
                            addRobotNames(jsonArray);
                        }
                    } catch (JSONException | NullPointerException e) {
                        Log.i(tag, e.toString());
                    }
                }

                hideLoading();
            }

        };

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from the tapped row's view; a lookup runs only when the row's
                // status text is empty, so rows showing a state label do nothing.
                selectedRobotName = ((TextView)view.findViewById(R.id.robot_choose_adapter_name_text)).getText().toString();
                if(((TextView)view.findViewById(R.id.robot_choose_adapter_status_text)).getText().toString().equals("")){
                    lookupRobotUid(selectedRobotName);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = editText.getText().toString();
                // Example: typing "a" into an empty box sees length 1 with searchEnabled true and
                // sends a search; typing "b" next sees length 2 and only filters. Pasting "ab"
                // into an empty box also only filters, because its length is 2.
                if (s.length() == 1 && searchEnabled)
                {
                    try {
                        // matches() needs the whole keyword to be one ASCII letter or digit, which
                        // is the whole one-character keyword here.
                        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]");
                        Matcher matcher = pattern.matcher(keyword);
                        if (matcher.matches()) {
                            showLoading();
                            robotApi.searchRobot(keyword,userTicket,listener);
                        } else {
                            // A first character such as "#" sends no request and attaches the
                            // empty view.
                            resultListView.setEmptyView(emptyView);
                        }
                    } catch (ArServerHelper.ArServerException e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                } else {
                    if(robotAdapter != null){
                        robotAdapter.getFilter().filter(s);
                    }
                }
                lastSearchText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(s.length() == 0)
                    searchEnabled = true;
                else
                    searchEnabled = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Emptying the box clears the collected names and detaches the empty view, and the
                // next first character starts a fresh server search.
                if (s.length() == 0)
                {
                    //clear data
                    robotNames.clear();
                    resultListView.setEmptyView(null);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from ConnectActivity ends this screen; a cancel leaves it open for
        // another choice.
        if(requestCode == connectRequestCode && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            if(changeAuthorityMode)
            {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Appends each entry's "nickname" to robotNames, hands the list to the adapter and filters
     * again by lastSearchText. An empty array only attaches the empty view, and a malformed entry
     * stops the loop but keeps the names already added.
     */
    private void addRobotNames(JSONArray jsonArray) {

        int len = jsonArray.length();

        resultListView.setEmptyView(emptyView);


        if (len!= 0)
        {
            try {
                for (int i = 0; i < len; i++) {
                    // Each array element is turned into its string form and parsed again as a JSON
                    // object.
                    JSONObject nameJson = new JSONObject("" + jsonArray.get(i));
                    robotNames.add(nameJson.getString("nickname"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            robotAdapter.setRobotNames(robotNames);
            robotAdapter.getFilter().filter(lastSearchText);
        }
    }

    /**
     * Records the chosen name as robotId and asks the server for its uid; a successful reply
     * starts ConnectActivity with both the uid and the name as extras.
     */
    private void lookupRobotUid(final String robot_name) {
        robotId = robot_name;
        HttpClient.ProgressListener listener =  new HttpClient.ProgressListener() {

            @Override
            public void onProgress(Integer... progresses) {

            }

            @Override
            public void onResponse(Bundle result) {
                // A null result throws a NullPointerException on the next line, which the catch
                // below only logs.
                try {
                    String responseString = result.getString("response");
                    result.getInt("http_response_state");
                    if (responseString != null) {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.has("status") && jsonObject.has("robotuid") && jsonObject.getString("status").equals("OK")) {
                            // The flag is cleared before launching, so a second "OK" reply cannot
                            // start another ConnectActivity until onResume sets it again.
                            if(lookupAllowed){
                                lookupAllowed = false;
                                robotUid = jsonObject.getString("robotuid");

                                Intent connectIntent = new Intent();
                                connectIntent.setClass(appContext, ConnectActivity.class);
                                connectIntent.putExtra(robotUidKey,robotUid);
                                connectIntent.putExtra(robotIdKey,robot_name);
                                startActivityForResult(connectIntent, connectRequestCode);
                            }
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    Log.i(tag, e.toString());
                }
            }

        };
        try {
            robotApi.getRobotUid(robot_name, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the cached userticket from the first account of the type; userTicket stays null
     * when no such account or token exists.
     */
    private void loadAccountTicket()
    {
        Log.d(tag, "getAccountInfo");
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            Account account = accounts[0];
            userTicket = accountManager.peekAuthToken(account, "userticket");
        }
    }

    /**
     * Sorts provider rows by user_state and skips rows where it is null. "acceptInvite" or "OK"
     * rows come first, labeled not-bound when user_uuid is null and connecting otherwise, and
     * every other state follows, labeled waiting-invite. Example: (A, OK, null), (B, pending, x),
     * (C, acceptInvite, u1) yield [A, C, B] with labels [not bound, connecting, waiting invite].
     */
    private void loadRobotsFromProvider() {
        Uri contentUri = ContentUris2.BindRobotList.contentUri;
        String columns[] = {
                "robot_name",
                "user_state",
                "user_uuid",
                "robot_uid"};
        Cursor c = getContentResolver().query(contentUri, columns, null, null, null);
        ArrayList<String> connectRobotList = new ArrayList<>();
        ArrayList<String> notbindYetRobotUuidList = new ArrayList<>();
        ArrayList<String> notbindYetRobotStateList = new ArrayList<>();
        if(c != null)
        {
            c.moveToFirst();
            // getString indexes follow the projection order: 0 is robot_name, 1 is user_state and
            // 2 is user_uuid.
            for (int i = 0;i < c.getCount();i++){
                Log.d(tag,"LoadDatauri  "+i);
                String status = c.getString(1);
                String userUuid = c.getString(2);
                if (status != null) {
                    if (status.equals("acceptInvite") | status.equals("OK")) {
                        if(userUuid == null){
                            notbindYetRobotUuidList.add(c.getString(0));
                            notbindYetRobotStateList.add("NotBindyet");
                        }else{
                            notbindYetRobotUuidList.add(c.getString(0));
                            notbindYetRobotStateList.add("Connect");
                        }
                    } else{
                        connectRobotList.add(c.getString(0));
                    }
                }
                c.moveToNext();
            }
            c.close();
            String[] notbindYetRobotUuid = notbindYetRobotUuidList.toArray(new String[notbindYetRobotUuidList.size()]);
            String[] notbindYetRobotState = notbindYetRobotStateList.toArray(new String[notbindYetRobotStateList.size()]);
            String[] connectRobot = connectRobotList.toArray(new String[connectRobotList.size()]);

            // Concatenates the two groups so that the first group's labels occupy indexes 0 to its
            // length minus one and the waiting-invite labels fill the rest.
            robotUids = new String[notbindYetRobotUuid.length+connectRobot.length];
            robotStates = new String[notbindYetRobotUuid.length+connectRobot.length];
            System.arraycopy(notbindYetRobotUuid, 0, robotUids, 0, notbindYetRobotUuid.length);
            System.arraycopy(connectRobot, 0, robotUids, notbindYetRobotUuid.length, connectRobot.length);
            for (int i = 0;i< notbindYetRobotUuid.length;i++){
                if(notbindYetRobotState[i].equals("NotBindyet")){
                    robotStates[i] =  getResources().getString(R.string.robot_drawer_robotstate_notbind);
                }else{
                    robotStates[i] = getResources().getString(R.string.robot_editrobotlist_title_connecting);
                }
            }
            for (int i = notbindYetRobotUuid.length;i<robotStates.length;i++){
                robotStates[i] = getResources().getString(R.string.robot_editrobotlist_title_waitinginvite);
            }
        }
    }

    /**
     * Reuses a single non-cancelable ProgressDialog, which is closed only through hideLoading.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);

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

}
