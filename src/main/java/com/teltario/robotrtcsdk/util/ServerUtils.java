/*
 * Builds the relative paths and server roots for the robot REST API. Fixed endpoints are string
 * constants, while the parameterized endpoints are methods that put a ticket, UID or search term
 * into the path exactly as given. The server root comes from getApiPrefix, which reads a target
 * index from another package's content provider through GET_SERVER_URL. GET_SERVER_URL stores that
 * index in TARGET_COL and the chosen root in API_URL. The GCM methods later read TARGET_COL, so
 * their host follows whatever the last GET_SERVER_URL call found; before any such call the index
 * is 0 and they return the production message host.
 */
package com.teltario.robotrtcsdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Utilities for managing server-related operations, like API call URLs.
 */
public class ServerUtils {

    // USER
    public static final String API_USER_LOGIN = "/api/user/login";
    public static final String API_USER_CREATEACCOUNT = "/api/user/createasusaccount";
    public static final String API_USER_LOGOUT = "/api/user/logout";
    public static final String API_USER_FORGOTPASSWORD = "/api/user/forgotpassword";
    public static final String API_USER_LISTROBOT = "/api/user/listrobot";

    public static final String API_USER_GET_GCMID = "/api/user/getgcmid";
    public static final String API_USER_SET_GCMID = "/api/user/gcmid";
    public static final String API_USER_UNSET_GCMID = "/api/user/unsetgcmid";

    public static final String API_USER_OPENID_LOGIN = "/api/user/openidlogin";
    public static final String API_USER_CHECK_EXIST = "/api/user/isnicknameexist";

    public static final String API_USER_LIST_MESSAGE = "/api/user/listmessage";
    public static final String API_USER_MESSAGE_ISREAD = "/api/user/getmessagestatus";
    public static final String API_USER_REFRESH_TOKEN = "/api/user/refresh";

    public static final String API_USER_GET_CUSID_BY_MAIL = "/api/user/getasusidbyemail";

    public static final String API_USER_SEND_ACTIVATIONEAMIL = "/api/user/sendactivationemail";
    public static final String API_USER_CONFIRM_MESSAGE = "/api/user/confirmgcmmessage";

    public static final String API_USER_SETTINGS_INFO = "/api/user/settingzenwatch";

    public static final String API_USER_SENDCHECKEDMESSAGE = "/api/user/sendcheckedmessage";
    public static final String API_USER_SENDPUSHMESSAGE = "/api/user/sendpushmessage";
    // PERSON
    public static final String API_PERSON_ADD = "/api/person/add";
    public static final String API_PERSON_UPDATE = "/api/person/update";
    public static final String API_PERSON_BIND = "/api/person/bind";
    public static final String API_PERSON_UNBIND = "/api/person/unbind";
    public static final String API_PERSON_SEARCHNEWCONTACT = "/api/person/searchnewcontact";

    // FAMILY
    public static final String API_FAMILY_ADD = "/api/family/add";
    public static final String API_FAMILY_UPDATE = "/api/family/update";
    public static final String API_FAMILY_DELETE = "/api/family/delete";
    public static final String API_FAMILY_REQUEST_ADD_FAMILY = "/api/family/requestaddfamily";
    public static final String API_FAMILY_RESPONSE_INVITE_FAMILY = "/api/family/acceptinvitation";
    public static final String API_FAMILY_ISADMIN = "/api/family/isadmin";
    public static final String API_FAMILY_SETADMIN = "/api/family/setadmin";

