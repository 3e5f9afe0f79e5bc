/*
 * Lets the user search the server for new contacts and act on each result. A Done action in the
 * search box sends the keyword to the person API. Each returned row becomes a ContactItem in a
 * ContactListAdapter, and an AvatarLoadTask fetches its avatar afterwards. The account name,
 * customer id and user ticket are read once from AccountManager in onCreate and reused for the
 * search and for every invite action. Row controls call into ContactActionHandler, which shows a
 * loading dialog, runs the matching InviteHelper request and updates the list from the result
 * code. One lazily created Handler drives the dialog timeouts and is cleared in onDestroy.
 */
package com.teltario.robot.contentprovider.ui.addcontact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.ui.ContactActivity;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.invite.InviteHelper;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewContactActivity extends RobotAvatarActivity {

    private ListView contactListView;
    /**
     * Backing list shared with the adapter. Change it through adapter methods so that the ListView
     * is refreshed.
     */
    private List<ContactItem> contacts;
    private ContactListAdapter adapter;
    private LoadingDialog loadingDialog;
    private Handler handler;

    private String noNetworkText = "";
    private String abnormalNetworkText = "";

    /**
     * Read by loadAccountCredentials from the first matching account. They remain null when no
     * such account exists.
     */
    private String accountName;
    private String cusId;
    private String userTicket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.up_search_contact);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Pan mode shifts the window up for the keyboard instead of resizing the layout, so the
        // list keeps its size.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        UiHelper.setTranslucentStatusBar(this);
        setupToolbar();
        // The toast texts and credentials are loaded here, before any search or invite can happen.
        // Those only start from user input after onCreate returns.
        loadStrings();
        setupSearchBox();
        loadAccountCredentials();

        contactListView = (ListView) findViewById(R.id.listView);
        contacts = new ArrayList<ContactItem>();

        // The adapter gets the same list instance, so contacts and the adapter stay in step.
        adapter = new ContactListAdapter(this, contacts);
        adapter.setActionListener(new ContactActionHandler());
        contactListView.setAdapter(adapter);
    }

    private void loadStrings() {
        noNetworkText = getString(R.string.up_no_network_connection);
        abnormalNetworkText = getString(R.string.up_intertnet_abnormal);
        Log.d("Travel",
                "STRING_NO_NETWORK is:" + noNetworkText + "");
        Log.d ("Travel",
                "STRING_NETWORK_CONNECTION_ABNORMAL is:"
                        + abnormalNetworkText + "");
    }

    /**
     * Shows a new LoadingDialog and, for any timeout other than -1, schedules its dismissal in
     * seconds: 8 posts a dismiss after 8000 ms. Each call replaces the loadingDialog field, so
     * dismissLoadingDialog reaches only the most recent dialog.
     */
    private void showLoadingDialog(final int timeout) {
        loadingDialog = LoadingDialog.show(this, "", "");

        // Created on first use. A Handler built with no arguments binds to the calling thread's
        // looper, so the delayed dismiss runs on that thread.
        if (handler == null)
            handler = new Handler();

        // -1 keeps the dialog until it is dismissed explicitly
        if (timeout != -1) {
            // The runnable calls dismissLoadingDialog when it fires, so it closes whichever dialog
            // is current at that moment.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            }, timeout * 1000);
        }
    }

    /**
     * Only null is checked, so a dialog that was already dismissed is passed to dismiss again.
     */
    private void dismissLoadingDialog(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages drops the pending auto-dismiss timers, so none runs
        // after the activity is destroyed. The open dialog is then closed directly.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        dismissLoadingDialog();
    }

    /**
     * Uses the first account of the fixed type and reads its cached tokens. peekAuthToken returns
     * only a token already cached, without prompting or going to the network, and gives null when
     * none is stored.
     */
    private void loadAccountCredentials(){
        AccountManager accountManager = AccountManager.get(NewContactActivity.this);
        Account[] account = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (account.length > 0){
            accountName = account[0].name;
            cusId = accountManager.peekAuthToken(account[0], "cusid");
            userTicket = accountManager.peekAuthToken(account[0], "userticket");
        }
    }

    /**
     * Sets up the toolbar. The back icon finishes the activity, the title text is set, and the
     * search and setting icons are hidden. Each view is null-checked, so a layout missing one of
     * them still loads.
     */
    private void setupToolbar() {
        Drawable backIcon = UiHelper.scaledDrawable(NewContactActivity.this, R.drawable.up_asus_toby_icon_back, R.dimen.common_action_bar_navigate_icon_width);
        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        if (toolbarLayout != null) {
            ImageView navigateIcon = (ImageView)toolbarLayout.findViewById(R.id.navigate_icon);
            if (navigateIcon != null) {
                navigateIcon.setImageDrawable(backIcon);
                navigateIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            TextView toolbarText = (TextView)findViewById (R.id.toolbar_title);
            if(toolbarText != null){
                toolbarText.setText(getString(R.string.up_newcontact_toolbar_title));
            }

            ImageView searchIcon = (ImageView)toolbarLayout.findViewById(R.id.search_icon);
            if (searchIcon != null) {
                searchIcon.setVisibility(View.GONE);
            }

            ImageView settingIcon = (ImageView)toolbarLayout.findViewById(R.id.setting_icon);
            if (settingIcon != null) {
                settingIcon.setVisibility(View.GONE);
            }
        }
    }

    private void setupSearchBox() {

        EditText searchEditText = (EditText)findViewById(R.id.search_box); // input box
        if(searchEditText != null) {
            searchEditText.setHint(getResources().getString (R.string.up_searchpage_hint_text));
            // ARGB white at alpha 0x66 of 0xFF, which is about 40% opaque.
            searchEditText.setHintTextColor (0x66ffffff);

            int searchIconResId = R.drawable.up_asus_toby_icon_search;
            // Places the search icon at the left edge of the field, sized to the drawable's
            // intrinsic bounds.
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(getResources(), searchIconResId, null),
                    null,
                    null,
                    null);

            searchEditText.setOnEditorActionListener (editorActionListener);
        }

    }

    /**
     * Starts a search when the keyboard's Done action fires and the network is available, and
     * otherwise only shows a toast. It returns true for every action, so the editor treats all of
     * them as handled, not just Done.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener(){

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event){

            InputMethodManager imm = (InputMethodManager)NewContactActivity.this.getSystemService (Context.INPUT_METHOD_SERVICE);

            // Masking with IME_MASK_ACTION strips the flag bits, so the switch sees only the
            // action id.
            switch (actionId & EditorInfo.IME_MASK_ACTION){
                case EditorInfo.IME_ACTION_DONE:
                    if (UiHelper.isNetworkAvailable(NewContactActivity.this)) {
                        EditText editText = (EditText)findViewById(R.id.search_box);
                        String userInput = editText.getText().toString();

                        searchContacts (userInput);

                        // The keyboard is hidden only after a search is started. In the no-network
                        // branch it stays open.
                        imm.hideSoftInputFromWindow (v.getWindowToken (), 0);
                    } else {
                        Toast.makeText(NewContactActivity.this, R.string.common_no_network_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * Clears the previous results before starting a new search. Server rows are added when the
     * response listener fires, and in ContactActivity.legacyToolbarMode three sample rows are
     * appended straight after the request is made.
     */
    private void searchContacts(String keyword) {

        adapter.clearItems();

        Log.d("NewContactActivity", "userInput is: " + keyword);

        searchContactsFromServer(cusId,keyword);

        if(ContactActivity.legacyToolbarMode){
            insertFakeContacts(keyword);
        }
    }

    /**
     * Adds three sample items named Sample1 to Sample3, with nicknames made from the keyword plus
     * the index: keyword "ann" gives ann1, ann2 and ann3.
     */
    private void insertFakeContacts(String searchKeyword) {
        Log.d("", "Execute insertFakeUserList");

        String[] nickName = new String[]{
                ""+searchKeyword,
                ""+searchKeyword,
                ""+searchKeyword
        };

        // The placeholder drawable is encoded to JPEG once at quality 100, the highest setting.
        // Every sample item shares those bytes but gets its own Bitmap decoded from them.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.up_human);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapBytes = bos.toByteArray();

        for(int i=0; i<nickName.length; i++) {

            ContactItem contact = new ContactItem();

            String name = "Sample"+(i+1);
            String nickname = nickName[i]+(i+1);
            contact.setName(name);
            contact.setNickname(nickname);
            contact.setAvatarBytes(bitmapBytes);
            contact.setAvatar(BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
            contact.setRelation(getDefaultRelation(name));

            adapter.addItem(contact);
        }
    }

    /**
     * Ignores name and returns NORELATIONSHIP, so every sample row shows the add icon.
     */
    private int getDefaultRelation (String name) {

        return ContactRelation.NORELATIONSHIP.getRelation ();
    }

    /**
     * Sends the keyword with the customer id and user ticket through the person API, and the
     * listener below parses the reply. An ArServerException is only printed, so in that case no
     * server rows are added and no toast is shown.
     */
    private void searchContactsFromServer (String customerId, String searchKeyword) {
        Log.d ("", "searchNewContactFromServer");

        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener () {

            @Override
            public void onProgress (Integer... progress) {
            }

            @Override
            public void onResponse (Bundle response) {

                // A null bundle is ignored without any message.
                if (response == null)
                    return;

                int responseState = response.getInt ("http_response_state");
                String responseJson = response.getString ("response");
                Log.d ("TAG", "responseCode is: " + responseState);
                Log.d("TAG", "response is: " + responseJson);
                // Only HTTP state 200 with a body is parsed. Any other state, or a missing body,
                // shows the no-match toast.
                if (responseState == 200 && responseJson != null) {
                    try {
                        JSONObject jsonObject = new JSONObject (responseJson);

                        // getString throws JSONException when "status" is absent, so such a reply
                        // falls through to the no-match toast.
                        String status = jsonObject.getString ("status");
                        JSONArray jsonArray = jsonObject.getJSONArray ("rows");

                        // Each row must carry uid, userid, nickname, photo and an integer
                        // contact_status. A missing or mistyped field throws and ends the loop,
                        // and rows already added before it stay in the list.
                        for (int i = 0;i < jsonArray.length (); i++) {
                            JSONObject obj = jsonArray.getJSONObject (i);
                            String uid = obj.getString ("uid");
                            String userid = obj.getString ("userid");
                            String nickname = obj.getString ("nickname");
                            String photo = obj.getString ("photo");
                            int contact_status = obj.getInt ("contact_status");

                            ContactItem contactItem = new ContactItem ();
                            contactItem.setUid (uid);
                            // The name is set from the local accountName, so the row's displayed
                            // text comes from nickname.
                            contactItem.setName (accountName);
                            contactItem.setNickname (nickname);
                            // contact_status becomes the relation, which selects the row's
                            // controls in the adapter's bindItem.
                            contactItem.setRelation (contact_status);

                            // The item is listed before its avatar exists, so the row shows the
                            // placeholder until its AvatarLoadTask finishes.
                            adapter.addItem (contactItem);

                            // One task is started per row, with photo used as the image URL.
                            new AvatarLoadTask (photo, contactItem, adapter).execute ();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace ();
                        Toast.makeText (NewContactActivity.this, R.string.up_no_matching_contact, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText (NewContactActivity.this, R.string.up_no_matching_contact, Toast.LENGTH_SHORT).show();
                }
            }
        };

        try {
            new ArServerHelper(this).getPersonApi().searchContact(customerId, searchKeyword, userTicket, progressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes one avatar in doInBackground, which runs off the UI thread, then
     * passes it to the adapter in onPostExecute on the UI thread. Any exception, such as a
     * malformed URL or a failed connection, is swallowed and leaves avatar null, so the
     * placeholder stays.
     */
    class AvatarLoadTask extends AsyncTask<Object, Object, Object> {
        private String url;
        private ContactItem item;
        private ContactListAdapter adapter;
        private Bitmap avatar;

        public AvatarLoadTask (String url, ContactItem item, ContactListAdapter adapter) {
            this.url = url;
            this.item = item;
            this.adapter = adapter;
        }

        @Override
        protected Object doInBackground (Object... params) {
            try {
                avatar = BitmapFactory.decodeStream (new URL (url).openConnection ().getInputStream ());
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute (Object o) {
            if (null != avatar) {
                // updateAvatar stores the bitmap on the item and refreshes, so it appears even if
                // the row has moved since the task started.
                adapter.updateAvatar (item, avatar);
            }
        }
    }

    /**
     * Each action shows a loading dialog, sends cusId, the row's uid and userTicket to
     * InviteHelper, and reacts to the result code in the callback. Only onAddContact checks for
     * network first. The others use an 8-second dialog timeout and report failures through toasts.
     */
    class ContactActionHandler implements ContactListAdapter.ContactActionListener {

        @Override
        public void onAddContact (final ContactItem item, final int position) {
            if (UiHelper.isNetworkAvailable(NewContactActivity.this)) {

                showLoadingDialog(-1);

                String userId = cusId;
                String contactId = item.getUid();
                String userCredentials = userTicket;

                InviteHelper.sendInvite (NewContactActivity.this, userId, contactId, userCredentials, new InviteHelper.InviteCallback () {
                    @Override
                    public void onResult (int result) {

                        // On OperationComplete the open dialog is replaced by one that closes
                        // itself after 15 seconds, and the row at the captured position is
                        // removed.
                        if (result == InviteHelper.ResultCode.OperationComplete.getValue ()) {
                            dismissLoadingDialog();
                            showLoadingDialog(15);
                            adapter.removeItem(position);
                        }
                        else if (result == 1) {
                            dismissLoadingDialog();
                        }
                    }
                });
            } else {
                Toast.makeText(NewContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancelInvite (final ContactItem item, final int position) {
            // The dialog closes itself after 8 seconds if the callback has not dismissed it by
            // then.
            showLoadingDialog(8);

            String userId = cusId;
            String contactId = item.getUid();
            String userCredentials = userTicket;

            InviteHelper inviteHelper = new InviteHelper ();
            inviteHelper.cancelInvite (NewContactActivity.this, userId, contactId, userCredentials, new InviteHelper.InviteCallback () {
                @Override
                public void onResult (int r) {

                    // Success removes the row. NetWorkError shows the no-network text, and any
                    // other code shows the abnormal-network text and keeps the row. The dialog is
                    // dismissed in every case.
                    if (r == InviteHelper.ResultCode.Success.getValue ()) {
                        adapter.removeItem (position);
                    } else if (r == InviteHelper.ResultCode.NetWorkError.getValue ()) {
                        Toast.makeText(NewContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewContactActivity.this, abnormalNetworkText, Toast.LENGTH_SHORT).show();
                    }

                    dismissLoadingDialog();
                }
            });
        }

        @Override
        public void onAcceptInvite (final ContactItem item, final int position) {
            showLoadingDialog(8);

            String userId = cusId;
            String contactId = item.getUid();
            String userCredentials = userTicket;

            InviteHelper inviteHelper = new InviteHelper ();
            // Result handling is the same as in onCancelInvite, with acceptInvite as the request.
            inviteHelper.acceptInvite (NewContactActivity.this, userId, contactId, userCredentials, new InviteHelper.InviteCallback () {
                @Override
                public void onResult (int r) {

                    if (r == InviteHelper.ResultCode.Success.getValue ()) {
                        adapter.removeItem (position);
                    } else if (r == InviteHelper.ResultCode.NetWorkError.getValue ()) {
                        Toast.makeText(NewContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewContactActivity.this, abnormalNetworkText, Toast.LENGTH_SHORT).show();
                    }

                    dismissLoadingDialog();
                }
            });
        }

        @Override
        public void onRejectInvite ( final ContactItem item, final int position) {
            showLoadingDialog(8);

            String userId = cusId;
            String contactId = item.getUid();
            String userCredentials = userTicket;

            InviteHelper inviteHelper = new InviteHelper ();
            inviteHelper.rejectInvite (NewContactActivity.this, userId, contactId, userCredentials, new InviteHelper.InviteCallback () {
                @Override
                public void onResult (int r) {

                    if (r == InviteHelper.ResultCode.Success.getValue ()) {
                        adapter.removeItem (position);
                    } else if (r == InviteHelper.ResultCode.NetWorkError.getValue ()) {
                        Toast.makeText(NewContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewContactActivity.this, abnormalNetworkText, Toast.LENGTH_SHORT).show();
                    }

                    // This extra refresh redraws the list on the error outcomes as well, where
                    // removeItem has not run.
                    adapter.notifyDataSetChanged();
                    dismissLoadingDialog();
                }
            });
        }

        @Override
        public void onUnblockContact ( final ContactItem item, final int position) {
            showLoadingDialog(8);

            String userId = cusId;
            String contactId = item.getUid();
            String userCredentials = userTicket;

            InviteHelper inviteHelper = new InviteHelper ();
            // Unblocking is sent as reInvite. On success the row is removed, the same way as the
            // other actions.
            inviteHelper.reInvite (NewContactActivity.this, userId, contactId, userCredentials, new InviteHelper.InviteCallback () {
                @Override
                public void onResult (int r) {

                    if (r == InviteHelper.ResultCode.Success.getValue ()) {
                        adapter.removeItem (position);
                    } else if (r == InviteHelper.ResultCode.NetWorkError.getValue ()) {
                        Toast.makeText(NewContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewContactActivity.this, abnormalNetworkText, Toast.LENGTH_SHORT).show();
                    }

                    dismissLoadingDialog();
                }
            });
        }
    }

}
