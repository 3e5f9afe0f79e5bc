/*
 * Shows the people attached to the robot account with their authority levels, and lets the user
 * switch a member between common and advanced rights or remove a member. onCreate reads tokens
 * from the first matching device account, starts a family sync and starts a CursorLoader.
 * populateMembers turns the loader's rows into PersonInfo objects, moves the current user to the
 * top and hands the list to a fresh adapter with header placeholders. The activity and the adapter
 * share one members list, so list positions index it directly. Change and delete requests go
 * through ChangeAuthorityUtils, and an AuthorityEvent on the event bus shows or hides a blocking
 * progress dialog while the activity is started.
 */
package com.teltario.robot.avatar.authoritymanage.cn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityLevel;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.family.FamilySyncManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CNAuthoActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    private ListView listView = null;
    private AuthorityListAdapter adapter;
    /**
     * Shared with the adapter by reference, so after a load it also holds the separator
     * placeholders.
     */
    private ArrayList<PersonInfo> members = new ArrayList<>();
    private ProgressDialog progressDialog = null;

    /**
     * These are filled from the account's auth tokens and stay empty strings when no account of
     * the type exists.
     */
    private String cusId = "";
    private String robotUid = "";
    private String userTicket = "";
    /**
     * Holds the change dialog's radio choice, true for advanced and false for common; it is set
     * when the dialog opens and by modeChangeListener, and read when OK is pressed.
     */
    private boolean advancedMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_autho_cn_activity);
        setStatusBarColor("#1d249d");
        ImageButton back_btn = (ImageButton) findViewById(R.id.robot_actionbar_back);
        back_btn.getDrawable().setColorFilter(Color.parseColor("#0bafec"), PorterDuff.Mode.SRC_ATOP);
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CNAuthoActivity.this.finish();

            }
        });

        // Must run before syncFamily and setupListView, which read robotUid and cusId.
        loadAccountTokens();

        syncFamily();

        ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CNAuthoActivity", "Press info button");
                showDescriptionDialog();
            }
        });

        setupListView();

        // Not cancelable by back press or an outside touch, so it stays up until an AuthorityEvent
        // with enabled false dismisses it.
        progressDialog = new ProgressDialog(this, R.style.Custom_ProgressDialog);

        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private void setStatusBarColor(String color) {
        /***** for >=lollipop version ****/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Because registration lasts only from onStart to onStop, progress events posted while the
        // activity is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(AuthorityEvent event) {
        if(event != null) {
            if(event.enabled) {
                Log.d("test_20170830", "show progress bar");
                progressDialog.show();
            } else {
                Log.d("test_20170830", "hide progress bar");
                progressDialog.dismiss();
            }
        }
    }

    private void syncFamily() {
        FamilySyncManager mgr = new FamilySyncManager(getBaseContext());
        mgr.syncFamily(robotUid, new FamilySyncManager.SyncCallback() {
            @Override
            public void onSyncResult(int status) {
                // Only status 2 is logged; other statuses and photo downloads are ignored.
                if(status == 2){
                    Log.d("CNAuthoActivity", "Sync family finished");
                }
            }

            @Override
            public void onPhotoDownloaded(String uuid) {

            }
        });
    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);

        // When a loader with this id already exists, for example after a configuration change,
        // initLoader reuses it and delivers its last result again instead of querying anew.
        getSupportLoaderManager().initLoader(1941, null, this);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("CNAuthoActivity", "long press");
                // Positions index members directly. The adapter shares this list, so separator
                // placeholders occupy indices too; they are skipped.
                if( members!=null && position >=0 && position < members.size()
                        && adapter.getItemViewType(position) == 0) {
                    // Superadmin members cannot be deleted; returning true consumes the long press
                    // in every case, so no item click follows it.
                    if(members.get(position).getAuthority() !=
                            AuthorityLevel.SUPERADMIN.getValue()) {
                        showDeleteDialog(position);
                    }
                }

                return true;
            }
        });

        // This first adapter is built on the still-empty list; populateMembers replaces it once
        // data arrives, and the long-press check reads whichever adapter is current, since the
        // separator positions are shared statically.
        adapter = new AuthorityListAdapter(this, members, cusId);
    }

    private void loadAccountTokens() {
        AccountManager am = AccountManager.get(this);
        // Only the first account of this type is used.
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            cusId = am.peekAuthToken(accounts[0], "cusid");
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Column order matters because populateMembers reads by index: 0 uid, 1 useruuid, 2
        // user_id, 3 user_name, 4 is_admin, 5 aliasname. Rows are ordered by is_admin descending,
        // then by user_name.
        return new CursorLoader(
                this, ContentUris2.AuthorityManagementContacts.contentUri,
                new String[]{"uid", "useruuid", "user_id", "user_name", "is_admin", "aliasname"},
                "robotuid =?",
                new String[]{robotUid},
                "is_admin DESC, user_name ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateMembers(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void populateMembers(Loader<Cursor> loader, Cursor cursor) {
        // Clearing the shared list also drops the previous load's separator placeholders before
        // refreshAdapter adds new ones.
        members.clear();
        if (cursor.getCount() > 0) {
            Log.d("Testing", "onLoadFinished swap cursor, cursor.getCount()>0");
            cursor.moveToFirst();
            do {
                String uid = cursor.getString(0);
                String userUUID = cursor.getString(1);
                String userName = cursor.getString(2);
                String account = cursor.getString(3);
                int authority = cursor.getInt(4);
                // Load the member's photo
                Bitmap userPhotoBitmap = null;
                // One extra query per member on the same content URI fetches the photo blob by
                // useruuid; only the first matching row is decoded, and a missing row or blob
                // leaves the photo null, so the adapter shows the default image.
                Cursor cPhoto = getContentResolver().query(ContentUris2.AuthorityManagementContacts.contentUri,
                        new String[]{"photo_blob"}, "useruuid =?",
                        new String[]{userUUID}, null);
                if (cPhoto != null) {
                    if (cPhoto.moveToFirst()) {
                        byte[] blob = cPhoto.getBlob(0);
                        if (blob != null) {
                            userPhotoBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        }
                    }
                    cPhoto.close();
                }

                String userId = cursor.getString(5);
                // Fields are filled by column index: uid becomes the name, useruuid the phone,
                // user_name the email, and aliasname the user id.
                PersonInfo p = new PersonInfo();
                p.setName(uid);
                p.setPhone(userUUID);
                p.setEmail(account);
                p.setPhoto(userPhotoBitmap);
                p.setAuthority(authority);
                p.setUserId(userId);
                members.add(p);
            } while (cursor.moveToNext());
        } else {
            Log.d("Testing", "onLoadFinished swap cursor, cursor.getCount()<=0");
        }

        // Order matters: the current user, matched by the uid column against cusId, moves to the
        // top first and the separators are inserted afterwards, so that user lands at position 1
        // under the self header.
        moveCurrentUserToTop();
        adapter = new AuthorityListAdapter(this, members, cusId);
        adapter.setItemButtonListener(new ListItemButtonListener());
        listView.setAdapter(adapter);

        refreshAdapter();
    }

    // current user is moved to top of the list
    private void moveCurrentUserToTop() {
        for(int i =0; i< members.size(); i++) {
            if(TextUtils.equals(cusId, members.get(i).getName())) {
                PersonInfo tmpPerson = members.get(i);
                members.remove(i);
                members.add(0, tmpPerson);
                return;
            }
        }
    }

    private void refreshAdapter() {
        adapter.resetSeparators();
        adapter.addSelfSeparator(0);

        // The self header is already inserted, so the size counts it: with two members the size is
        // 3 and the other header goes at index 2 between them; with one member the size is 2 and
        // no other header is added; with no members only the self header remains.
        if (members.size() >= 3)
            adapter.addOtherSeparator(2);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button behaves like back.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void showChangeAuthorityDialog(PersonInfo person) {
        final PersonInfo p = person;
        // Keeps the text before the first '@', or the whole string when there is none; the email
        // field holds the user_name column.
        final String account = person.getEmail().split("@")[0];

        AuthorityDialog dialog = new AuthorityDialog(this);
        dialog.setCustomLayout(R.layout.robot_autho_cn_dialog_select_authority);
        dialog.setTitleRes(R.string.robot_autho_dialog_change_permission);
        dialog.setPositiveButton(R.string.robot_autho_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Superadmin and admin both count as advanced. For example, for a common user with
                // advanced chosen, userAuth is false and advancedMode is true, so set_admin is
                // requested; an unchanged choice sends no request.
                boolean userAuth =
                        (p.getAuthority() == AuthorityLevel.SUPERADMIN.getValue())
                        || (p.getAuthority() == AuthorityLevel.ADMIN.getValue());
                // request a change only when the selected auth level differs
                if(userAuth != advancedMode) {
                    if(advancedMode) {
                        ChangeAuthorityUtils.getInstance().applyAuthorityChange(CNAuthoActivity.this, robotUid,
                                p.getPhone(), p.getName(), account, p, "set_admin", userTicket);
                    } else {
                        ChangeAuthorityUtils.getInstance().applyAuthorityChange(CNAuthoActivity.this, robotUid,
                                p.getPhone(), p.getName(), account, p, "set_common_user", userTicket);
                    }
                }

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.robot_autho_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // set default selected item
        RadioGroup group = (RadioGroup) dialog.getCustomView().findViewById(R.id.rBtn_group);

        // The default is checked before the listener is attached, so advancedMode is set here
        // directly; a user at COMMONUSER starts on the first button and every other level starts
        // on the second.
        if(p.getAuthority() == AuthorityLevel.COMMONUSER.getValue()) {
            ((RadioButton) group.getChildAt(0)).setChecked(true);
            advancedMode = false;
        } else {
            ((RadioButton) group.getChildAt(1)).setChecked(true);
            advancedMode = true;
        }

        group.setOnCheckedChangeListener(modeChangeListener);

        dialog.show();
    }

    private void showDescriptionDialog() {
        AuthorityDialog dialog = new AuthorityDialog(this);
        // setCustomLayout must come before getCustomView, which returns null until a layout has
        // been inflated.
        dialog.setCustomLayout(R.layout.robot_autho_cn_dialog_authority_description);
        dialog.setTitleRes(R.string.robot_autho_cn_permission_description_title_v2);
        dialog.setNeutralButton(R.string.robot_off, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        View v = dialog.getCustomView();
        TextView text1_1 = (TextView) v.findViewById(R.id.text1_1);
        text1_1.setText("1. " + getResources().getString(R.string.robot_drawer_member));
        TextView text1_2 = (TextView) v.findViewById(R.id.text1_2);
        text1_2.setText("2. " + getResources().getString(R.string.robot_settings_scan_homemap));
        TextView text1_3 = (TextView) v.findViewById(R.id.text1_3);
        text1_3.setText("3. " + getResources().getString(R.string.robot_settings_regular_patrol));
        TextView text1_4 = (TextView) v.findViewById(R.id.text1_4);
        text1_4.setText("4. " + getResources().getString(R.string.robot_tutorial_parentcontrol_title));

        TextView text2_1 = (TextView) v.findViewById(R.id.text2_1);
        text2_1.setText("1. " + getResources().getString(R.string.robot_drawer_member));
        TextView text2_2 = (TextView) v.findViewById(R.id.text2_2);
        text2_2.setText("2. " + getResources().getString(R.string.robot_tutorial_parentcontrol_title));

        TextView text3 = (TextView) v.findViewById(R.id.text3_1);
        text3.setText("1. " + getResources().getString(R.string.robot_autho_cn_common_user_description));

        dialog.show();
    }

    private void showDeleteDialog(int position) {
        PersonInfo person = members.get(position);
        final PersonInfo p = person;
        final String account = person.getEmail().split("@")[0];

        AuthorityDialog dialog = new AuthorityDialog(this);
        dialog.setTitleRes(R.string.robot_autho_cn_delete_user_title);
        dialog.setPositiveButton(R.string.robot_autho_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ChangeAuthorityUtils.getInstance().applyAuthorityChange(CNAuthoActivity.this, robotUid,
                        p.getPhone(), p.getName(), account, p, "delete", userTicket);

                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.robot_autho_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // There is no custom layout here, so the message TextView goes straight into the root
        // layout's content panel, with the account text filling the format string.
        View v = dialog.getRootView();
        LinearLayout panel = (LinearLayout) v.findViewById(R.id.contentPanel);
        TextView content = new TextView(this);
        content.setText(
                String.format(getResources().getString(R.string.robot_autho_cn_delete_user_content), account));
        // The pixel dimension is passed as COMPLEX_UNIT_PX so that it is not scaled a second time.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) getResources().getDimensionPixelSize(R.dimen.robot_autho_cn_list_item_text_size1));
        content.setTextColor(Color.parseColor("#000000"));
        content.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        panel.addView(content);
        dialog.show();
    }

    class ListItemButtonListener implements AuthorityListAdapter.ItemButtonListener {
        @Override
        public void onItemButtonClick(int position) {
            // The position comes from the adapter and counts separator rows, which is why it
            // indexes members directly; superadmin rows hide their button, and this check repeats
            // that rule.
            if (members != null && position >= 0 && position < members.size())
                if(members.get(position).getAuthority() !=
                        AuthorityLevel.SUPERADMIN.getValue()) {
                    Log.d("CNAuthoActivity", "Press listview button");
                    showChangeAuthorityDialog(members.get(position));
                }
        }
    }

    RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ids other than common and advanced leave advancedMode unchanged.
            switch (checkedId) {
                case R.id.common:
                    Log.d("CNAuthoActivity", "Press common ");
                    advancedMode = false;
                    break;
                case R.id.advanced:
                    Log.d("CNAuthoActivity", "Press advanced ");
                    advancedMode = true;
                    break;
            }
        }
    };

}