    // ROBOT
    public static final String API_ROBOT_CREATE = "/api/robot/create";
    public static final String API_ROBOT_UPDATE = "/api/robot/update";
    public static final String API_ROBOT_GETOOBESTATUS = "/api/robot/getoobestatus";
    public static final String API_ROBOT_SETOOBESTATUS = "/api/robot/setoobestatus";
    public static final String API_ROBOT_CHECKPIN = "/api/robot/checkpin";
    public static final String API_ROBOT_SEARCHNEWCONTACT = "/api/robot/searchnewcontact";
    public static final String API_ROBOT_GET_BACKUP_FILELIST = "/api/robot/getbackupfileinfo";
    public static final String API_ROBOT_BACKUPCHUNK = "/api/robot/backupchunk";
    public static final String API_ROBOT_BACKUP_GET_CHUNK = "/api/robot/getbackupsize";
    public static final String API_ROBOT_BACKUP_INIT = "/api/robot/initbackup";
    // API URL
    private static final String TEST_API_URL = "https://robotapi.vendor.example";
    private static final String DEV_SERVER_API_URL = "http://robotapi.vendor.example:8181";
    private static final String PRODUCTION_API_URL = "https://rbapi.vendor.example";
    private static final String NEW_TEST_API_URL = "https://stage-robotapi.vendor.example";
    private static final String NEW_DEV_SERVER_API_URL = "http://stage-robotapi.vendor.example:8181";
    protected static final String COMMON_TICKET = "YOUR_COMMON_TICKET";

    /**
     * Checked only by getApiPrefix; when true it skips the content provider and returns
     * DEV_SERVER_API_URL, the plain-HTTP root on port 8181.
     */
    private static boolean DEBUG = false;
    /**
     * Path segment used by the family and contact endpoints that have versioned forms when
     * MULTI_API_VERSION is true, e.g. /api/contact/getcontacts/v2.
     */
    private static final String VERSION = "v2";

    public static final  String API_ROBOT_GETROBOTTICKET = "/api/robot/getTicket";
    public static final String API_ROBOT_RELOGIN = "/api/robot/relogin";

    /**
     * A method rather than a constant, though it returns the same path on every call.
     */
    public static String API_ROBOT_CHECKNAME() {
        return "/api/robot/nickname" ;
    }

    /**
     * Provider queried by GET_SERVER_URL for its target column; a null or empty cursor from it
     * makes the lookup fall back to production.
     */
    private static final  Uri EZB_CONTENT_URI =
            Uri.parse("content://com.teltario.robot.arservertool/arserver");
    /**
     * Holds the root from the most recent GET_SERVER_URL call, starting at production, so code can
     * read the last choice without querying again.
     */
    public static String API_URL = PRODUCTION_API_URL;
    private static final String COL_TARGET = "target";
    /**
     * Target index copied from the provider row; the GCM methods read it, where 0 selects the
     * production message host and any other value the dev host.
     */
    public static int TARGET_COL = 0; // default value

    /**
     * @return the development server URL when debugging, otherwise the server URL
     * selected in the server tool setting.
     */
    public static String getApiPrefix(Context context) {

        if (DEBUG) {
            return DEV_SERVER_API_URL;

        } else {
            return GET_SERVER_URL(context.getContentResolver());
        }
    }

    /**
     * Reads the target column from the first row only and maps it to a root: 0 PRODUCTION_API_URL,
     * 1 NEW_TEST_API_URL, 2 TEST_API_URL, 3 NEW_DEV_SERVER_API_URL. For example, a row holding 3
     * sets TARGET_COL to 3 and returns NEW_DEV_SERVER_API_URL, after which the GCM methods switch
     * to the dev host. A value outside 0–3 matches no case, so TARGET_COL takes the new value
     * while API_URL keeps whatever it held before.
     */
    public static String GET_SERVER_URL(ContentResolver contentResolver) {
        Cursor query = null;
        query = contentResolver.query(EZB_CONTENT_URI, null, null, null, null);
        // getCount rules out an empty cursor before moveToNext moves to the first row; later rows
        // are ignored.
        if (query != null && query.getCount() > 0 && query.moveToNext()) {
            ServerUtils.TARGET_COL = query.getInt(query.getColumnIndex(COL_TARGET));
            // Closing before the switch is possible because the integer has already been copied
            // out of the cursor.
            query.close();
            switch (ServerUtils.TARGET_COL) {
            case 0:
                API_URL = PRODUCTION_API_URL;
                break;
            case 1:
                API_URL = NEW_TEST_API_URL;
                break;
            case 2:
                API_URL = TEST_API_URL;
                break;
            case 3:
                API_URL = NEW_DEV_SERVER_API_URL;
                break;
            }
        } else {
            // A non-null but empty cursor still has to be closed. Afterwards the root is reset to
            // production, replacing any earlier choice in API_URL.
            if (query != null) {
                query.close();
            }
            API_URL = PRODUCTION_API_URL;
        }
        return API_URL;
    }

