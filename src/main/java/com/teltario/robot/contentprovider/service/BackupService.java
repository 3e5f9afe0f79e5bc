/*
 * Backs up two content-provider tables to a server and keeps a local index of what was backed up.
 * Each run reads the robot account's tokens, writes the call log table and the contacts table as
 * JSON files in the app's files directory, starts an upload for each file, and then rewrites
 * BackupInfo.txt so it holds one line per backed-up file for the current customer id. The account
 * fields are shared state: they must be loaded before the filenames are built and before uploads
 * read the robot uid and ticket. RestoreService reads the same index and filename scheme back.
 */
package com.teltario.robot.contentprovider.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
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
import com.teltario.robot.contentprovider.type.ContactRelation;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupService extends IntentService {
    public BackupService() {
        super("BackupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the run before any account lookup or file work.
        if (intent == null) { return; }

        Log.d("BackupService", "Execute BackupService............");

        // Must run first, because the filenames below embed cusId and uploadFile reads robotUid
        // and userTicket. With no matching account cusId stays null, and string concatenation then
        // gives names such as "call_logs-null.txt".
        loadAccountInfo();

        // The two arrays are parallel: index 0 pairs the call log file with the call log table,
        // and index 1 pairs the contacts file with the contacts table. For cusId "42" the names
        // are "call_logs-42.txt" and "contacts-42.txt"; RestoreService recovers the table from the
        // text before the first "-".
        String[] prepareUploadFilename = new String[]{"call_logs-" + cusId + ".txt", "contacts-" + cusId + ".txt"};
        Uri[] uri = new Uri[]{ ContentUris2.CallLogs.contentUri, ContentUris2.Contacts.contentUri };

        ArrayList<String> backupFile = new ArrayList<String>();

        for (int index = 0 ; index < prepareUploadFilename.length; index++) {
            File tableFile = writeTableToFile(uri[index], prepareUploadFilename[index]);
            if (tableFile != null) {
                // The upload is only started here and its reply arrives later through a listener,
                // so the name goes into the index as soon as the file is written, whether or not
                // the server later confirms it.
                uploadFile(tableFile);
                backupFile.add(prepareUploadFilename[index]);
            }
        }
        // Runs after the loop so every file written in this run is indexed in one pass; it first
        // drops all older lines for the same customer id.
        appendBackupInfo(cusId, robotUid, backupFile);

        // Only logs the index contents, one line per log entry.
        printBackupInfo("BackupInfo.txt");
    }

    /**
     * Returns the written file, or null when writing fails, in which case the caller neither
     * uploads nor indexes it. Contacts get a reduced export, and every other table gets all of its
     * non-null columns.
     */
    private File writeTableToFile(Uri uri, String fileName) {
        JSONArray arrayData;

        // Tables are told apart by comparing their URI strings.
        if (TextUtils.equals(uri.toString(), ContentUris2.Contacts.contentUri.toString())) {
            arrayData = queryNamedContacts(uri);
        } else {
            arrayData = queryAllColumns(uri);
        }

        Log.d("BackupService", "prepareUploadFile, data is: " + arrayData);
        if (arrayData != null) {
            // The file goes into the app's private files directory under the given name. The
            // writer does not append, so any earlier file of that name is replaced. An empty table
            // still produces a file holding "[]".
            File tableFile = new File(getFilesDir(), fileName);
            FileWriter filewriter = null;
            try {
                filewriter = new FileWriter(tableFile);
                filewriter.write(arrayData.toString());
                filewriter.close();
            } catch (IOException e) {
                // The writer may still be open after a failed write, so it is closed here before
                // the method gives up.
                closeQuietly(filewriter);
                Log.e("BackupService", e.getMessage());
                return null;
            }

            return tableFile;
        } else {
            Log.d("BackupService", "Get table file fail, return null");
        }

        return null;
    }

    /**
     * Exports every row as one JSON object keyed by column name, with every value read as a
     * string. The _id column is left out so that a restore lets the provider assign new ids, and
     * null columns are omitted instead of being written as JSON null. A row that fails to
     * serialize is skipped and the rest continue. A null cursor gives an empty array.
     */
    private JSONArray queryAllColumns(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        JSONArray jsonArray = new JSONArray();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            // For example, a row with _id 7, a column a holding "x" and a null
                            // column b becomes {"a":"x"}.
                            if (!columnName.equals(BaseColumns._ID) && !cursor.isNull(i)) {
                                jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                        }
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        Log.e("BackupService", e.getMessage());
                    }
                    // The move to the next row sits outside the try, so a JSONException on one row
                    // cannot leave the loop stuck on that row.
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            Log.d("BackupService", "No data");
        }
        return jsonArray;
    }

    /**
     * Exports only rows that are confirmed contacts with a non-empty name, and from those rows
     * only the uid and name columns; RestoreService matches on uid to write the names back.
     * getColumnIndexOrThrow throws IllegalArgumentException, which is not caught here, if the
     * table has no contacts_status or name column.
     */
    private JSONArray queryNamedContacts(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        JSONArray jsonArray = new JSONArray();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        int contactsStatus = cursor.getInt(cursor.getColumnIndexOrThrow("contacts_status"));
                        String curName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        // write to file only name & uid
                        if (contactsStatus == ContactRelation.ISCONTACT.getRelation() && !TextUtils.isEmpty(curName) && !TextUtils.equals(curName, "")) {
                            for(int i=0; i<cursor.getColumnCount(); i++) {
                                if(cursor.getColumnName(i).equals("uid") || cursor.getColumnName(i).equals("name")) {
                                    jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                                }
                            }
                            // Rows that fail the filter add nothing, so the array can be shorter
                            // than the cursor.
                            jsonArray.put(jsonObject);
                        }
                    } catch (JSONException e) {
                        Log.e("BackupService", e.getMessage());
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            Log.d("BackupService", "No data");
        }
        return jsonArray;
    }

    /**
     * Sends the file to the server under the robot uid, with the user ticket. The local copy is
     * removed only when the reply body parses as JSON with status "OK". Any other reply, a body
     * that does not parse, or an ArServerException leaves the file in the files directory.
     */
    private void uploadFile(final File fileReq) {
        try {
            new ArServerHelper(this).getRobotApi().uploadRobotFile(robotUid, fileReq, userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {}
                @Override
                public void onResponse(Bundle data) {
                    if(data != null) {
                        int responseCode = data.getInt("http_response_state");
                        String response = data.getString("response");
                        Log.d("BackupService", "responseCode is: " + responseCode);
                        Log.d("BackupService", "response is: " + response);
                        if (response != null) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                if (TextUtils.equals(responseObj.getString("status"), "OK")) {
                                    Log.d("BackupService", "Raw backup success!!");

                                    // Rebuilds the same path that writeTableToFile wrote to, from
                                    // the files directory and the file name.
                                    String filePath = getFilesDir().getAbsolutePath() + '/' + fileReq.getName();
                                    deleteLocalFile(filePath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
     * A file that does not exist also takes the else branch, so the success message is logged in
     * that case too.
     */
    private void  deleteLocalFile(String filePath) {
        if (filePath != null) {
            File delFile = new File(filePath);
            if(delFile.exists() && !delFile.delete()){
                Log.e("BackupService", "Cannot delete file:" + delFile.getName());
            } else {
                Log.d("BackupService", "Delete file: " + delFile.getName() + " success!!");
            }
        }
    }

    /**
     * Tokens of the robot account. Each stays null until loadAccountInfo finds an account, and it
     * is null for any token the account has not cached.
     */
    private String robotUid;
    private String userTicket;
    private String cusId;

    /**
     * Reads cached tokens from the first account of the type with peekAuthToken, which returns
     * what is stored without prompting the user. If no account exists the fields keep their
     * previous values.
     */
    private void loadAccountInfo() {
        Log.d("BackupService", "getAccountInfo");
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0) {
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }
    }

    /**
     * Writes one newline-terminated JSON line per file name, for example
     * {"userUID":"42","robotUID":"r1","filename":"contacts-42.txt"}. With an empty list nothing is
     * written, but the filter step has already removed that user's older lines by then.
     */
    private File appendBackupInfo(final String userUid, String robotUid, ArrayList<String> fileName) {
        // first: filter data
        filterBackupInfo(userUid);

        String allFileStr = null;
        for (int index = 0 ; index < fileName.size(); index++) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("userUID", userUid);
                jsonObj.put("robotUID", robotUid);
                jsonObj.put("filename", fileName.get(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (allFileStr != null) {
                allFileStr += jsonObj.toString();
            } else {
                allFileStr = jsonObj.toString();
            }
            allFileStr += "\n";
        }
        if (allFileStr != null) {
            String filePath = this.getFilesDir().getAbsolutePath();
            File backupInfoFile = new File(filePath + "/BackupInfo.txt");
            // Both branches write the same file and differ only in whether the writer appends. A
            // missing file is created, and an existing one keeps the lines of other users that
            // filterBackupInfo left in it.
            if (!backupInfoFile.exists() || backupInfoFile.isDirectory()) {
                Log.d("BackupService", "File not exists~~   create new file");

                File writeFile = new File(getFilesDir(), "BackupInfo.txt");
                try {
                    FileWriter filewriter = new FileWriter(writeFile);
                    filewriter.write(allFileStr);
                    filewriter.close();
                } catch (IOException e) {
                    Log.e("BackupService", e.getMessage());
                }
            } else {
                // Append file
                Log.d("BackupService", "File exists~~");

                File writeFile = new File(getFilesDir(), "BackupInfo.txt");
                try {
                    FileWriter filewriter = new FileWriter(writeFile, true);
                    filewriter.write(allFileStr);
                    filewriter.close();
                } catch (IOException e) {
                    Log.e("BackupService", e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Removes every line whose userUID equals the given id by copying the remaining lines into
     * tmp.txt and then putting tmp.txt in place of BackupInfo.txt. For example, lines for users A,
     * B and A filtered with A leave only the B line. Lines that are not valid JSON are dropped as
     * well, because the exception skips their write. If BackupInfo.txt does not exist, nothing
     * changes.
     */
    private void filterBackupInfo(final String userUid) {
        int lineNumber = 0;
        String filePath = this.getFilesDir().getAbsolutePath();
        File backupInfoFile = new File(getFilesDir(), "BackupInfo.txt");
        File backupInfoFile_tmp = new File(getFilesDir(), "tmp.txt");

        BufferedReader bufferedRead = null;
        try {
            if (!backupInfoFile.isFile()) {
                Log.d("BackupService", "backupInfoFile is not existing");
                return;
            }


            FileReader readerFile = new FileReader(filePath + "/BackupInfo.txt");
            bufferedRead = new BufferedReader(readerFile);
            String readLine = bufferedRead.readLine();
            while (readLine != null) {
                Log.d("BackupService", "line is: " + lineNumber + " & data is: " + readLine);

                try {
                    JSONObject assetObj = new JSONObject(readLine);

                    // the first line starts a new tmp file, later lines are appended to it
                    FileWriter filewriterTmp = new FileWriter(backupInfoFile_tmp, lineNumber > 0);
                    if (!TextUtils.equals(userUid, assetObj.optString("userUID"))) {
                        filewriterTmp.write(readLine + "\n");
                    }
                    filewriterTmp.close();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                readLine = bufferedRead.readLine();
                lineNumber ++;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            closeQuietly(bufferedRead);
        }

        // The old file is deleted before the rename. If deletion fails the method stops, and the
        // original file stays as it was with tmp.txt next to it.
        if (!backupInfoFile.delete()) {
            Log.d("BackupService", "Could not delete file");
            return;
        }

        if (!backupInfoFile_tmp.renameTo(backupInfoFile)) {
            Log.d("BackupService", "Could not rename file");
        }

        Log.d("BackupService", "Finish filterBeforeSaveInfo");
    }

    /**
     * Logs each line of the named file with its zero-based index, or a single message when the
     * file is empty. A missing file ends in a logged IOException.
     */
    private String printBackupInfo(String readFilename) {
        String readData = "";
        int lineNumber = 0;
        String filePath = this.getFilesDir().getAbsolutePath() + "/" + readFilename;
        BufferedReader bufferedReader = null;
        try {
            FileReader reader = new FileReader(filePath);
            bufferedReader = new BufferedReader(reader);
            String str = bufferedReader.readLine();
            if (str == null) {
                Log.d("BackupService", readFilename + " 內沒有資料");
            } else {
                while (str != null) {
                    Log.d("BackupService", "line is: " + lineNumber + " & data is: " + str);
                    str = bufferedReader.readLine();
                    lineNumber ++;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufferedReader);
        }
        return readData;
    }

    /**
     * Closes the stream if there is one and logs a failure instead of throwing it, so it can be
     * called from catch and finally blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
