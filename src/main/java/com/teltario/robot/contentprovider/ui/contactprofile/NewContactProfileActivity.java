/*
 * Shows one person's profile and, based on the relation value in the launching intent, offers to
 * cancel a sent invite, to accept or block a received one, or to delete, unbind and call an
 * existing contact. onCreate loads account tokens and intent extras into fields before initViews
 * wires the buttons, so the click handlers can read cusid, uid and userTicket later. Server
 * actions go through InviteHelper and ServerInteraction. Each one shows a spinner and finishes the
 * activity when the result is 1. The call buttons first obtain camera and microphone permission,
 * and on destroy the shown nickname is written back through ContactOperations.
 */
package com.teltario.robot.contentprovider.ui.contactprofile;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltario.robot.commonlibs.MPermissionRequest;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CircleImageView;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.R;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.c.ContactOperations;
import com.teltario.robot.contentprovider.family.ServerInteraction;
import com.teltario.robot.contentprovider.ui.invite.InviteHelper;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;

public class NewContactProfileActivity extends RobotAvatarActivity {

    private ImageView backIcon;
    private ImageView deleteIcon;
    private ImageView makeCallIcon;
    private ImageView makeVideoCallIcon;
    private RelativeLayout makeCallWrapper;
    private CircleImageView photoImage;
    private Button cancelInviteButton;
    private Button blockButton;
    private Button acceptButton;
    private TextView cancelInviteText;
    private TextView usernameText;
    private TextView userIdText;
    private EditText usernameEdit;
    private ProgressBar progressBar;
    private ViewSwitcher usernameSwitcher;
    private ImageView editIcon;
    /**
     * loadAccountTokens fills cusid, robotUid and userTicket, and readIntentExtras fills the rest,
     * both during onCreate; any of them can stay null when the account or the extras are absent.
     */
    private String nickname, username, uid, userId, cusid, userTicket, robotUid;
    enum CallType {audio, video};
    /**
     * The request code passed to PermissionUtils.requestPermissions, matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 9;
    /**
     * Once a permission is denied this stays true, so the call icons stop asking again until
     * onActivityResult resets it.
     */
    private boolean hasDeniedPermission = false;
    /**
     * Set when a denied permission gets no rationale; nothing in this class clears it.
     */
    private boolean permanentlyDenied = false;
    /**
     * Order matters here: onRequestPermissionsResult indexes the Videophone_permission_name string
     * array with the position found in this array, so both must list their entries in the same
     * order.
     */
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * Set when the permission screen returns cancelled with no data; onResume then finishes the
     * activity.
     */
    private boolean permissionCancelled = false;


    enum EditState {initialState, editState};
    /**
     * Starts as null, so exitEditState does nothing until something sets editState.
     */
    private EditState state;

    /**
     * Relation value from the IS_CONTACT extra. initViews gives 1, 2 and 3 their own layouts and
     * adds no handler except back for any other value.
     */
    private int isContact;
    private byte[] photoBytes;
    private static final String TAG = "ContactProfileActivity";