    // USER
    public static String API_USER_GET(String ticket) {
        // Plain concatenation, so a null ticket yields /api/user/null and any slash in the ticket
        // adds path segments.
        return "/api/user/" + ticket;
    }

    // PERSON
    public static String API_PERSON_GET(String ticket) {
        return "/api/person/" + ticket;
    }

    public static String API_PERSON_GET_BINDING(String ticket) {
        return "/api/person/bindinfo/" + ticket;
    }

    public static String API_PERSON_GET_ROBOT_LIST(String ticket) {
        // The ticket sits in the middle of the path, e.g. abc gives /api/person/abc/robotlist.
        return "/api/person/" + ticket + "/robotlist";
    }

    // FAMILY
    public static String API_FAMILY_GET_MEMBERS(String ticket) {
        return "/api/family/" + ticket;
    }

    /**
     * With MULTI_API_VERSION true the version goes between the action and the ticket, e.g. ticket
     * abc gives /api/family/getstatus/v2/abc; otherwise the result is /api/family/getstatus/abc.
     */
    public static String API_FAMILY_GET_STATUS(String ticket) {
        if (MULTI_API_VERSION) {

            return "/api/family/getstatus/" + VERSION + "/" + ticket;

        } else {
            return "/api/family/getstatus/" + ticket;
        }
    }

    /**
     * Takes no ticket; when the version is used it is the last segment.
     */
    public static final String API_FAMILY_GET_LASTUPDATE() {
        if (MULTI_API_VERSION) {
            return "/api/family/getlastupdatestatus/" + VERSION;

        } else {
            return "/api/family/getlastupdatestatus";
        }
    }

    /**
     * Two segments in fixed order, family UID first, then type.
     */
    public static String API_FAMILY_GET_REQUESTLIST(String familyUid, String type) {
        return "/api/family/getrequestlist/" + familyUid + "/" + type;
    }

    // ROBOT   
    public static String API_ROBOT_GET(String ticket) {
        return "/api/robot/" + ticket;
    }

    /**
     * Unlike the neighbouring endpoint constants, these two are not final and can be reassigned at
     * run time.
     */
    public static String API_ROBOT_RESTORE = "/api/robot/restore";
    public static String API_ROBOT_RESTORE_CONTINUE = "/api/robot/downloadbyfileid";

    public static String API_ROBOT_SEARCH(String keyword) {
        return "/api/robot/search/" + keyword;
    }

    public static String API_ROBOT_GET_SN_BY_NAME(String nickname) {
        return "/api/robot/serialnumber/" + nickname;
    }

    public static String API_ROBOT_BACKUP(String asusTicket) {
        // Builds a query string rather than a path segment: ticket abc gives
        // /api/robot/backup/?RobotUID=abc, which is appended to the root.
        return "/api/robot/backup/?RobotUID=" + asusTicket;
    }

    public static String API_ROBOT_GET_REQUESTLIST(String ticket) {
        return "/api/robot/getrequestlist/" + ticket;
    }

    public static String API_ROBOT_GET_ROBOTUID(String uid) {
        return "/api/robot/robotuid/" + uid;
    }

    //FS
    public static final String API_FS_UPLOAD = "/api/FS";
    public static final String API_FS_DELETE = "/api/FS/delete";
    public static final String API_FS_DOWNLOAD = "/api/FS/downloadbyfileid";

    public static final String API_FS_UPLOAD_HOME_CAM = "/api/FS/uploadhomecam";
    public static final String API_FS_GET_HOME_CAM_LOG = "/api/FS/rtclog";
    public static final String API_FS_DELETE_HOME_CAM_LOG = "/api/FS/delrtclog";

    public static final String API_FS_LIST_ALL(String uuid) {
        // The trailing slash is part of the returned path.
        return "/api/FS/getmyfilelist/" + uuid + "/";
    }

