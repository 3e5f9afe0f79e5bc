/*
 * Restores the call log and contacts tables from server files listed in BackupInfo.txt. Each run
 * loads the robot account's tokens, reads the index line by line, and downloads the named file for
 * each entry that belongs to the current customer id. When a download arrives it is saved to the
 * files directory, read back as a JSON string, applied to its table and then deleted. Contacts
 * only get their names updated by uid, while the call log table is emptied and refilled.
 */
package com.teltario.robot.contentprovider.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.ContentUris2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreService extends IntentService {
    public RestoreService() {
        super("RestoreService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        Log.d("RestoreService", "Execute RestoreService............");

        loadAccountInfo();
        // Needs cusId and userTicket from the step before, both to pick this user's entries and to
        // authorize the downloads.
        restoreFromBackupInfo();
    }

    /**
     * If the index is missing, FileNotFoundException (an IOException) is caught and logged, and
     * nothing is restored. Lines that are not valid JSON are skipped one at a time.
     */
    private String restoreFromBackupInfo() {
        int lineNumber = 0;
        String filePath = this.getFilesDir().getAbsolutePath() + "/BackupInfo.txt";
        try {
            FileReader reader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
            String str = bufferedReader.readLine();
            if (str == null) {
                Log.d("RestoreService", "BackupInfo.txt  has no data");
            } else {
                while (str != null) {
                    Log.d("RestoreService", "line is: " + lineNumber + " & data is: " + str);
                    try {
                        JSONObject assetObj = new JSONObject(str);
                        String user_uid = assetObj.optString("userUID");
                        String robot_uid = assetObj.optString("robotUID");
                        String file_name = assetObj.optString("filename");
                        // Entries of other customers are left alone. With a null cusId no entry
                        // matches, because optString returns a string, never null.
                        if (TextUtils.equals(user_uid, cusId)) {
                            // The table name is the text before the first "-", so
                            // "call_logs-42.txt" gives "call_logs". Any other prefix is ignored.
                            String tableName = file_name.split("[-]")[0];
                            if (TextUtils.equals(tableName, "contacts")) {
                                // Uses the robot uid stored in the entry, so a file is fetched
                                // under the robot uid it was backed up with.
                                downloadBackupFile(ContentUris2.Contacts.contentUri, robot_uid, file_name);
                            } else if (TextUtils.equals(tableName, "call_logs")) {
                                downloadBackupFile(ContentUris2.CallLogs.contentUri, robot_uid, file_name);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    str = bufferedReader.readLine();
                    lineNumber ++;
                }
            }
            } finally {
                bufferedReader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Starts a download whose reply comes to the listener, and the table is restored inside that
     * listener. The bytes are written to a file of the same name, read back, and passed to
     * restoreContacts or restoreTable. The finally block removes the local file whether the
     * restore finished or an IOException occurred. A reply without data bytes writes and deletes
     * nothing.
     */
    private void downloadBackupFile(final Uri table, final String robotUid, final String fileName) {
        ArServerHelper.RobotApi robotApi = new ArServerHelper(this).getRobotApi();
        try {
            robotApi.downloadRobotFile(robotUid, fileName, userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {}

                @Override
                public void onResponse(Bundle data) {
                    if(data != null) {
                        byte[] bytes = data.getByteArray("data");
                        if(bytes != null) {
                            FileOutputStream fos;
                            try {

                                File dataFile = new File(getFilesDir(), fileName);
                                fos = new FileOutputStream(dataFile);

                                fos.write(data.getByteArray("data"));
                                fos.close();

                                // Uses the same URI-string test that BackupService uses to choose
                                // the contacts format.
                                if (TextUtils.equals(ContentUris2.Contacts.contentUri.toString(), table.toString())) {
                                    String jasonObjData = readFileContent(fileName);
                                    restoreContacts(jasonObjData, table);
                                } else {
                                    String jasonObjData = readFileContent(fileName);
                                    restoreTable(jasonObjData, table);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }  finally {
                                String filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                                deleteLocalFile(filePath);
                            }
                        }
                    }
                }
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins all lines with no separator, which keeps the one-line JSON array that BackupService
     * writes intact. Returns "" if the file cannot be read, and "" then fails to parse in the
     * restore methods.
     */
    private String readFileContent(String fileName) {
        String readData = "";
        String filePath = this.getFilesDir().getAbsolutePath() + "/" + fileName;
        try {
            FileReader reader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String str; 

            try {
            while((str = bufferedReader.readLine()) != null)
            {
                readData += str;
            }

            Log.d("RestoreService", "filename is: " + fileName + " & ReadFile jasonObjData:" + readData);
            } finally {
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readData;
    }

    private String robotUid;
    private String cusId;
    private String userTicket;

    /**
     * Same lookup as the other services: tokens of the first account of the type, left unchanged
     * when no such account exists.
     */
    private void loadAccountInfo() {
        Log.d("RestoreService", "getAccountInfo");
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0) {
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }
    }

    /**
     * Only updates existing rows: each backup entry's name is written to the row whose uid
     * matches, and entries with no matching uid change nothing. The query only serves to learn the
     * table's columns, so name and uid are read only when the table has those columns. A
     * JSONException, such as an entry with no "name", stops the loop and returns false, and the
     * updates already made stay. A null cursor returns true without doing anything.
     */
    private boolean restoreContacts(String jasonObjData, Uri table) {
        Log.d("RestoreService", "Execute writeContactTableData");
        boolean result = false;

        Cursor cursor = getContentResolver().query(table, null, null, null, null);
        if (cursor != null) {
            JSONArray jArray;
            try {
                jArray = new JSONArray(jasonObjData);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObj = jArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    String uidValue = "";
                    for (int index = 0; index < cursor.getColumnCount(); index++) {
                        String columnName = cursor.getColumnName(index);
                        if (columnName.equals("name")) {
                            values.put(columnName, jsonObj.getString(columnName));
                        }
                        if (columnName.equals("uid")) {
                            uidValue = jsonObj.getString(columnName);
                            Log.d("RestoreService", "Update name's uid is: " + uidValue);
                        }
                    }
                    // If the table has no uid column, uidValue stays "" and the update matches
                    // only rows whose uid is the empty string.
                    getContentResolver().update(table, values, "uid=?", new String[]{ uidValue });
                }
            } catch (JSONException e) {
                Log.e("RestoreService", e.getMessage());
                return result;
            } finally {
                cursor.close();
            }
        }

        return true;
    }

    private boolean restoreTable(String jasonObjData, Uri table) {
        Log.d("RestoreService", "Execute writeTableData");
        boolean result = false;
        JSONArray jArray;
        try {
            jArray = new JSONArray(jasonObjData);
        } catch (JSONException e) {
            Log.e("RestoreService", e.getMessage());
            return result;
        }
        // The delete runs after the backup is parsed, so unparseable data leaves the table as it was.
        getContentResolver().delete(table, null, null);
        // Queried after the delete, so the cursor holds no rows and only lists the columns.
        Cursor cursor = getContentResolver().query(table, null, null, null, null);
        if (cursor != null) {
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObj = jArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (int index = 0; index < cursor.getColumnCount(); index++) {
                        String columnName = cursor.getColumnName(index);
                        // Skip _id column
                        if (!columnName.equals(BaseColumns._ID) && !jsonObj.isNull(columnName)) {
                            values.put(columnName, jsonObj.getString(columnName));
                        }
                    }
                    getContentResolver().insert(table, values);
                }
                result = true;
            } catch (JSONException e) {
                // A failure partway leaves the table cleared and holding only the rows inserted
                // before it, and the method returns false.
                Log.e("RestoreService", e.getMessage());
            } finally {
                cursor.close();
            }
        } else {
            // With no cursor the table has been cleared but nothing is inserted, and the method
            // still returns true.
            result = true;
        }
        Log.d("RestoreService", "Execute write table data");
        return result;
    }

    private void  deleteLocalFile(String filePath) {
        if (filePath != null) {
            File delFile = new File(filePath);
            if(delFile.exists() && !delFile.delete()){
                Log.e("RestoreService", "Cannot delete file:" + delFile.getName());
            } else {
                Log.d("RestoreService", "Delete file: " + delFile.getName() + " success!!");
            }
        }
    }
}
