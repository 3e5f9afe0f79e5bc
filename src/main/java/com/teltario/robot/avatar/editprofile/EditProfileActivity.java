/*
 * Edits the user's display name and avatar photo and saves them. Extras from the launching intent
 * give the user's uuid, current name, photo uri string and whether this is the first edit.
 * onCreate reads the first account's cached ticket, binds the views and fills them from the
 * bind-robot-list provider. The photo button opens a bottom sheet; a gallery or camera choice
 * comes back through onActivityResult, goes to the system crop activity as a 600 by 600 square
 * request, and returns as the bitmap in newPhoto. The OK button validates the name, encodes any
 * new photo as PNG, shows a progress dialog and calls saveProfile, which writes the provider and
 * the account and finishes with RESULT_OK.
 */
package com.teltario.robot.avatar.editprofile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.bindperson.AvatarProvider;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robot.commonui.widget.CircleImageView;
import com.teltario.robot.contentprovider.ContentUris2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EditProfileActivity extends AppCompatActivity {
    private String TAG = "EditProfileActivity";
    private ImageView photoButton;
    private Button okButton;
    /**
     * Only checked for null or the text "null" in loadProfile; the image itself is read from the
     * provider, not from this value.
     */
    private String photoUri;
    private String userName;
    private String userUuid;
    private String authToken;
    private CircleImageView avatarView;
    private EditText nameInput;
    /**
     * Set only by a successful crop result. Non-null means a new photo was picked, which decides
     * whether OK saves when the name is unchanged and whether saveProfile writes the photo column.
     */
    private Bitmap newPhoto;
    private Bitmap avatarBitmap;
    private android.support.design.widget.BottomSheetDialog photoSheet;
    /**
     * When true, back is blocked, and the value goes back to the caller as the "firstadd" extra.
     */
    private boolean firstEdit;
    private AvatarProvider avatarProvider;
    /**
     * Holds the provider's stored blob after loadProfile, then the PNG of newPhoto once OK is
     * pressed; saveProfile writes it only when newPhoto is set.
     */
    private byte[] photoBytes;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_edit_profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.common_status_bar_bg));
        }

        Intent intent = getIntent();
        userUuid=intent.getStringExtra("useruniqueuuid");
        userName=intent.getStringExtra("useruniquename");
        photoUri=intent.getStringExtra("useruniquephotouri");
        firstEdit = intent.getBooleanExtra("firstedit",false);
        PermissionUtils.requestPermissions(this,
                new String[]{},100);
        loadAuthToken();//get the authtoken

        bindViews();
        // Needs bindViews first, since it writes into nameInput and avatarView.
        loadProfile();
    }

    private void bindViews(){
        photoButton = (ImageView) findViewById(R.id.robot_btn_editprofile_photo);
        photoButton.setOnClickListener(clickListener);
        okButton = (Button) findViewById(R.id.robot_btn_editprofile_ok);
        okButton.setOnClickListener(clickListener);
        avatarView = (CircleImageView) findViewById(R.id.robot_editprofile_photoimage);
        nameInput = (EditText) findViewById(R.id.robot_editprofile_name);
    }

    private void  loadProfile () {
        nameInput.setText(userName);
        // Puts the cursor after the prefilled name so typing appends to it.
        nameInput.setSelection(nameInput.getText().length());
        if(photoUri==null||TextUtils.equals(photoUri,"null")){
            avatarView.setImageDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.robot_human_photo));
        }else{
            // Reads the photo blob of every row bound to this user's uuid.
            Cursor photoCursor = getContentResolver().query( ContentUris2.BindRobotList.contentUri,new String[]{"photo"},"user_uuid=?",new String[]{userUuid},null);
            if(photoCursor != null) {
                // Each row overwrites photoBytes, so the last row's blob wins. With no rows it
                // stays null and the layout's image is kept.
                while (photoCursor.moveToNext()) {
                    photoBytes = photoCursor.getBlob(photoCursor.getColumnIndex("photo"));
                }
                if(!photoCursor.isClosed()){
                    photoCursor.close();
                }
            }
            if(photoBytes!=null){
                avatarView.setImageBitmap(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length));
            }
        }
    }

    private void showPhotoSheet(){
        // A new sheet is built on each tap; the dismiss listener below clears the field again.
        photoSheet = new android.support.design.widget.BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.robot_editprofile_buttom_sheet, null);
        RecyclerView mRecyclerView = (RecyclerView)sheetView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new BottomSheetAdapter(buildSheetItems(), new BottomSheetAdapter.OnProfileSelectedListener() {
            @Override
            public void onProfileSelected(SheetItem sheetitem) {
                // Ignores taps that arrive after the sheet was dismissed and the field was reset
                // to null.
                if(photoSheet != null){
                    String choosefromgallery=getResources().getString(R.string.robot_photo_text_pickfromgallary);
                    String takeaphoto=getResources().getString(R.string.robot_photo_text_takephoto);
                    // Choices are matched by their displayed label, so these resource strings must
                    // differ from each other and from the cancel label.
                    if(sheetitem.getText().equals(choosefromgallery) ){
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Checks that some app handles the pick intent before starting it, because
                        // startActivityForResult would otherwise throw ActivityNotFoundException.
                        List<ResolveInfo> list =EditProfileActivity.this.getPackageManager().queryIntentActivities(intent,0);
                        if (list.isEmpty()) {

                            Toast.makeText(getApplicationContext(),"no photo app", Toast.LENGTH_LONG).show();
                        }else {
                            startActivityForResult(intent, 1001);
                        }

                        photoSheet.dismiss();
                    }else if(sheetitem.getText().equals(takeaphoto)){
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("return-data", true);

                        // The camera writes the full image to a fixed file in the external cache
                        // directory, and the 1002 result reads the same path back.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new File(EditProfileActivity.this.getExternalCacheDir(), "1234.jpg")));

                        startActivityForResult(intent, 1002);
                        photoSheet.dismiss();
                    }else{
                        photoSheet.dismiss();
                    }
                }
            }
        }));
        photoSheet.setContentView(sheetView);
        photoSheet.show();

        // Clearing the field on dismiss lets the selection listener above detect a stale sheet.
        photoSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                photoSheet=null;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are 1001 for a gallery pick, 1002 for a camera capture and 1003 for the
        // crop. Both pick paths feed startCrop, and only the crop result changes the avatar.
        switch(requestCode)
        {
            case 1001://get bitmap
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    String manufacturer = Build.MANUFACTURER;
                    if (Build.MANUFACTURER.equalsIgnoreCase("")) {
                        // resolveImageUri copies the picked image into the media store and hands
                        // the new uri to the crop activity.
                        startCrop(resolveImageUri(this, imageUri));
                    } else {
                        startCrop(imageUri);
                    }
                }
                break;

            case 1002:
                if (resultCode == RESULT_OK) {
                    startCrop(android.net.Uri.fromFile(new File(EditProfileActivity.this.getExternalCacheDir(), "1234.jpg")));
                }
                break;
            case 1003:
                if (resultCode == RESULT_OK) {
                    // The crop was asked to write to the temp file and not to return data, so the
                    // result is read from that file, not from the intent.
                    Uri uri = Uri.fromFile(getCropTempFile(this));

                    try {
                        // An unreadable file leaves newPhoto and the avatar unchanged.
                        newPhoto = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        avatarView.setImageBitmap(newPhoto);
                    }catch(IOException e){

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * startCrop names this file as the crop output and the 1003 result reads it, so both must use
     * the same path.
     */
    private static File getCropTempFile(Context context) {
        return new File(context.getExternalCacheDir(), "123.jpg");
    }

    private void startCrop(android.net.Uri uri) {
        Log.e(TAG,"crop");
        try {
            // Implicit crop action. When no activity handles it, the catch below shows a toast and
            // the flow stops with no new photo.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");//the source for crop
            intent.putExtra("crop", "true");
            // A 1:1 aspect with 600 by 600 output requests a square avatar.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 600);
            intent.putExtra("outputY", 600);
            intent.putExtra("noFaceDetection", true); // no face detection
            // Asks for the result in the EXTRA_OUTPUT file instead of as a bitmap in the result
            // intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCropTempFile(this)));//output
            startActivityForResult(intent, 1003);
        }catch (ActivityNotFoundException e) {
            Toast.makeText(this, "your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.robot_btn_editprofile_photo:
                    // The photo sheet opens only when every returned state is true; an empty
                    // result array counts as all granted.
                    boolean[] permissionStates = PermissionUtils.requestPermissions(EditProfileActivity.this, new String[]{}, 100);
                    boolean allGranted = true;
                    for (boolean permissionState : permissionStates) {
                        if (!permissionState) {
                            allGranted = false;
                            break;
                        }
                    }
                    if (allGranted) {
                        showPhotoSheet();
                    }
                    break;
                case R.id.robot_btn_editprofile_ok:
                    String inputName=nameInput.getText().toString();
                    // An empty name is rejected before the format check.
                    if(inputName.equals("")) {
                        Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.robot_photo_text_entername), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Accepts letters and digits of any script, spaces, dots, underscores and
                    // hyphens; with the length test a valid name has 1 to 14 chars. Example:
                    // "Robo_2 x" passes, "Hi!" fails on the "!", and a 15-char name fails on
                    // length.
                    String patt = "[\\p{L}\\p{N} ._-]+";// The name format
                    if(inputName.length()>=15 || ! Pattern.compile(patt).matcher(inputName).matches() ){
                        Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.robot_editprofile_nickname_formaterror), Toast.LENGTH_LONG).show();
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // With no new photo and an unchanged name there is nothing to save, so the
                    // screen closes without setting RESULT_OK.
                    if(newPhoto == null) {
                        if(TextUtils.equals(userName, inputName)) {
                            finish();
                            return;
                        }
                        if(avatarProvider!=null){
                            avatarBitmap = avatarProvider.getBitmap();
                            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        }
                    } else {
                        // PNG at quality 100 is lossless; the bytes reach saveProfile through
                        // photoBytes.
                        newPhoto.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        photoBytes = baos.toByteArray();

                    }

                    // showProgress must run first, because saveProfile dismisses progressDialog.
                    showProgress();
                    saveProfile(inputName);
            }
        }
    };

    /**
     * The list order sets the sheet rows: gallery, camera, cancel. The listener in showPhotoSheet
     * matches on these same labels.
     */
    public List<SheetItem> buildSheetItems(){
        List sheetItems = new ArrayList<SheetItem>();
        sheetItems.add(new SheetItem(getResources().getString(R.string.robot_photo_text_pickfromgallary)));
        sheetItems.add(new SheetItem(getResources().getString(R.string.robot_photo_text_takephoto)));
        sheetItems.add(new SheetItem(getResources().getString(android.R.string.cancel)));
        return sheetItems;
    }

    /**
     * Label-only row model for BottomSheetAdapter; as an inner class, each instance holds a
     * reference to the activity.
     */
    public class SheetItem {
        private String text;

        public SheetItem(String t){
            text = t;
        }

        public String getText(){
            return text;
        }
    }

    @Override
    public void onBackPressed() {
        // On a first edit the user must save with OK; back only shows a hint toast.
        if(firstEdit){
            Toast.makeText(EditProfileActivity.this,getResources().getString(R.string.robot_first_editprofile),Toast.LENGTH_LONG).show();
        }else{
            super.onBackPressed();
        }
    }
    private void loadAuthToken() {
        Log.d(TAG, "getAccountInfo");
        final AccountManager manager = AccountManager.get(this);
        // Only the first account of this type is used, here and in saveProfile.
        final Account[] accounts = manager.getAccountsByType("com.teltario.account.robot.asusservice");

        if (accounts.length > 0) {
            // peekAuthToken returns the cached token without prompting, or null when none is
            // cached. authToken also stays null when no account exists.
            authToken = manager.peekAuthToken(accounts[0], "userticket");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResults) {
        switch (requestCode) {
            case 100:
                if (permissionResults.length > 0) {
                    int granted = permissionResults[0];
                }
            default:break;
        }
    }

    private void showProgress() {
        // One dialog is created lazily and reused across saves.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot back out while the save runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.act_loading));
        progressDialog.show();
    }

    // Keeps the name and the new photo in the user's bind_robot_list rows and the name in the account.
    private void saveProfile(String inputName) {
        ContentValues values = new ContentValues();
        // The name is always written. The photo column is written only when a new photo was
        // cropped, so an unchanged avatar keeps its stored blob.
        values.put("user_name", inputName);
        if (newPhoto != null) {
            values.put("photo", photoBytes);
        }
        // Updates every row whose user_uuid matches, in the same table loadProfile read from.
        getContentResolver().update(ContentUris2.BindRobotList.contentUri, values, "user_uuid=?", new String[]{userUuid});
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            // Stores the name under the auth token type "uniquename" of the first matching
            // account.
            manager.setAuthToken(accounts[0], "uniquename", inputName);
        }
        progressDialog.dismiss();
        // Tells the caller whether this was the first edit through the "firstadd" extra.
        setResult(RESULT_OK, new Intent().putExtra("firstadd", firstEdit));
        finish();
    }

    private android.net.Uri resolveImageUri(Context context, android.net.Uri uri) {
        // Only a uri with an authority, such as a content uri, is copied; any other uri gives
        // null.
        if (uri.getAuthority() != null) {
            InputStream is = null;
            Bitmap bmp = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                // Decodes the whole image into memory before copying it.
                bmp = BitmapFactory.decodeStream(is);
                return saveBitmap(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, including a failed open, where is stays
                // null.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    private android.net.Uri saveBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        // insertImage adds the bitmap to the shared image collection and returns its content uri
        // as a string, which is parsed back into a Uri for the crop activity.
        return android.net.Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null));
    }
}
