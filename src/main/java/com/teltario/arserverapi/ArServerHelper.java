/*
 * Turns each API call into a path plus a flat key/value map and sends it to serverUrl plus that
 * path. Most calls go through post or get; the upload and download methods call HttpClient's async
 * methods themselves. The host is resolved once, in the constructor, and all seven nested groups
 * share it, because they are inner classes that read the outer instance's serverUrl and use its
 * private helpers. A null listener is refused before anything is sent. downloadFileWithProgress
 * wraps the caller's listener so that chunks are written to a file before anything is reported.
 */
package com.teltario.arserverapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Client of the robot cloud API. Each call goes to the host that ServerUtils2 resolves, sends the
 * user's ticket as "Authorization: Ticket=..." and hands HttpClient's result Bundle
 * ("http_response_state", "response", "data") to the listener once, on the UI thread.
 */
public class ArServerHelper extends HttpClient {

    /**
     * Set once in the constructor. Every request URL is this string followed directly by a path,
     * with no separator added here.
     */
    private final String serverUrl;
    /**
     * The groups keep no state of their own and are built once per helper. Requests from any of
     * them use this helper's serverUrl.
     */
    private final UserApi userApi = new UserApi();
    private final FamilyApi familyApi = new FamilyApi();
    private final AppApi appApi = new AppApi();
    private final FileApi fileApi = new FileApi();
    private final RobotApi robotApi = new RobotApi();
    private final PersonApi personApi = new PersonApi();
    private final ContactApi contactApi = new ContactApi();

    /**
     * The host is resolved only here. Because serverUrl is final, a value that resolveServerUrl
     * would return later never reaches an existing helper, so a new helper is needed to pick it
     * up.
     */
    public ArServerHelper(Context context) {
        this.serverUrl = ServerUtils2.resolveServerUrl(context);
    }

    public UserApi getUserApi() { return userApi; }

    public FamilyApi getFamilyApi() { return familyApi; }

    public AppApi getAppApi() { return appApi; }

    public FileApi getFileApi() { return fileApi; }

    public RobotApi getRobotApi() { return robotApi; }

    public PersonApi getPersonApi() { return personApi; }

    public ContactApi getContactApi() { return contactApi; }

    /**
     * In the shown code this is thrown only by check, when the listener is null.
     */
    public static class ArServerException extends Exception {
        public ArServerException(String message) {
            super(message);
        }
    }

    /**
     * Pairs consecutive arguments as key and value, so params("a", "1", "b", "2") gives {a=1,
     * b=2}. With an odd count, reading the last key's value throws ArrayIndexOutOfBoundsException.
     * A repeated key keeps its last value. With no arguments the map is empty, which is what
     * logout sends.
     */
    private static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * A null ticket gives a null header map rather than an empty one. The calls made before or
     * without a session (login, account creation, password help and three of the contact calls)
     * pass null here.
     */
    private static HashMap<String, String> auth(String ticket) {
        return ticket == null ? null : params("Authorization", "Ticket=" + ticket);
    }

    /**
     * Runs before any request is queued, so a null listener fails at once in the caller's thread
     * and nothing goes out.
     */
    private static void check(HttpClient.ProgressListener listener) throws ArServerException {
        if (listener == null) {
            throw new ArServerException("listener is null");
        }
    }

    /**
     * Every argument after listener is read as key/value pairs for the form body. The path is
     * appended to serverUrl unchanged.
     */
    private void post(String path, String ticket, HttpClient.ProgressListener listener, String... keyValues) throws ArServerException {
        check(listener);
        sendPostAsync(serverUrl + path, params(keyValues), auth(ticket), listener, null);
    }

    /**
     * A GET here has no body, so any argument must already be inside path. The callers build it
     * with ServerUtils2 from a uid, uuid, name or keyword.
     */
    private void get(String path, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
        check(listener);
        getAsync(serverUrl + path, auth(ticket), listener, null);
    }

    public class UserApi {

        public void setZenWatchSetting(String robotUid, String action, String key, String value, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("settingzenwatch"), ticket, listener,
                    "robotuid", robotUid, "action", action, "key", key, "value", value);
        }