    /**
     * Masking with IME_MASK_ACTION drops the flag bits so only the action is compared. On Done the
     * listener leaves edit mode and hides the keyboard. Returning true consumes every editor
     * action, not only Done.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            InputMethodManager inputMethodManager = (InputMethodManager) NewContactProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_DONE:
                    exitEditState();
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    break;
                default:
                    break;
            }
            return true;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.up_contact_profile_new);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadAccountTokens();
        readIntentExtras();
        UiHelper.setTranslucentStatusBar(this);
        initViews(isContact);
        addProgressBar((RelativeLayout)findViewById(R.id.up_contact_profile_new));
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        // The activity finishes here, once it is back in the foreground, rather than inside
        // onActivityResult.
        if(permissionCancelled){
            finish();
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Builds a comma-separated list of denied permission names. For example, results DENIED,
        // DENIED give name0 + "," + name1, while GRANTED, DENIED give only name1, because a comma
        // is added only when the next result is also denied.
        if (requestCode == permissionRequestCode) {
            String settingsString="";
            String permNames[] = getResources().getStringArray(R.array.Videophone_permission_name);

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasDeniedPermission = true;
                    for (int j = 0; j < this.permissions.length; j++) {
                        // The callback's permissions array shadows the field; this matches each
                        // denied entry to its position in the field so the right display name is
                        // picked.
                        if (permissions[i].equals(this.permissions[j])) {
                            settingsString += permNames[j];
                            if (i < grantResults.length - 1) {
                                if (grantResults[i + 1] == PackageManager.PERMISSION_DENIED) {
                                    settingsString += ",";
                                }
                            }
                            break;
                        }
                    }
                    // No rationale after a denial means the system will not ask again, so the user
                    // has to be sent to settings.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        permanentlyDenied = true;
                    }
                }
            }
            if (hasDeniedPermission) {
                if (permanentlyDenied) {
                    MPermissionRequest.showSettingsDialog(this, settingsString);
                } else {
                    // Otherwise an explanation screen is started with the denied names and the
                    // requested permissions, and its result comes back to onActivityResult with
                    // code 66.
                    Intent intent = new Intent(this, MPermissionRequest.class);
                    intent.putExtra("content", settingsString);
                    intent.putExtra("type", permissions);
                    startActivityForResult(intent, 66);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 66) {
            // RESULT_CANCELED with no data means the user left without choosing.
            // onResume will then finish.
            if(resultCode == RESULT_CANCELED && data == null){
                permissionCancelled = true;
            }
            // Clearing the flag lets the next call tap request permissions again.
            hasDeniedPermission = false;
        } else if (requestCode == 88) {
            hasDeniedPermission = false;
        }
    }

    private void addProgressBar(RelativeLayout mainView) {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        // LayoutParams take pixels, so this gives a fixed 150 by 150 pixel spinner centred in the
        // parent.
        int size = 50 * 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainView.addView(progressBar, params);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Posts a hide after 15000 ms so the spinner goes away even when no callback reports 1. The
     * Handler binds to the calling thread's looper, which here is the UI thread.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    hideProgress();
                }
            }
        }, 15000);
    }

    /**
     * Scans the rows of the bound robot list and returns true at the first robot_uid equal to uid;
     * TextUtils.equals treats two nulls as equal. A null cursor counts as not found.
     */
    private boolean containsUid(String uid) {
        boolean contain = false;
        Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{"robot_uid"},null,null,null);
        if (cursor == null) {
            return false;
        }
        if (cursor.moveToFirst()) {
            do {
                if (TextUtils.equals(uid, cursor.getString(0))) {
                    contain = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contain;
    }

    /**
     * Reads cached tokens only from the first account of this type, without prompting the user.
     * With no account, the three fields stay null and are passed on to the server helpers as null.
     */
    private void loadAccountTokens() {
        final String ACCOUNT_TYPE = "com.teltario.account.robot.asusservice";
        final String TOKEN_CUSID = "cusid";
        final String TOKEN_ROBOT_UID = "robot_uid";
        final String TOKEN_USER_TICKET = "userticket";

        AccountManager accountManager = AccountManager.get(this);
        Account[] acct = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (acct.length > 0) {
            cusid = accountManager.peekAuthToken(acct[0], TOKEN_CUSID);
            robotUid = accountManager.peekAuthToken(acct[0], TOKEN_ROBOT_UID);
            userTicket = accountManager.peekAuthToken(acct[0], TOKEN_USER_TICKET);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
        }

        // The fields are read only when extras exist; without them the activity is already
        // finishing and isContact keeps its default of 0.
        if (extras != null) {
            uid = extras.getString("UID", "");
            userId = extras.getString("user_id", "");
            // A missing username or nickname falls back to the localized unknown-user string, uid
            // and userId fall back to empty strings, and the relation falls back to
            // NORELATIONSHIP.
            username = extras.getString("username", getResources().getString(R.string.up_unknown_user));
            nickname = extras.getString("nickname", getResources().getString(R.string.up_unknown_user));
            isContact = extras.getInt("IS_CONTACT", ContactRelation.NORELATIONSHIP.getRelation());
            photoBytes = extras.getByteArray("BYTE_PHOTO");
        }
    }

    /**
     * The parameter shadows the field with the same value. Each numbered branch hides the controls
     * that don't apply and installs handlers. Each server handler copies cusid and uid at click
     * time, shows the spinner, and finishes only on result 1; any other result leaves the spinner
     * to its timeout.
     */
    private void initViews(int isContact) {
        photoImage = (CircleImageView) findViewById(R.id.photoImage);
        backIcon = (ImageView) findViewById(R.id.icon_back);
        deleteIcon = (ImageView) findViewById(R.id.icon_delete);
        editIcon = (ImageView) findViewById(R.id.icon_edit);
        makeCallWrapper = (RelativeLayout) findViewById(R.id.make_call_wrapper);
        makeCallIcon = (ImageView) findViewById(R.id.icon_make_call);
        makeVideoCallIcon = (ImageView) findViewById(R.id.icon_make_video_call);
        cancelInviteButton = (Button) findViewById(R.id.btn_cancel_invite);
        blockButton = (Button) findViewById(R.id.btn_block);
        acceptButton = (Button) findViewById(R.id.btn_accept);
        cancelInviteText = (TextView) findViewById(R.id.textview_cancel_invite);
        usernameText = (TextView) findViewById(R.id.textview_username);
        userIdText = (TextView) findViewById(R.id.textview_userid);
        usernameSwitcher = (ViewSwitcher) findViewById(R.id.switcher_username);
        usernameEdit = (EditText) findViewById(R.id.edittext_username);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The photo is optional; without bytes the layout's default image stays.
        if (photoImage != null && photoBytes != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            photoImage.setImageBitmap(bmp);
        }

        usernameText.setText(nickname);
        userIdText.setText("ID: "+userId);
        editIcon.setVisibility(View.GONE);

        // Relation 1: only the cancel-invite controls remain.
        if(isContact == 1) {
            deleteIcon.setVisibility(View.GONE);
            makeCallWrapper.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);

            cancelInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cusid = NewContactProfileActivity.this.cusid;
                    String uid = NewContactProfileActivity.this.uid;

                    showProgress();

                    InviteHelper.cancelInviteContact(NewContactProfileActivity.this, cusid, uid, userTicket, new InviteHelper.InviteCallback() {
                        @Override
                        public void onResult(int result) {
                            if (result == 1) {
                                hideProgress();
                                finish();
                            }
                        }
                    });
                }
            });

        } else if(isContact == 2) {
            // Relation 2: accept and block remain, and block goes through
            // InviteHelper.blockContact, which sends a reject.
            deleteIcon.setVisibility(View.GONE);
            makeCallWrapper.setVisibility(View.GONE);
            cancelInviteButton.setVisibility(View.GONE);
            cancelInviteText.setVisibility(View.GONE);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cusid = NewContactProfileActivity.this.cusid;
                    String uid = NewContactProfileActivity.this.uid;

                    showProgress();

                    InviteHelper.acceptContact(NewContactProfileActivity.this, cusid, uid, userTicket, new InviteHelper.InviteCallback() {
                        @Override
                        public void onResult(int result) {
                            if (result == 1) {
                                hideProgress();
                                finish();
                            }
                        }
                    });
                }
            });

            blockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cusid = NewContactProfileActivity.this.cusid;
                    String uid = NewContactProfileActivity.this.uid;

                    showProgress();

                    InviteHelper.blockContact(NewContactProfileActivity.this, cusid, uid, userTicket, new InviteHelper.InviteCallback() {
                        @Override
                        public void onResult(int result) {
                            if (result == 1) {
                                hideProgress();
                                finish();
                            }
                        }
                    });
                }
            });

        } else if(isContact == 3) {
            // Relation 3: delete and the two call icons remain, and the name edit field is drawn
            // in black.
            cancelInviteButton.setVisibility(View.GONE);
            cancelInviteText.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);

            if(usernameEdit != null) {
                usernameEdit.setTextColor(Color.BLACK);
            }

            if (deleteIcon != null) {
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When uid is in the bound robot list, delete becomes an unbind
                        // confirmation instead of a contact deletion.
                        if (containsUid(uid)) {
                            showUnbindDialog();
                        } else {
                            String cusid = NewContactProfileActivity.this.cusid;
                            String uid = NewContactProfileActivity.this.uid;

                            showProgress();

                            InviteHelper.deleteContact(NewContactProfileActivity.this, cusid, uid, userTicket, new InviteHelper.InviteCallback() {
                                @Override
                                public void onResult(int result) {
                                    if (result == 1) {
                                        hideProgress();
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            if (makeCallIcon != null) {
                makeCallIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // requestPermissions is asynchronous, so the check below passes only if
                        // both permissions were already granted. On a first tap without them no
                        // call starts, and the user has to tap again after granting.
                        if(!hasDeniedPermission) {
                            PermissionUtils.requestPermissions(NewContactProfileActivity.this, permissions, permissionRequestCode);
                        }
                        if(checkPermissionsGranted()){
                            startCall(CallType.audio);
                        }
                    }
                });
            }

            if (makeVideoCallIcon != null) {
                makeVideoCallIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!hasDeniedPermission){
                            PermissionUtils.requestPermissions(NewContactProfileActivity.this, permissions, permissionRequestCode);
                        }
                        if(checkPermissionsGranted()){
                            startCall(CallType.video);
                        }

                    }
                });
            }

        }
    }

    /**
     * Returns true only if every entry is granted; an empty result array also gives true.
     */
    private boolean checkPermissionsGranted(){
        boolean[] results = PermissionUtils.checkPermissions(this, permissions);
        for(int i=0; i<results.length; i++){
            if(!results[i]){
                return false;
            }
        }
        return true;
    }

    /**
     * On OK, asks the server to unbind uid. Result 1 finishes the activity, and any other result
     * shows the cannot-unbind dialog. username fills the placeholder in the message.
     */
    private void showUnbindDialog() {
        new CustomDialogBuilder(this)
                .setTitleResource(R.string.up_unbind)
                .setMessageText(String.format(getResources().getString(R.string.user_unbind_dialog_text), username))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ServerInteraction(NewContactProfileActivity.this).unbind(uid, new ServerInteraction.ServerResultCallback() {
                            @Override
                            public void onServerResult(int resultCode) {
                                if (resultCode == 1) {
                                    finish();
                                } else {
                                    showCannotUnbindDialog();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showCannotUnbindDialog() {
        new CustomDialogBuilder(this)
                .setTitleResource(R.string.up_unbind)
                .setMessageResource(R.string.up_cannot_unbind_superadmin)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Saves whatever usernameText shows, falling back to the username extra when the label is
     * blank.
     */
    private void saveNickname() {
        String nickname = usernameText.getText().toString();
        if(nickname.equals("")) {
            nickname = username;
        }
        ContactOperations co = new ContactOperations();
        co.updateContactName(this, uid, nickname);
    }

    /**
     * Acts only in edit mode with all three views present. It shows the typed text, or username
     * when the field is empty, and flips the switcher back to the label. It always returns 0.
     */
    private int exitEditState(){
        if (state == EditState.editState && usernameEdit!=null && usernameText!=null && usernameSwitcher!=null) {
            usernameText.setText(username);
            String text = usernameEdit.getText().toString();
            if(!TextUtils.equals(text, "")){
                usernameText.setText(text);
            }
            usernameSwitcher.showPrevious();
            state = EditState.initialState;
        }
        return 0;
    }

    /**
     * The display name comes from the label, so an edited nickname is what the call screen shows;
     * audio passes false and video passes true to VideoCallLauncher.
     */
    private void startCall(CallType type){
        if(type==CallType.audio || type==CallType.video){
            String displayname = usernameText.getText().toString();
            if(type == CallType.audio){
                VideoCallLauncher.launch(this, displayname, uid, false);
            }else{
                VideoCallLauncher.launch(this, displayname, uid, true);
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch that starts outside the focused EditText clears its focus, hides the keyboard
        // and leaves edit mode; the event is still dispatched as usual.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if (v instanceof EditText){
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if(!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())){
                    v.clearFocus();

                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    exitEditState();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The first Back in edit mode only leaves edit mode and is consumed; a later Back gets
            // the default handling.
            if(state == EditState.editState) {
                exitEditState();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // exitEditState runs before saveNickname so that a pending edit is copied into the label
        // first and then saved.
        super.onDestroy();
        exitEditState();
        saveNickname();
    }
}
