/*
 * Drives the profile editor through Robolectric, standing in for the photo sheet, gallery, camera
 * and crop app by answering the editor's result requests through the shadow activity. setUp signs
 * in, stores the current name "Mum" as an account auth token, seeds one bound-robot row for user
 * U-E, and then launches the editor with that user's extras. pick and crop carry a photo through
 * the sheet and the crop step. saved reads a column of the seeded row back from the provider. The
 * tests check that an accepted name and cropped photo reach the row, the token and the result, and
 * that a refused name leaves the row unchanged.
 */
package com.teltario.robot.avatar.editprofile;

import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.teltario.robot.avatar.R;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.ui.ContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Editing the profile as the contacts screen opens it: photo from the gallery or the camera, name, saved. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private EditProfileActivity activity;

    @Before
    public void setUp() {
        // signIn must run first, because the next line takes element 0 of the accounts of that
        // type and would throw on an empty array.
        signIn(app, "cus-e", "ticket-e", "robot-e");
        AccountManager am = AccountManager.get(app);
        am.setAuthToken(am.getAccountsByType("com.teltario.account.robot.asusservice")[0], "uniquename", "Mum");
        // The table is cleared before the insert, so that saved() finds the row inserted here as
        // the one row for U-E.
        app.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);
        ContentValues row = new ContentValues();
        row.put("user_uuid", "U-E");
        row.put("user_name", "Mum");
        row.put("robot_uid", "robot-e");
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, row);
        // The photo extra is the literal string "null", not a missing extra, so the editor starts
        // with no stored photo URI of its own.
        Intent intent = new Intent().setClassName("com.teltario.robot.avatar", EditProfileActivity.class.getName())
                .putExtra("useruniqueuuid", "U-E").putExtra("useruniquename", "Mum").putExtra("useruniquephotouri", "null");
        // setup takes the activity through create, start and resume, and visible makes its window
        // visible before the tests click.
        activity = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().visible().get();
    }

    /** Opens the photo sheet and picks its row. */
    private Intent pick(int row) {
        // Idling the main looper lets the sheet dialog show and lay out its RecyclerView, because
        // getChildAt only returns rows that have been laid out. The tests use row 0 for the
        // gallery and row 1 for the camera.
        activity.findViewById(R.id.robot_btn_editprofile_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        sheet.getChildAt(row).performClick();
        // The intent the editor started for a result is returned, and the caller answers it with
        // receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The crop app writes its 600x600 result where it was asked to. */
    private void crop(Intent crop) throws Exception {
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // EXTRA_OUTPUT must be a file URI, since its path is opened as a filesystem path. A real
        // 600x600 PNG is written there, so the editor has an image to read back.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        // The result carries null data, so the editor must take the cropped image from the output
        // file and not from the result intent.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
    }

    private String saved(String column) {
        // moveToFirst's result is not checked, so if no U-E row exists, the read on the next line
        // throws. A blob column is reported as "blob", which lets a stored photo be asserted
        // without comparing its bytes.
        Cursor c = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{column}, "user_uuid=?", new String[]{"U-E"}, null);
        c.moveToFirst();
        String value = c.getType(0) == Cursor.FIELD_TYPE_BLOB ? "blob" : c.getString(0);
        c.close();
        return value;
    }

    /** The device's media scanner: hands the camera a content URI for the file the app names (Intent does this on start). */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Uri.encode(new File(path).getName())));
            return out;
        }

        /**
         * The remaining provider members are stubs: query and insert return null, and delete and
         * update report 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPhotoAndNewNameAreSaved() throws Exception {
        // A resolvable activity is registered for the exact pick intent that the gallery row
        // sends.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        Intent pickIntent = pick(0);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked image is returned as content URI media/7, and the crop request must then
        // carry that same URI as its data.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picture));
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picture, cropIntent.getData());
        crop(cropIntent);

        ((EditText) activity.findViewById(R.id.robot_editprofile_name)).setText("Mum 2");
        activity.findViewById(R.id.robot_btn_editprofile_ok).performClick();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default is true, so this fails both when "firstadd" is true and when the result
        // lacks the extra.
        assertFalse(shadow.getResultIntent().getBooleanExtra("firstadd", true));
        assertEquals("Mum 2", saved("user_name"));
        assertEquals("blob", saved("photo"));
        AccountManager am = AccountManager.get(app);
        // The "uniquename" token that setUp set to "Mum" must now hold the new name.
        assertEquals("Mum 2", am.peekAuthToken(am.getAccountsByType("com.teltario.account.robot.asusservice")[0], "uniquename"));
    }

    @Test
    public void contactsDrawerEditsMyProfile() {
        AccountManager am = AccountManager.get(app);
        am.setAuthToken(am.getAccountsByType("com.teltario.account.robot.asusservice")[0], "useruuid", "U-E"); // as MainActivity keeps it
        // The editor is built from the very intent that the contacts drawer started, so its uuid
        // and name extras are the ones under test. The save lands in the U-E row only if the
        // drawer passed that uuid.
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contacts.findViewById(R.id.edit_profile_wrapper).performClick();
        Intent edit = shadowOf(contacts).getNextStartedActivityForResult().intent;
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.robot_editprofile_name)).setText("Mum 3");
        screen.findViewById(R.id.robot_btn_editprofile_ok).performClick();
        assertEquals("Mum 3", saved("user_name"));
    }

    @Test
    public void cameraPhotoGoesToTheCropAndABadNameIsRefused() throws Exception {
        // The stub is registered under the MediaStore authority before the camera row is picked.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent capture = pick(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("1234.jpg", capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        // The camera's result has no data, so the editor must use the file it named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop input is the file in the external cache dir, not the content URI that the
        // camera was given.
        assertEquals(new File(activity.getExternalCacheDir(), "1234.jpg"), new File(cropIntent.getData().getPath()));
        crop(cropIntent);

        ((EditText) activity.findViewById(R.id.robot_editprofile_name)).setText("Mum<script>");
        activity.findViewById(R.id.robot_btn_editprofile_ok).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.robot_editprofile_nickname_formaterror), ShadowToast.getTextOfLatestToast());
        assertEquals("Mum", saved("user_name"));

        ((EditText) activity.findViewById(R.id.robot_editprofile_name)).setText("Mum");
        activity.findViewById(R.id.robot_btn_editprofile_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("blob", saved("photo"));
        assertNotNull(shadowOf(activity).getResultIntent());
    }
}
