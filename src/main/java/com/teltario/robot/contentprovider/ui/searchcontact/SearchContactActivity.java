/*
 * Shows a searchable list of contacts read from the contacts content provider and lets the user
 * answer or withdraw invitations from each row. onCreate reads the account's cusid and userticket
 * tokens, loads strings, builds the toolbar, search box and list, then fills the list.
 * loadContacts, loadAllContacts, readCursor and parseContacts rebuild one contacts list that the
 * adapter shows directly. Each edit in the search box re-queries with the typed text, and a
 * sync-done event from the event bus reloads with the last keyword. Row taps open the profile
 * screen, and the adapter's invite controls call back into ContactActionHandler, which calls
 * InviteHelper and then updates the list and the loading dialog.
 */
package com.teltario.robot.contentprovider.ui.searchcontact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.ui.contactprofile.NewContactProfileActivity;
import com.teltario.robot.contentprovider.ui.invite.InviteHelper;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchContactActivity extends RobotAvatarActivity {

    private SearchContactAdapter adapter;
    /**
     * Last text typed in the search box, kept so reloads after a sync or an accepted invite keep
     * the same filter; empty means every row.
     */
    private String keyword = "";
    private ListView listView;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place and
     * never reassigned.
     */
    private List<ContactItem> contacts;
    /**
     * Static, so it outlives this instance; it stays empty when no matching account exists.
     */
    private static String cusId = "";
    /**
     * Stays null when no matching account exists.
     */
    private String userTicket;

    private LoadingDialog loadingDialog;
    /**
     * Created on the first showLoading call; onDestroy drops its pending callbacks.
     */
    private Handler handler;

    private String titleText;
    private String hintText;
    private String noNetworkText;
    private String networkErrorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.up_search_contact);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        contacts = new ArrayList<>();

        // Strings must load before initViews, because initToolbar and initSearchBox read titleText
        // and hintText. initViews must run before loadContacts, which uses listView.
        loadAccountTokens();
        loadStrings();
        initViews();
        loadContacts(true, "");

        // Counts every provider row regardless of relation. Only when that count is zero and a
        // sync is running does a dialog appear, for at most 8 seconds; the SyncDoneEvent handler
        // can close it sooner.
        if (getLocalContactCount() == 0) { //自動匯入進行中時, 顯示loading
            Log.d("Travel", "SyncContacts.checkStartSync() is: " + ContactsSyncer.isSyncing());
            if (ContactsSyncer.isSyncing()) {
                showLoading(8);
            }
        }
    }

    /**
     * 取得本機通訊錄數量
     */
    private int getLocalContactCount() {
        Cursor cursor;
        Uri URI_CONTENT_PROVIDER_CONTACTS = ContentUris2.Contacts.contentUri;
        String projection[] = new String[]{
                "uid",
                "user_id",
                "user_name",
                "name",
                "contacts_status"
        };
        // The projection only limits columns; getCount still counts all rows, and a null cursor
        // counts as 0.
        cursor = getContentResolver().query(URI_CONTENT_PROVIDER_CONTACTS, projection, null, null, null);
        if (cursor == null) return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so sync-done events posted while the
        // activity is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ContactsSyncer.SyncDoneEvent event) { //收到自動匯入完成的訊息時
        Log.d("Travel", "Receive FinishSyncContactsEvent");
        dismissLoading();
        loadContacts(false, keyword);
    }

    private void loadStrings() {
        titleText = getString(R.string.up_searchpage_toolbar_title);
        hintText = getString(R.string.up_searchpage_hint_text);
        noNetworkText = getString(R.string.up_no_network_connection);
        networkErrorText = getString(R.string.up_intertnet_abnormal);

        Log.d("Travel", "STRING_TITLE is:" + titleText);
        Log.d("Travel", "STRING_NO_NETWORK is:" + noNetworkText);
        Log.d("Travel", "STRING_NETWORK_CONNECTION_ABNORMAL is:" + networkErrorText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops pending auto-dismiss runnables so none run after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void loadAccountTokens() {
        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of this type is used. peekAuthToken returns a cached token or
        // null and never prompts the user.
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }
    }

    private void initViews() {
        UiHelper.setTranslucentStatusBar(this);

        initToolbar();
        initSearchBox();

        listView = (ListView) findViewById(R.id.listView);

        // The position is passed to openContactProfile, which reads the same row from the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {    //Listview 那背的按下事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("God", "(SearchContactActivity) Listview onItem click");
                openContactProfile(position);
            }
        });

    }

    /**
     * timeSec is seconds. -1 means no timer; 8 posts dismissLoading after 8000 ms. Each call
     * stores its new dialog in loadingDialog, and dismissLoading closes the one stored there.
     */
    private void showLoading(int timeSec) {
        loadingDialog = LoadingDialog.show(this, "", "");

        if (handler == null) {
            handler = new Handler();
        }

        if (timeSec != -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            }, timeSec * 1000);
        }
    }

    /**
     * Does nothing before the first showLoading call.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void initToolbar() {
        // The back icon is scaled to the navigate icon width dimension before it is set.
        Drawable backIcon = UiHelper.scaledDrawable(this, R.drawable.up_asus_toby_icon_back, R.dimen.common_action_bar_navigate_icon_width);

        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        if (toolbar != null) {
            ImageView image = (ImageView) toolbar.findViewById(R.id.navigate_icon);
            if (image != null) {
                image.setImageDrawable(backIcon);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            // The title is looked up from the activity's root view, not from inside the toolbar.
            TextView titleView = (TextView) findViewById(R.id.toolbar_title);
            if (titleView != null) {
                titleView.setText(titleText);
            }
            image = (ImageView) toolbar.findViewById(R.id.search_icon);
            if (image != null) {
                image.setVisibility(View.GONE);
            }
            image = (ImageView) toolbar.findViewById(R.id.setting_icon);
            if (image != null) {
                image.setVisibility(View.GONE);
            }
        }
    }

    private void initSearchBox() {
        EditText searchBox = (EditText) findViewById(R.id.search_box);
        if (searchBox != null) {
            searchBox.setHint(hintText);
            // ARGB int: white with alpha 0x66 (102 of 255, about 40 percent).
            searchBox.setHintTextColor(0x66FFFFFF);

            //放大鏡icon
            Drawable searchIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.up_asus_toby_icon_search, null);
            searchBox.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);

            searchBox.addTextChangedListener(searchWatcher);
        }
    }

    /**
     * 文字編輯變化
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The keyword is stored before the reload so later reloads reuse it. This runs on
            // every edit, so each keystroke triggers a new query.
            keyword = s.toString();
            loadContacts(false, s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * When loadAll is true, every contact is loaded and keyword is ignored. The list is cleared
     * and the adapter notified before querying, so the ListView never holds a count larger than
     * the list.
     */
    private void loadContacts(Boolean loadAll, String keyword) {
        contacts.clear();

        if (adapter == null) {
            adapter = new SearchContactAdapter(getBaseContext(), contacts);
            adapter.setActionListener(new ContactActionHandler());
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }


        Uri URI_CONTACT = ContentUris2.Contacts.contentUri;

        // loadAll, or an empty keyword, goes to loadAllContacts, which queries with no selection
        // and no sort order.
        if (loadAll) {
            loadAllContacts();
        } else {
            if (TextUtils.equals(keyword, "")) {
                loadAllContacts();
            } else {
                // For example, "ann" becomes "%ann%" and is bound twice. It matches "Joanne" in
                // either name or user_id, ignoring case, and results are sorted by name ascending.
                keyword = "%" + keyword + "%";
                Cursor cursor = getContentResolver().query(URI_CONTACT, null, "name like ? COLLATE NOCASE OR user_id like ? COLLATE NOCASE", new String[]{keyword, keyword}, "name ASC");
                readCursor(cursor);
            }
        }
    }

    private void loadAllContacts() {
        contacts.clear();

        Uri URI_CONTACT = ContentUris2.Contacts.contentUri;
        Cursor cursor = getContentResolver().query(URI_CONTACT, null, null, null, null);
        readCursor(cursor);
    }

    private void readCursor(Cursor cursor) {
        // moveToFirst is false for an empty result, so parseContacts, and with it dismissLoading,
        // runs only when there is at least one row. An empty result leaves the dialog to its
        // timer. The cursor is closed in both cases.
        if (cursor != null && cursor.moveToFirst()) {
            parseContacts(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Linear search of the current list by uid, returning -1 if no row matches. The cancel and
     * reject callbacks use it to find their row after the list may have changed.
     */
    private int indexOfUid(String uid) {
        for (int i = 0; i < contacts.size(); i++) {
            if (TextUtils.equals(contacts.get(i).getUid(), uid)) {
                return i;
            }
        }
        return -1;
    }

    private void parseContacts(Cursor cursor) {
        // A do-while works here because readCursor has already moved to the first row.
        // getColumnIndexOrThrow throws if a column is missing.
        do {
            String uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
            String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            String nickname = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
            String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int isContact = cursor.getInt(cursor.getColumnIndexOrThrow("contacts_status"));

            // When the name column is null or empty, user_name is shown instead.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = nickname;
            }

            ContactItem contact = new ContactItem();
            contact.setUid(uid);
            contact.setName(userId);
            contact.setRelation(isContact);
            contact.setNickname(nickname);
            contact.setPhoneNumber(phoneNumber);

            // Rows with any other relation value are skipped, so the list can be shorter than the
            // cursor.
            if (isContact == ContactRelation.ISCONTACT.getRelation()
                    || isContact == ContactRelation.INVITE.getRelation()
                    || isContact == ContactRelation.OTHERINVITE.getRelation()) {
                contacts.add(contact);
            }
        } while (cursor.moveToNext());

        if (adapter == null) {
            adapter = new SearchContactAdapter(getBaseContext(), contacts);
            adapter.setActionListener(new ContactActionHandler());
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Closes the dialog from showLoading once rows have been parsed.
        dismissLoading();
    }

    //==========按下聯絡人那一欄

    public void openContactProfile(int position) {
        // Negative positions are ignored.
        if (position >= 0) {

            ContactItem contact = adapter.getContact(position);

            String UID = contact.getUid();
            String userId = contact.getName();
            String userName = contact.getPhoneNumber();
            String nickName = contact.getPhoneNumber();
            int isContact = contact.getRelation();
            byte[] byteArray = contact.getAvatarBytes();

            Log.d("God", "user ID is: " + userId + " & isContact is: " + isContact);

            // Only rows with a non-empty user_id open a profile. Both username and nickname carry
            // the row's display text.
            if (!userId.equals("")) {

                Intent intent = new Intent(this, NewContactProfileActivity.class);
                intent.putExtra("UID", UID);
                intent.putExtra("user_id", userId);
                intent.putExtra("username", userName);
                intent.putExtra("nickname", nickName);
                intent.putExtra("IS_CONTACT", isContact);
                intent.putExtra("BYTE_PHOTO", byteArray);
                // If a profile activity is already in the task, the activities above it are closed
                // and it receives this intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
        }
    }

    //==========Add Button按鈕
    class ContactActionHandler implements SearchContactAdapter.InviteActionListener {
        @Override
        public void acceptInvite(String invitedUid, final int position) {
            // The 8-second timer closes the dialog even if the callback never arrives.
            showLoading(8);

            final String fcusid = cusId;

            InviteHelper inviteHelper = new InviteHelper();

            inviteHelper.acceptContact(SearchContactActivity.this, fcusid, invitedUid, userTicket, new InviteHelper.InviteCallback() {

                @Override
                public void onResult(int code) {
                    // Network errors and all other failures show different messages, and each
                    // closes the dialog itself.
                    if (code == InviteHelper.ResultCode.Success.getValue()) {
                        // Accepting changes the row's relation rather than removing it, so the
                        // list is reloaded with the current search text. parseContacts closes the
                        // dialog when rows come back.
                        loadContacts(false, keyword);
                    } else if (code == InviteHelper.ResultCode.NetWorkError.getValue()) {
                        Toast.makeText(SearchContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    } else {
                        Toast.makeText(SearchContactActivity.this, networkErrorText, Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                }
            });
        }

        @Override
        public void cancelInvite(String invitedUid, final int position) {
            showLoading(8);
            // The row's uid is captured now because the list can be reloaded before the callback
            // runs. By then the position may point to a different row.
            final String rowUid = adapter.getContact(position).getUid();

            final String fcusid = cusId;

            InviteHelper inviteHelper = new InviteHelper();

            inviteHelper.cancelInvite(SearchContactActivity.this, fcusid, invitedUid, userTicket, new InviteHelper.InviteCallback() {

                @Override
                public void onResult(int code) {
                    if (code == InviteHelper.ResultCode.Success.getValue()) {
                        // The row is found again by uid. If a new search has already dropped it,
                        // nothing is removed.
                        int index = indexOfUid(rowUid);
                        if (index >= 0) {
                            adapter.removeContact(index);
                        }
                    } else if (code == InviteHelper.ResultCode.NetWorkError.getValue()) {
                        Toast.makeText(SearchContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SearchContactActivity.this, networkErrorText, Toast.LENGTH_SHORT).show();
                    }
                    // Every result code, including failures, refreshes the list and closes the
                    // dialog.
                    adapter.notifyDataSetChanged();
                    dismissLoading();
                }
            });
        }

        @Override
        public void rejectInvite(String invitedUid, final int position) {
            showLoading(8);
            // Same capture as in cancelInvite: the uid is read now and looked up again when the
            // result arrives.
            final String rowUid = adapter.getContact(position).getUid();
            final String fcusid = cusId;

            InviteHelper inviteHelper = new InviteHelper();

            inviteHelper.rejectInvite(SearchContactActivity.this, fcusid, invitedUid, userTicket, new InviteHelper.InviteCallback() {

                @Override
                public void onResult(int code) {
                    if (code == InviteHelper.ResultCode.Success.getValue()) {
                        // Only the row that still carries the captured uid is removed.
                        int index = indexOfUid(rowUid);
                        if (index >= 0) {
                            adapter.removeContact(index);
                        }
                    } else if (code == InviteHelper.ResultCode.NetWorkError.getValue()) {
                        Toast.makeText(SearchContactActivity.this, noNetworkText, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SearchContactActivity.this, networkErrorText, Toast.LENGTH_SHORT).show();
                    }
                    adapter.notifyDataSetChanged();
                    dismissLoading();
                }
            });
        }
    }
}
