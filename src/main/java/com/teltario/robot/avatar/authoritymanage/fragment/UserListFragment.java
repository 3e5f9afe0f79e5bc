/*
 * Shows the users bound to the current robot as a list and lets an admin delete users or switch
 * them between admin and common user. Account tokens are read in onCreate, the list is filled by a
 * cursor loader that queries the contacts provider by robot uid, and each load rebuilds the list,
 * moves the current user to the top and installs a new adapter. A long click opens the delete
 * dialog and a normal click opens the permission dialog. Each confirmed action first fetches the
 * family detail from the server and only runs when the user is still an accepted member. Server
 * results and list refreshes go back to the host activity through UserOperationListener.
 */
package com.teltario.robot.avatar.authoritymanage.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.adapter.UserListAdapter;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityLevel;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set in onAttach, so it is available by the time onCreate reads the account tokens.
     */
    private Context context;
    /**
     * Rows of the latest load in display order; list positions from clicks index directly into it.
     */
    private ArrayList<PersonInfo> userList = new ArrayList<>();
    private ListView listView;
    private UserListAdapter adapter;
    private UserOperationListener listener;
    /**
     * Starts empty and stays that way when no account of the expected type exists; compared with
     * each row's name to find the current user.
     */
    private String cusId = "";
    private String robotUid = "";
    private String userTicket;

    public static UserListFragment newInstance(String param1, String param2) {
        return new UserListFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement UserOperationListener, otherwise this cast throws
        // ClassCastException during attach.
        listener = (UserOperationListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView starts the loader, so robotUid is already set when
        // onCreateLoader builds its selection.
        loadAccountTokens();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.robot_autho_manage_userlist, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setDivider(null);
        // Long click offers deletion; returning true consumes the event so no normal click
        // follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                if (userList != null && index >= 0 && index < userList.size()) {
                    // Super admin rows are ignored: they can be neither deleted nor changed.
                    if (userList.get(index).getAuthority() == AuthorityLevel.SUPERADMIN.getValue()) {
                        // super admin should not show any dialog
                    } else {
                        showDeleteDialog(index);
                    }
                } else {
                    Log.d("UserListFragment", "Encounter index out of list size");
                }
                return true;
            }
        });
        if (getActivity() != null) {
            // Loader id 1940 is shared with refresh. initLoader reuses an existing loader with
            // that id instead of creating a new one.
            getActivity().getSupportLoaderManager().initLoader(1940, null, this);
        }
        return view;
    }

    /**
     * Only the first account of this type is used. When there is none, cusId and robotUid keep
     * their empty defaults and userTicket stays null; peekAuthToken returns null for a token that
     * is not cached.
     */
    private void loadAccountTokens(){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            cusId = am.peekAuthToken(accounts[0], "cusid");
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Creates the loader for the users bound to the current robot.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are limited to the current robot and sorted with admins first, then by user name;
        // moveCurrentUserFirst later lifts the current user above this order.
        return new CursorLoader(context,
                ContentUris2.AuthorityManagementContacts.contentUri,
                new String[] {
                        "uid",
                        "useruuid",
                        "user_id",
                        "user_name",
                        "is_admin",
                }, // Summary columns this projection queries
                "robotuid =?", // WHERE clause
                new String[]{robotUid}, // Selection arguments values
                "is_admin DESC, user_name ASC" // Sort order
        );
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        swapCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Rebuilds userList from scratch on every load and replaces the adapter, so no old rows or
     * separators survive.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        Log.d("Testing", "onLoadFinished swap cursor");
        userList.clear();
        if (cursor.getCount() > 0) {
            Log.d("Testing", "onLoadFinished swap cursor, cursor.getCount()>0");
            cursor.moveToFirst();
            do {
                String uid = cursor.getString(cursor.getColumnIndexOrThrow(
                        "uid"));
                String useruuid = cursor.getString(cursor.getColumnIndexOrThrow(
                        "useruuid"));
                String userid = cursor.getString(cursor.getColumnIndexOrThrow(
                        "user_id"));
                String username = cursor.getString(cursor.getColumnIndexOrThrow(
                        "user_name"));
                int isAdmin = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "is_admin"));

                // Photos are not in the loader projection; each row runs its own provider query by
                // useruuid, and only the first matching row's blob is decoded. A null blob, an
                // empty result or a detached fragment leaves the icon null.
                Bitmap icon = null;
                if (getContext() != null) {
                    Cursor photoCursor = getContext().getContentResolver().query(ContentUris2.AuthorityManagementContacts.contentUri,
                            new String[]{"photo_blob"},
                            "useruuid =?",
                            new String[]{useruuid},
                            null);
                    if (photoCursor != null) {
                        if (photoCursor.moveToFirst()) {
                            byte[] pictureBytes = photoCursor.getBlob(0);
                            if (pictureBytes != null) {
                                icon = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
                            }
                        }
                        photoCursor.close();
                    }
                }
                // The fields are stored as the code shows: name holds uid, phone holds useruuid,
                // email holds user_name and authority holds is_admin. Later code relies on this:
                // getName is matched against cusId and the server's "from" field, and getPhone is
                // the account passed to the server calls.
                PersonInfo info = new PersonInfo();
                info.setName(uid);
                info.setPhone(useruuid);
                info.setEmail(username);
                info.setPhoto(icon);
                info.setAuthority(isAdmin);
                userList.add(info);
            } while (cursor.moveToNext());
        } else {
            Log.d("Testing", "onLoadFinished swap cursor, cursor.getCount()<=0");
        }
        // Must run before the adapter is built so that position 0 is the current user when
        // separators are added.
        moveCurrentUserFirst();
        adapter = new UserListAdapter(getContext(), R.layout.robot_autho_manage_common_list_item, userList);
        adapter.setItemClickListener(new AdapterItemClickListener());
        listView.setAdapter(adapter);

        refreshAdapter();
    }

    /**
     * Moves only the first row whose name equals cusId. For example [A, B, C] with C matching
     * becomes [C, A, B]; with no match the order is unchanged.
     */
    private void moveCurrentUserFirst() {
        // put the current user at the top
        for (int i = 0; i < userList.size(); i++) {
            if (TextUtils.equals(cusId, userList.get(i).getName())) {
                PersonInfo info = userList.get(i);
                userList.remove(i);
                userList.add(0, info);
                break;
            }
        }
    }

    /**
     * Clears any separators and then passes positions to the adapter: 0 always, and 2 only when
     * there are at least three users. For example, with 5 users the positions are 0 and 2; with 2
     * users only 0.
     */
    private void refreshAdapter() {
        adapter.clearSeparators();
        adapter.addSelfSeparator(0);
        if (userList.size() >= 3) {
            adapter.addOtherSeparator(2);
        }
    }

    /**
     * Normal clicks from the adapter, guarded by the same index range check and super admin
     * exclusion as the long click.
     */
    class AdapterItemClickListener implements UserListAdapter.ItemClickListener {

        @Override
        public void onItemClick(int index) {
            if (userList != null && index >= 0 && index < userList.size()) {
                if (userList.get(index).getAuthority() == AuthorityLevel.SUPERADMIN.getValue()) {
                    // super admin should not show any dialog
                } else {
                    showPermissionDialog(index);
                }
            } else {
                Log.d("UserListFragment", "Show dialog box encounter index out of list size");
            }
        }
    }

    /**
     * Two server calls run in a chain. The removeCallback only fires after unbindFamilyMember
     * reports 1, and then the host list is refreshed and two notifications are sent with the
     * removed user's name. Any other result from either call ends the chain without feedback.
     */
    private void unbindUser(final PersonInfo info) {
        final String phone = info.getPhone();
        final String name = info.getName();
        ServerInteraction.ResultCallback removeCallback = new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (result == 1) {
                    Log.d("UserListFragment", "Finsih unbind!!");
                    listener.refreshList();
                    NotificationSender.sendAuthorityNotification(context, cusId, name, "NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY", robotUid, userTicket);
                    NotificationSender.sendDeleteFamilyNotification(context, cusId, name, robotUid, userTicket);
                }
            }
        };

        // The admin role is cleared before unbinding. The unbind only runs when
        // setAdminRole reports 1.
        ServerInteraction.setAdminRole(phone, "false", new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (result == 1) {
                    ServerInteraction.unbindFamilyMember(phone, robotUid, name, removeCallback, getContext(), userTicket);
                }
            }
        }, getContext(), userTicket, robotUid);
    }

    /**
     * Each value is the exact string the server returns in a row's "state" or in "status",
     * compared case-sensitively with TextUtils.equals.
     */
    private enum InviteState {
        ok ("OK"),
        acceptInvite ("acceptInvite"),
        blockInvite ("blockInvite"),
        unblockInvite ("unblockInvite"),
        waiting ("WAITING");

        private String value;

        InviteState(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Fetches the family detail for the robot and applies the action only while the user is still
     * an accepted member. A row counts when its "from" equals name and its state is not
     * unblockInvite, WAITING or blockInvite. Every matching row runs the action once. When the
     * status is OK but no row matches, a toast shows the name part before "@" and the list is
     * refreshed. A non-OK status, a null bundle or response, or a JSON error does nothing beyond
     * logging.
     */
    private void checkUserAndApply(final String robotUid, final String phone, final String name, final String displayName, final PersonInfo info, final String action) {
        // The displayName callers pass is already cut at "@", so splitting again leaves it as it
        // is.
        String tmpStr = displayName.split("@")[0];
        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                int responseCode = -1;
                String response = null;
                if (bundle != null) {
                    responseCode = bundle.getInt("http_response_state");
                    response = bundle.getString("response");
                    Log.d("UserListFragment", "responseCode is: " + responseCode);
                    Log.d("UserListFragment", "response is: " + response);

                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (TextUtils.equals(jsonObject.getString("status"), InviteState.ok.getValue())) {
                                JSONArray rowsArray = jsonObject.getJSONArray("rows");
                                Boolean haveMember = false;
                                for (int i = 0; i < rowsArray.length(); i++) {
                                    JSONObject rowsJObject = rowsArray.getJSONObject(i);
                                    String user = rowsJObject.getString("from");
                                    String inviteState = rowsJObject.getString("state");
                                    if (TextUtils.equals(name, user)
                                            && !TextUtils.equals(inviteState, InviteState.unblockInvite.getValue())
                                            && !TextUtils.equals(inviteState, InviteState.waiting.getValue())
                                            && !TextUtils.equals(inviteState, InviteState.blockInvite.getValue())) {
                                        haveMember = true;
                                        if (TextUtils.equals(action, "delete")) {
                                            unbindUser(info);
                                        } else if (TextUtils.equals(action, "set_admin")) {
                                            listener.setAdmin(phone, name);
                                        } else if (TextUtils.equals(action, "set_common_user")) {
                                            listener.setCommonUser(phone, name);
                                        }
                                    }
                                }
                                if (!haveMember) {
                                    Toast.makeText(context,
                                            String.format(context.getResources().getString(R.string.robot_autho_user_already_be_delete), tmpStr),
                                            Toast.LENGTH_LONG).show();
                                    listener.refreshList();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        try {
            // Progress is shown before the request. Nothing here hides it, so if the request
            // throws, only the stack trace is printed.
            listener.showProgress();
            (new ArServerHelper(getActivity())).getFamilyApi().getFamilyDetail(robotUid, userTicket,progressListener);
        } catch (ArServerHelper.ArServerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same loader id and initLoader as onCreateView, so an existing loader is kept rather
     * than recreated.
     */
    public void refresh() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(1940, null, this);
        }
    }

    /**
     * Callbacks the host activity must implement; the role changes and list refreshes are carried
     * out there, not in this fragment.
     */
    public interface UserOperationListener {
        void setCommonUser(String account, String userName);
        void setAdmin(String account, String userName);
        void refreshList();
        void showProgress();
    }

    private void showDeleteDialog(int index) {
        if (userList != null && index >= 0 && index < userList.size()) {
            final PersonInfo info = userList.get(index);
            // The dialog shows user_name up to its first "@", for example "x@y" becomes "x"; a
            // name without "@" is shown whole.
            final String displayName = info.getEmail().split("@")[0];
            String message = String.format(getResources().getString(R.string.robot_autho_delete_authority_content_v2),displayName);

            new CustomDialogBuilder(context)
                .setTitleResource(R.string.robot_autho_dialog_delete_user)
                .setMessageText(message)
                .setPositiveButton(R.string.robot_autho_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server check runs asynchronously after the dialog closes. info is
                        // captured from the click, so a reload in the meantime does not change
                        // which user is acted on.
                        checkUserAndApply(robotUid, info.getPhone(), info.getName(), displayName, info, "delete");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.robot_autho_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        }
    }

    private void showPermissionDialog(int index) {
        if (userList != null && index >= 0 && index < userList.size()) {
            final PersonInfo info = userList.get(index);
            final String emailString = info.getEmail();
            Bitmap photo = info.getPhoto();
            final String displayName = emailString.split("@")[0];
            String message;
            // The prompt depends on the current role: admin and super admin get the text for
            // becoming a normal user, everyone else gets the text for becoming an advanced user.
            if (info.getAuthority() == AuthorityLevel.SUPERADMIN.getValue() || info.getAuthority() == AuthorityLevel.ADMIN.getValue()) {
                message = String.format(getResources().getString(R.string.robot_autho_dialog_normal_user), displayName);
            } else {
                message = String.format(getResources().getString(R.string.robot_autho_dialog_advanced_user), displayName);
            }
            new CustomDialogBuilder(context)
                    .setTitleResource(R.string.robot_autho_dialog_change_permission)
                    .setMessageText(message)
                    .setPositiveButton(R.string.robot_autho_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same role test as for the message picks the action, so the
                            // confirmed change always matches the text the user saw.
                            if (info.getAuthority() == AuthorityLevel.SUPERADMIN.getValue() || info.getAuthority() == AuthorityLevel.ADMIN.getValue()) {
                                // set to normail user
                                checkUserAndApply(robotUid, info.getPhone(), info.getName(), displayName, info, "set_common_user");
                            } else {
                                // change to admin
                                checkUserAndApply(robotUid, info.getPhone(), info.getName(), displayName, info, "set_admin");
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.robot_autho_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