        public void sendPushMessage(String from, String to, String group, String message, String packageName, String flag, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("sendpushmessage"), ticket, listener, "from", from, "to", to,
                    "group", group, "message", message, "packagename", packageName, "flag", flag);
        }

        /** Signs in with an account id and password: "OK" with cusid and ticket, else LOGIN_FAILED. */
        public void login(String userId, String password, HttpClient.ProgressListener listener) throws ArServerException {
            // Sent without a ticket, since there is no session yet. The password goes as the
            // "passwd" form field.
            post(ServerUtils2.getUserPath("login"), null, listener, "userid", userId, "passwd", password);
        }

        /**
         * The current ticket travels in the Authorization header, and the account id goes as the
         * "cusid" field.
         */
        public void refreshTicket(String cusId, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("refresh"), ticket, listener, "cusid", cusId);
        }

        public void logout(String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("logout"), ticket, listener);
        }

        public void unsetGcmId(String cusId, String packageName, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("unsetgcmid"), ticket, listener, "cusid", cusId, "packagename", packageName);
        }

        public void checkNicknameExists(String userId, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("isnicknameexist"), null, listener, "userid", userId);
        }

        public void createAsusAccount(String userId, String password, String firstName, String lastName, String country, String phone, String openId, String openIdType, String birthday, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("createasusaccount"), null, listener, "userid", userId, "passwd", password,
                    "firstname", firstName, "lastname", lastName, "country", country, "phone", phone,
                    "openid", openId, "openidtype", openIdType, "birthday", birthday);
        }

        public void sendActivationEmail(String userId, String lang, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("sendactivationemail"), null, listener, "userid", userId, "lang", lang);
        }

        public void requestVerificationCode(String phone, String region, String type, String captcha, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("requestverificationcode"), null, listener, "phone", phone, "region", region,
                    "type", type, "captcha", captcha);
        }

        public void verifyMobile(String phone, String region, String checkCode, String smsCode, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("verifymobile"), null, listener, "phone", phone, "region", region,
                    "checkcode", checkCode, "smscode", smsCode);
        }

        public void forgotPassword(String userId, String lang, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("forgotpassword"), null, listener, "userid", userId, "lang", lang);
        }

        /**
         * Uses the same path as forgotPassword. The phone number goes in the "userid" field, and
         * the added "region" field is what differs.
         */
        public void forgotPasswordWithCountry(String phone, String region, String lang, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getUserPath("forgotpassword"), null, listener, "userid", phone, "region", region, "lang", lang);
        }

        public void resetPassword(String userId, String otp, String smsCode, String password, HttpClient.ProgressListener listener) throws ArServerException {
            // The new password is keyed "Password" with a capital P, while login and account
            // creation use "passwd". Keys are sent exactly as written.
            post(ServerUtils2.getUserPath("resetpassword"), null, listener, "userid", userId, "otp", otp,
                    "smscode", smsCode, "Password", password);
        }

        public void loginByOpenId(String userId, String country, String email, String openId, String nickname, String openIdType, String isNew, String birthday, String robotUid, String robotPassword, HttpClient.ProgressListener listener) throws ArServerException {
            // The robot's password goes under the same "passwd" key that login uses for the
            // account password.
            post(ServerUtils2.getUserPath("openidlogin"), null, listener, "userid", userId, "country", country,
                    "email", email, "openid", openId, "nickname", nickname, "openidtype", openIdType, "isnew", isNew,
                    "birthday", birthday, "robotuid", robotUid, "passwd", robotPassword);
        }
    }

    public class AppApi {

        public void getGcmId(String gcmToken, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // The push token is sent as the "gcmid" field to a user path, with the session ticket.
            post(ServerUtils2.getUserPath("getgcmid"), ticket, listener, "gcmid", gcmToken);
        }
    }

    public class FamilyApi {

        /**
         * The robot uid becomes part of the path rather than a field. AccountHelper reads the
         * "rows" and "status" of this reply.
         */
        public void getFamilyMembers(String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getFamilyPath(robotUid), ticket, listener);
        }

        public void getFamilyDetail(String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getFamilyStatusPath(robotUid), ticket, listener);
        }

        public void updateInvite(String cusId, String robotUid, String action, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // This is the family invitation reply. ContactApi.updateInvite answers contact invites
            // on a different path, with no ticket.
            post(ServerUtils2.getFamilyPath("acceptinvitation"), ticket, listener, "cusid", cusId, "robotuid", robotUid, "action", action);
        }

        public void setAdmin(String cusId, String robotUid, String isAdmin, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // isAdmin is sent as the string given; nothing here converts or checks it.
            post(ServerUtils2.getFamilyPath("setadmin"), ticket, listener, "cusid", cusId, "robotuid", robotUid, "isadmin", isAdmin);
        }
    }

    public class PersonApi {

        public void getPersonInfo(String personUuid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getPersonPath(personUuid), ticket, listener);
        }

        public void bindPerson(String personUuid, String cusId, String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getPersonPath("bind"), ticket, listener, "personuuid", personUuid, "cusid", cusId, "robotuid", robotUid);
        }

        public void searchContact(String cusId, String keyword, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getPersonPath("searchnewcontact"), ticket, listener, "cusid", cusId, "keyword", keyword);
        }

        public void unbindFamily(String cusId, String familyCusId, String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getPersonPath("unbind"), ticket, listener, "cusid", cusId, "familycusid", familyCusId, "robotuid", robotUid);
        }
    }

    public class RobotApi {

        /**
         * The keyword is placed in the path that ServerUtils2 builds, not in a form field.
         */
        public void searchRobot(String keyword, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getRobotSearchPath(keyword), ticket, listener);
        }

        public void getRobotUid(String robotName, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getRobotUidPath(robotName), ticket, listener);
        }

        public void checkRobotPin(String robotUid, String pin, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getRobotPath("checkpin"), ticket, listener, "robotuid", robotUid, "pin", pin);
        }

        public void checkOobeStatus(String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getRobotPath("getoobestatus"), ticket, listener, "robotuid", robotUid);
        }

        /**
         * The same path builder that checkRobotPin and checkOobeStatus call with an action name is
         * called here with the robot uid, and the request is sent as a GET.
         */
        public void getCloudSpace(String robotUid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            get(ServerUtils2.getRobotPath(robotUid), ticket, listener);
        }

        public void registerRobotRestore(String cusId, String robotSerial, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // The path comes from a fixed ServerUtils2 field rather than a builder. The serial
            // goes as "serialnumber".
            post(ServerUtils2.restorePath, ticket, listener, "cusid", cusId, "serialnumber", robotSerial);
        }

        public void uploadRobotFile(String robotUid, File file, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // Called by hand because this request bypasses post. The robot uid is sent twice, once
            // in the path and once as the "robotuid" form field.
            check(listener);
            uploadFilesAsync(serverUrl + ServerUtils2.getRobotBackupPath(robotUid), params("robotuid", robotUid),
                    Collections.singletonList(file), auth(ticket), listener, null);
        }

        /** Downloads the robot's backup file named fileName; the bytes come back as "data". */
        public void downloadRobotFile(String robotUid, String fileName, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            check(listener);
            // Uses postAsync directly, so the listener check is repeated here. The reply carries
            // the whole file in the Bundle rather than streaming it.
            postAsync(serverUrl + ServerUtils2.downloadByFileIdPath, params("robotuid", robotUid, "filename", fileName),
                    auth(ticket), listener, null);
        }
    }

    public class FileApi {

        public void uploadFile(String robotUid, String owner, File file, String type, String comment, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            check(listener);
            // The /api/FS paths are written out here instead of coming from ServerUtils2. Their
            // field names are capitalised ("RobotUID", "FileOwner"), and they are sent as written.
            uploadFilesAsync(serverUrl + "/api/FS", params("RobotUID", robotUid, "FileOwner", owner, "Type", type, "Comment", comment),
                    Collections.singletonList(file), auth(ticket), listener, null);
        }

        public void getFileList(String robotUid, String owner, String type, String select, int pageNo, int rowsPerPage, String timeStamp, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // The map holds only strings, so the page numbers are sent in decimal. For example,
            // pageNo 2 with rowsPerPage 20 sends "2" and "20".
            post("/api/FS/getfilelist", ticket, listener, "RobotUID", robotUid, "FileOwner", owner, "Type", type,
                    "Select", select, "PageNo", String.valueOf(pageNo), "RowsPerPage", String.valueOf(rowsPerPage), "TimeStamp", timeStamp);
        }

        /** Deletes the caller's files with the given names. */
        public void deleteFiles(String cusId, String[] fileNames, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // All names go in one "filenames" field joined by commas, so {"a.jpg", "b.jpg"} is
            // sent as "a.jpg,b.jpg".
            post("/api/FS/delete", ticket, listener, "cusid", cusId, "filenames", android.text.TextUtils.join(",", fileNames));
        }

        public void downloadFile(String fileKey, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            check(listener);
            // Same endpoint as downloadFileWithProgress, but the reply is passed straight to the
            // caller's listener.
            postAsync(serverUrl + "/api/FS/downloadbyfileid", params("fileuuid", fileKey), auth(ticket), listener, null);
        }

        /**
         * Streams the file into localPath and calls the listener once, at the end, with the last
         * Bundle ("response" holds the server's status when the file was refused).
         */
        public void downloadFileWithProgress(String fileKey, final String localPath, String ticket, final HttpClient.ProgressListener listener) throws ArServerException {
            // Checked before the wrapper is built, so the wrapper never holds a null listener.
            check(listener);
            // The wrapper tells chunks from the end by the thread it runs on. A call off the main
            // looper carries one chunk in "data" and is written to the file. The call on the main
            // looper closes the file and forwards its Bundle. The caller therefore sees progress
            // values and the final Bundle, never the chunk Bundles.
            HttpClient.ProgressListener writer = new HttpClient.ProgressListener() {
                // Opened lazily on the first chunk. If no chunk arrives, nothing is created at
                // localPath.
                private FileOutputStream out;
                // Holds the first write error so that later chunks are skipped. The error is then
                // reported through the final Bundle instead of being thrown on the worker thread.
                private IOException failure;

                @Override
                public void onResponse(Bundle bundle) {
                    try {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            // After a failure the remaining chunks are dropped, and the file keeps
                            // what was written before the error.
                            if (failure == null) {
                                try {
                                    if (out == null) {
                                        // FileOutputStream(String) creates the file or truncates
                                        // an existing one. If it cannot be opened, for example
                                        // because its directory is missing, the IOException is
                                        // stored as failure.
                                        out = new FileOutputStream(localPath);
                                    }
                                    // Chunks are appended in the order the calls arrive.
                                    out.write(bundle.getByteArray("data"));
                                } catch (IOException e) {
                                    failure = e;
                                }
                            }
                            // Returning here keeps each chunk Bundle away from the caller's
                            // listener.
                            return;
                        }
                        // Closing before the caller is told means the file is complete when the
                        // listener runs. A failed close is handled like a failed write.
                        if (out != null) {
                            out.close();
                        }
                        if (failure != null) {
                            // Rethrowing the stored error lets the single catch below turn write
                            // errors and close errors into the same reply.
                            throw failure;
                        }
                    } catch (IOException e) {
                        // Replaces the server's "response" with a FAIL status that holds the
                        // exception text, for example {"status":"FAIL",
                        // "exception":"java.io.FileNotFoundException: ..."}.
                        bundle.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + e + "\"}");
                    }
                    // Reached for the final call whether or not the file was written, so the
                    // listener must check "response" to tell success from failure.
                    listener.onResponse(bundle);
                }

                @Override
                public void onProgress(Integer... values) {
                    listener.onProgress(values);
                }
            };
            // Uses the streaming variant with the wrapper in place of the caller's listener. The
            // file is never passed to the listener whole.
            postBinaryStreamAsync(serverUrl + "/api/FS/downloadbyfileid", params("fileuuid", fileKey), auth(ticket), writer, null);
        }

        public void deleteFile(String cusId, String fileUuid, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // Same path as deleteFiles, but this removes a single file named by its uuid in
            // "fileuuid".
            post("/api/FS/delete", ticket, listener, "cusid", cusId, "fileuuid", fileUuid);
        }

        public void deleteRtcLog(String cusId, String startTime, String endTime, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // Start and end times are passed on as the strings given; no format is imposed here.
            post("/api/FS/delrtclog", ticket, listener, "cusid", cusId, "starttime", startTime, "endtime", endTime);
        }

        public void addRtcLog(String cusId, String robotUid, String createTime, String uploadTime, String type, String homecamOpened, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post("/api/FS/addrtclog", ticket, listener, "cusid", cusId, "robotuid", robotUid, "createtime", createTime,
                    "uploadtime", uploadTime, "type", type, "homecamopened", homecamOpened);
        }
    }

    /**
     * Only getContacts sends a ticket and takes its path from ServerUtils2. The other four use
     * literal paths and send no Authorization header.
     */
    public class ContactApi {

        public void getContacts(String cusId, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            post(ServerUtils2.getContactsPath(), ticket, listener, "cusid", cusId);
        }

        public void deleteContact(String robotUid, String uid, String userUid, HttpClient.ProgressListener listener) throws ArServerException {
            post("/api/contact/deletecontacts", null, listener, "robotuid", robotUid, "uid", uid, "useruid", userUid);
        }

        public void sendInvite(String fromType, String from, String to, String message, String robotUid, HttpClient.ProgressListener listener) throws ArServerException {
            post("/api/contact/invitefriend", null, listener, "fromtype", fromType, "from", from, "to", to,
                    "message", message, "robotuid", robotUid);
        }

        public void updateInvite(String from, String to, String action, String robotUid, HttpClient.ProgressListener listener) throws ArServerException {
            post("/api/contact/responseinvite", null, listener, "from", from, "to", to, "action", action, "robotuid", robotUid);
        }

        public void postInviteAction(String cusId, String uid, String action, String ticket, HttpClient.ProgressListener listener) throws ArServerException {
            // Same path as updateInvite. Here the other party's uid is "from" and the caller's own
            // cusId is "to", the ticket is sent, and there is no robotuid field.
            post("/api/contact/responseinvite", ticket, listener, "from", uid, "to", cusId, "action", action);
        }
    }
}
