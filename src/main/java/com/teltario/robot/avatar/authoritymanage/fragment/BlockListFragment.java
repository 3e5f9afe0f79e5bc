/*
 * Shows the blocked people held in PersonRegistry's accepted list and lets the user unblock one by
 * tapping or long-pressing a row. Either gesture opens a confirm dialog. Confirming re-reads the
 * robot's family detail from the server and acts on that person's current row state, so the action
 * follows the server rather than the possibly stale list. Only a row in blockInvite state leads on
 * to ServerInteraction.unblockInvite; the other outcomes end in a toast and
 * callback.refreshList(). The robot uid and user ticket are read from the device account in
 * onCreate, which relies on the context stored earlier in onAttach.
 */
package com.teltario.robot.avatar.authoritymanage.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.teltario.robot.avatar.authoritymanage.adapter.BlockListAdapter;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.model.PersonRegistry;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BlockListFragment extends Fragment {
    private Context context;
    private View rootView;
    private BlockListAdapter adapter;
    /**
     * robotUid starts as an empty string and userTicket as null, and both stay that way when
     * loadAccount finds no account of its type.
     */
    private String robotUid = "";
    private String userTicket;
    private ListView listView;
    private BlockListCallback callback;

    /**
     * Implemented by the host activity. showProgress is called just before the family-detail
     * request, and refreshList after an unblock attempt resolves to a toast or a JSON parse
     * failure.
     */
    public interface BlockListCallback {
        void refreshList();
        void showProgress();
    }

    /**
     * Only the value strings matter: OK is compared with the response's "status" field, and the
     * others with each row's "state" field.
     */
    private enum ApiStatus {
        ok("OK"),
        acceptInvite("acceptInvite"),
        blockInvite("blockInvite"),
        unblockInvite("unblockInvite"),
        waiting("WAITING");

        private String value;

        ApiStatus(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }
    }


    public BlockListFragment() {
    }

    public static BlockListFragment newInstance(String param1, String param2) {
        return new BlockListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Load Robot Uid
        loadAccount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.robot_autho_manage_blocklist, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setDivider(null);
        // The adapter is built on the list PersonRegistry returns at this moment. refresh() only
        // calls notifyDataSetChanged and never hands it a new list.
        adapter = new BlockListAdapter(context,
                R.layout.robot_autho_manage_common_list_item,
                PersonRegistry.getInstance().getAcceptedPersons());

        adapter.setItemClickListener(new AdapterItemListener());
        listView.setAdapter(adapter);

        // A long press leads to the same dialog as a row tap from the adapter's listener.
        // Returning true marks the long press as handled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showUnblockDialog(position);
                return true;
            }
        });

        updateEmptyView();

        return rootView;
    }

    /**
     * The list size is read fresh from the registry on each call. The null checks let the layout
     * omit empty_page_ui without a crash.
     */
    private void updateEmptyView() {
        List<PersonInfo> blockedList = PersonRegistry.getInstance().getAcceptedPersons();
        if (blockedList.size() == 0) {
            View emptyView = rootView.findViewById(R.id.empty_page_ui);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            View emptyView = rootView.findViewById(R.id.empty_page_ui);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context is needed by loadAccount in onCreate and by every toast. The cast below
        // throws ClassCastException unless the host activity implements BlockListCallback.
        this.context = context;
        //Add callback to update page
        callback = (BlockListCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Before onCreateView the adapter is null and this call does nothing. Once the adapter exists,
     * rootView exists too, so updateEmptyView can search it.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            updateEmptyView();
        }
    }

    // Get robot uid
    private void loadAccount() {
        // Only the first account of this type is used. peekAuthToken returns a cached token
        // without prompting the user and gives null when none is cached.
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }
    }

    /**
     * The adapter reports a row tap by its position, which is then handled the same way as a long
     * press.
     */
    class AdapterItemListener implements BlockListAdapter.ItemClickListener {

        @Override
        public void onItemClick(int position) {
            showUnblockDialog(position);
        }
    }

    private void unblockUser(final String robotId, final String userName, String userEmail, final int position) {
        final String email = userEmail;
        // The toasts name the person by the part of the stored email before the first "@". A value
        // with no "@" is kept whole.
        final String user_email = email.split("@")[0];

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                // A null bundle or a null response body produces no toast and no refreshList call.
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("BlockListFragment", "responseCode is: " + responseCode);
                    Log.d("BlockListFragment", "response is: " + response);

                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String result = obj.getString("status");
                            // When status is not OK, no row is read and nothing further happens.
                            if (TextUtils.equals(result, ApiStatus.ok.getValue())) {
                                JSONArray array = obj.getJSONArray("rows");
                                // removeList records whether any row's "from" equals userName, the
                                // value InviteSyncer copied from that same field. It is never
                                // reset inside the loop, so a single match suppresses the
                                // "deleted" toast, and every matching row is acted on.
                                Boolean removeList = false;
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject items = array.getJSONObject(i);
                                    String name_s = items.getString("from");
                                    String status_s = items.getString("state");

                                    if (TextUtils.equals(userName, name_s)) {
                                        removeList = true;
                                        // unblockInvite or WAITING means the person is already
                                        // unblocked or pending, and blockInvite is the only state
                                        // that sends an unblock. Any other state, such as
                                        // acceptInvite, is reported as already being family.
                                        if (TextUtils.equals(status_s, ApiStatus.unblockInvite.getValue()) ||
                                                TextUtils.equals(status_s, ApiStatus.waiting.getValue())) {
                                            Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_unblock),
                                                    user_email), Toast.LENGTH_LONG).show();
                                            callback.refreshList();
                                        } else if (TextUtils.equals(status_s, ApiStatus.blockInvite.getValue())) { // If block user, do unblock function
                                            requestUnblock(userName, user_email, robotId, position);
                                        } else {
                                            Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_be_family),
                                                    user_email), Toast.LENGTH_LONG).show();
                                            callback.refreshList();
                                        }
                                    }
                                }
                                // No row matched, so the person is no longer in the robot's family
                                // detail.
                                if (!removeList) { // Removed person in list
                                    Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_be_delete),
                                            user_email), Toast.LENGTH_LONG).show();
                                    callback.refreshList();
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body, or a missing status, rows, from or state key, ends
                            // up here and still refreshes the list.
                            e.printStackTrace();
                            callback.refreshList();
                        }
                    }
                }
            }
        };

        try {
            // showProgress runs before the helper is built, so it is called even when the request
            // then throws ArServerException.
            callback.showProgress();
            ArServerHelper helper = new ArServerHelper(getActivity());
            helper.getFamilyApi().getFamilyDetail(robotId, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Do unblock request
     *
     * @param userID Id of the blocked user.
     * @param displayName The display name for unblock action.
     */
    private void requestUnblock(String userID, final String displayName, String robotId, int position) {
        // userID receives the server's "from" value, and displayName the email prefix. Only result
        // code 1 produces a toast and refreshList; other codes get no response from this method.
        ServerInteraction.unblockInvite(userID, robotId, new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int code) {
                if (code == 1) {

                    String message = String.format(context.getResources().getString(R.string.robot_autho_already_unblock), displayName);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    callback.refreshList();
                }
            }
        },getContext(),userTicket);
    }

    private void showUnblockDialog(final int position) {

        // This person fills the dialog text and is the one the confirm handler unblocks.
        final PersonInfo person = PersonRegistry.getInstance().getAcceptedPersons().get(position);
        // InviteSyncer stores the display name in the email field, using the nickname or the email
        // when the nickname is blank. The value may therefore contain no "@", in which case split
        // keeps it whole.
        final String name = person.getEmail();
        person.getPhoto();
        final String email = name.split("@")[0];

        final String title = getString(R.string.robot_autho_unblock);
        final String content = String.format(getString(R.string.robot_autho_block_page_dialog_content), email);

        new CustomDialogBuilder(context)
                .setTitleText(title)
                .setMessageText(content)
                .setPositiveButton(R.string.robot_autho_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list may have been refreshed while the dialog was open, so the person
                        // named in the dialog is used rather than the entry now at this index. When
                        // the index is out of range, the dialog stays open.
                        if (position < PersonRegistry.getInstance().getAcceptedPersons().size()) {
                            unblockUser(robotUid, person.getName(), person.getEmail(), position);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and no server request is made.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