    public static final String API_FS_LIST_TYPE(String uuid, String findType) {
        // The search is a wildcard on the file extension, e.g. uuid u1 and type jpg give
        // /api/FS/?UserUUID=u1&Search=*.jpg.
        return "/api/FS/?UserUUID=" + uuid + "&Search=*." + findType;
    }

    public static final String API_FS_LIST_HOME_CAM(String userUUID, String robotUid,
                                                    String startDate,
                                                    String startTime) {
        // Four segments in this order; the date and time are inserted as given, with no
        // formatting.
        return "/api/FS/gethomecamvideolist/" + userUUID + "/" + robotUid + "/" + startDate + "/" + startTime;
    }

    // GCM
    public static String API_GCM_REGISTER() {
        // Unlike the REST paths these are absolute URLs. TARGET_COL 0 picks the HTTPS production
        // message host and every other value the HTTP dev host, so the result depends on an
        // earlier GET_SERVER_URL call.
        if (ServerUtils.TARGET_COL == 0) {
            return "https://messageapi.vendor.example/API/1.6/register";
        } else {
            return "http://dev-account.vendor.example/ServiceMessage/1.6/register";
        }
    }

    public static String API_GCM_UNREGISTER() {
        // Same TARGET_COL switch as API_GCM_REGISTER.
        if (ServerUtils.TARGET_COL == 0) {
            return "https://messageapi.vendor.example/API/1.6/unregister";
        } else {
            return "http://dev-account.vendor.example/ServiceMessage/1.6/unregister";
        }
    }

    public static String API_GCM_SENDMESSAGE() {
        // Same TARGET_COL switch as API_GCM_REGISTER.
        if (ServerUtils.TARGET_COL == 0) {
            return "https://messageapi.vendor.example/API/1.6/sentMessage";
        } else {
            return "http://dev-account.vendor.example/ServiceMessage/1.6/sentMessage";
        }
    }

    public static String API_GCM_GET_SINGLE_MESSAGE() {
        // Same TARGET_COL switch as API_GCM_REGISTER.
        if (ServerUtils.TARGET_COL == 0) {
            return "https://messageapi.vendor.example/API/1.6/getSingleMessage";
        } else {
            return "http://dev-account.vendor.example/ServiceMessage/1.6/getSingleMessage";
        }
    }

    /**
     * One switch for every family and contact endpoint that has a versioned form; true selects the
     * paths that carry VERSION.
     */
    private static boolean MULTI_API_VERSION = true;
    public static final String API_CONTACT_GET_INVITECONTACTS(String uuid) {
        return "/api/contact/getmyinvitelist/" + uuid;
    }

    public static final String API_CONTACT_GET_INVITELIST(String uuid) {
        return "/api/contact/getinvitelist/" + uuid;
    }

    /**
     * With the flag true this returns /api/contact/getcontacts/v2.
     */
    public static final String API_CONTACT_GET_CONTACTS() {
        if (MULTI_API_VERSION) {

            return "/api/contact/getcontacts/" + VERSION;
        } else {
            return "/api/contact/getcontacts";
        }
    }

    /**
     * With the flag true this returns /api/contact/getLastUpdateContacts/v2.
     */
    public static final String API_CONTACT_GET_LASTUPDATE_STATUS() {
        if (MULTI_API_VERSION) {

            return "/api/contact/getLastUpdateContacts/" + VERSION;
        } else {
            return "/api/contact/getLastUpdateContacts";
        }
    }

    public static final String API_CONTACT_SEARCH_GLOBALLIST = "/api/contact/searchgloballist";
    public static final String API_CONTACT_INVITEFRIEND = "/api/contact/invitefriend";
    public static final String API_CONTACT_RESPONSE_INVITE = "/api/contact/responseinvite";
    public static final String API_CONTACT_SEARCH_CONTACTS = "/api/contact/searchcontacts";
    public static final String API_CONTACT_DELETE_CONTACTS = "/api/contact/deletecontacts";
    public static final String API_CONTACT_GET_CONTACTS_INFO = "/api/contact/getcontactinfo";
    public static final String API_CONTACT_CANCLE_INVITEFRIEND = "/api/contact/deleteinvitation";
    public static final String API_CONTACT_GET_BLOCKLIST = "/api/contact/getblacklist";
}
