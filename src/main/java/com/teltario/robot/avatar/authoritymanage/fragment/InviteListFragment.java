/*
 * Shows the pending invite requests held by PersonRegistry and lets the user accept or block each
 * one. A tap, or the accept dialog opened by a long press, sends "join"; the block dialog sends
 * "block". Both go to processInviteRequest, which first fetches the robot's family detail and
 * then, depending on the requester's current state there, calls acceptFamilyRequest or
 * removeFamilyMember or only shows a toast. The host context must implement InviteStateListener,
 * because progress and list reloads are handed to it. Account tokens are read in onCreate, which
 * depends on the context that onAttach stored first.
 */
package com.teltario.robot.avatar.authoritymanage.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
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
import com.teltario.robot.avatar.authoritymanage.adapter.InviteListAdapter;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.model.PersonRegistry;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InviteListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class InviteListFragment extends Fragment {
    private static final String TAG = "InviteListFragment";

    private ListView listView;
    private InviteListAdapter adapter;
    /**
     * Host callback, set in onAttach, used to show progress and to ask for a list reload after
     * each outcome.
     */
    private InviteStateListener listener;
    /**
     * Set in onAttach and used later for the account lookup, toasts and dialogs, so it is null
     * until the fragment is attached.
     */
    private Context context;

    private View pendingView = null;
    /**
     * The three tokens below stay null when no account of the expected type exists, and they are
     * passed on to server calls as they are.
     */
    private String cusId;
    private String robotUid;

    private String userTicket;
    /**
     * The accept dialog opened by a long press, kept so the block dialog can close it too.
     */
    private AlertDialog dialog;

    private View rootView;

    /**
     * Each value is the exact string the server returns in "status" or in a row's "state".
     * Matching is case-sensitive, so "OK" and "WAITING" must stay upper case.
     */
    private enum InviteStatus {
        ok("OK"), acceptInvite("acceptInvite"), blockInvite("blockInvite"), unblockInvite("unblockInvite"), waiting("WAITING");
        private String value;

        InviteStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public InviteListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment InviteListFragment.
     */
    public static InviteListFragment newInstance(String param1, String param2) {
        return new InviteListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement InviteStateListener.
        listener = (InviteStateListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the context from onAttach, which Android always calls before onCreate.
        loadAccountTokens();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.robot_autho_manage_invitelist, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setDivider(null);
        // The adapter is built over the list the registry returns now. Later changes only appear
        // through refresh() calling notifyDataSetChanged.
        adapter = new InviteListAdapter(getContext(), R.layout.robot_autho_manage_common_list_item, PersonRegistry.getInstance().getPendingPersons());
        // Reads views from rootView, so it must come after the inflate.
        updateEmptyView();
        adapter.setItemClickListener(new InviteItemClickListener());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dialog = showAcceptDialog(position);
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
        return rootView;
    }

    /**
     * Shows the empty-page view when the registry has no pending persons and hides it otherwise.
     * The null checks let a layout without that view pass.
     */
    private void updateEmptyView() {
        if(PersonRegistry.getInstance().getPendingPersons().size() == 0){
            View emptyView = rootView.findViewById(R.id.empty_page_ui);
            if(emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }else {
            View emptyView = rootView.findViewById(R.id.empty_page_ui);
            if(emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * peekAuthToken returns only a cached token, or null, and never prompts. Only the first
     * account of the type is used.
     */
    private void loadAccountTokens() {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0){
            cusId = am.peekAuthToken(accounts[0], "cusid");
            robotUid = am.peekAuthToken(accounts[0], "robot_uid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }
    }

    /**
     * The host implements this. refreshList reloads the data, and showProgress is called before
     * each server request.
     */
    public interface InviteStateListener{
        void refreshList();
        void showProgress();
    }

    /**
     * Does nothing before onCreateView has created the adapter, so it is safe for the host to call
     * early.
     */
    public void refresh(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    class InviteItemClickListener implements InviteListAdapter.ItemClickListener{

        @Override
        public void onItemClick(int position) {
            // The position indexes the registry's current pending list, the same list the adapter
            // was given.
            PersonInfo p = PersonRegistry.getInstance().getPendingPersons().get(position);
            processInviteRequest(robotUid, p.getName(), p.getEmail(), position, "join");
        }
    }

    /**
     * The email is used only for display in toasts. The server match is done on username against
     * each row's "from". If the bundle or response is null, or the status is not "OK", no branch
     * runs and nothing here calls refreshList after showProgress.
     */
    private void processInviteRequest(String aRobotUid, String username, String email, int pos, String mode){
        // Keeps the text before the first "@". For example, "name@host" gives "name", and an email
        // with no "@" is kept whole.
        final String emailFixed = email.split("@")[0];

        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener(){
            @Override
            public void onProgress(Integer... value) {

            }
            @Override
            public void onResponse(Bundle bundle) {
                if(bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d(TAG, "responseCode is: " + responseCode);
                    Log.d(TAG, "response is: " + response);
                    if(response != null){
                        try {
                            JSONObject result = new JSONObject(response);
                            String status = result.getString("status");
                            // Only an "OK" status leads to the rows scan. Any other status is
                            // ignored here.
                            if(TextUtils.equals(status, InviteStatus.ok.getValue())){
                                Boolean notExist = true;
                                JSONArray rows = result.getJSONArray("rows");
                                for(int i=0;i<rows.length();i++){
                                    JSONObject obj = rows.getJSONObject(i);
                                    String from = obj.getString("from");
                                    String state = obj.getString("state");

                                    // Every row whose "from" matches acts on its own, so duplicate
                                    // rows for one user would trigger the action once per row.
                                    if(TextUtils.equals(username, from)){
                                        notExist = false;
                                        // A user in the "unblockInvite" or "WAITING" state is
                                        // handled the same way: "join" accepts and "block"
                                        // removes. Any other mode does nothing.
                                        if(TextUtils.equals(state, InviteStatus.unblockInvite.getValue())){
                                            if(TextUtils.equals(mode, "join")){
                                                acceptFamilyRequest(aRobotUid, username, pos);
                                            }else if(TextUtils.equals(mode, "block")){
                                                removeFamilyMember(aRobotUid, username, pos);
                                            }

                                        }else if(TextUtils.equals(state, InviteStatus.waiting.getValue())){
                                            //process invite state change
                                            if(TextUtils.equals(mode, "join")){
                                                acceptFamilyRequest(aRobotUid, username, pos);
                                            }else if(TextUtils.equals(mode, "block")){
                                                removeFamilyMember(aRobotUid, username, pos);
                                            }
                                        }else if(TextUtils.equals(state, InviteStatus.blockInvite.getValue())){
                                            // The requester is already blocked, so no request is
                                            // sent and the list is reloaded.
                                            Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_block), emailFixed), Toast.LENGTH_LONG).show();
                                            listener.refreshList();
                                        }else{
                                            // Any state not matched above is treated as already
                                            // being a family member.
                                            Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_be_family), emailFixed), Toast.LENGTH_LONG).show();
                                            listener.refreshList();
                                        }
                                    }
                                }
                                // No row named this user, so the invite no longer exists on the
                                // server.
                                if(notExist){//if this user not exist anymore
                                    Toast.makeText(context, String.format(context.getResources().getString(R.string.robot_autho_user_already_be_delete), emailFixed), Toast.LENGTH_LONG).show();
                                    listener.refreshList();
                                }
                            }
                        } catch (JSONException e) {
                            // getString and getJSONArray throw when a key is missing or has the
                            // wrong type. The list is reloaded so the progress shown earlier does
                            // not hang.
                            e.printStackTrace();
                            listener.refreshList();
                        }
                    }
                }
            }
        };

        try {
            // Progress is shown before the request starts. If ArServerException is thrown, the
            // request never starts and the host reloads the list.
            listener.showProgress();
            new ArServerHelper(getActivity()).getFamilyApi().getFamilyDetail(aRobotUid, userTicket, progressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            listener.refreshList();
        }

    }

    /**
     * Reads the person at this position from the current pending list when the dialog opens. The
     * dialog offers accept ("join"), block and cancel, and it is returned so the caller can keep
     * it.
     */
    private AlertDialog showAcceptDialog(int position){
        PersonInfo person = PersonRegistry.getInstance().getPendingPersons().get(position);
        String email = person.getEmail();
        person.getPhoto();

        // The same text before "@" as in processInviteRequest, inserted into the dialog message.
        final String emailFixed = email.split("@")[0];

        String title = getString(R.string.robot_autho_invite_page_invite_dialog_title);
        String message = String.format(getString(R.string.robot_autho_invite_page_invite_dialog_content), emailFixed);

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setTitleText(title)
                .setMessageText(message)
                .setPositiveButton(R.string.robot_autho_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The person named in the dialog, even if the list was refreshed meanwhile.
                        processInviteRequest(robotUid, person.getName(), person.getEmail(), position, "join");
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.robot_autho_block, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The accept dialog stays open under the block dialog. Only the block dialog's
                // positive button closes both.
                showBlockDialog(position);
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.show();
    }

    /**
     * Same lookup as showAcceptDialog. Confirming sends the "block" mode, and cancelling closes
     * only this dialog, which returns to the accept dialog beneath it.
     */
    private void showBlockDialog(int position){
        PersonInfo person = PersonRegistry.getInstance().getPendingPersons().get(position);
        String email = person.getEmail();
        person.getPhoto();

        final String emailFixed = email.split("@")[0];

        String title = getString(R.string.robot_autho_invite_page_block_dialog_title);
        String message = String.format(getString(R.string.robot_autho_invite_page_block_dialog_content), emailFixed);

        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setTitleText(title)
                .setMessageText(message)
                .setPositiveButton(R.string.robot_autho_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The person named in the dialog, even if the list was refreshed meanwhile.
                        processInviteRequest(robotUid, person.getName(), person.getEmail(), position, "block");
                        dialog.dismiss();
                        // also close the accept dialog this one was opened from
                        if(InviteListFragment.this.dialog != null) {
                            InviteListFragment.this.dialog.dismiss();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Sends the block request through ServerInteraction.blockInvite with the stored user ticket.
     */
    private void removeFamilyMember(String robotUid, String username, int pos){
        ServerInteraction.blockInvite(username, robotUid, new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int responseCode) {
                // Only a response code of 1 reloads the list. Any other code leaves the screen as
                // it is.
                if (responseCode == 1) {
                    listener.refreshList();
                }
            }
        }, getContext(), userTicket);
    }

    /**
     * Sends the accept request through ServerInteraction.acceptInvite. Inside the callback,
     * robotUid is this parameter, which hides the field of the same name.
     */
    private void acceptFamilyRequest(String robotUid, final String username, int pos){
        ServerInteraction.acceptInvite(username, robotUid, new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int responseCode) {
                if(responseCode == 1) {
                    listener.refreshList();
                    // After a successful accept (code 1), the accepted user is notified with the
                    // family-request-accepted event name, sent from the stored cusId.
                    NotificationSender.sendAuthorityNotification(context, cusId, username, NotificationHelper.RobotEvent.ACTION_FAMILY_REQUEST_BE_ACCEPTED.name(), robotUid, userTicket);
                }
            }
        }, getContext(), userTicket);
    }

}
