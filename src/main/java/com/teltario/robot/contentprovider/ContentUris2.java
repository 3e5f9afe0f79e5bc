/*
 * Holds one content Uri constant per table served by MyContentProvider, each built from the same
 * authority plus a path equal to a whole-table pattern registered in that provider's UriMatcher.
 * Callers pass these for list-level query, insert, update and delete; to address a single row they
 * append a numeric id to the path, e.g. contacts/7, which the provider matches as the row form.
 */
package com.teltario.robot.contentprovider;

import android.net.Uri;

/**
 * Each nested class carries only its contentUri. Its path segment must stay identical to the
 * matching addURI path in MyContentProvider, or every call on it ends in IllegalArgumentException
 * there.
 */
public class ContentUris2 {
    public static class Contacts {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/contacts");
    }

    public static class CallLogs {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/call_logs");
    }

    public static class HomecamHistory {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/homecam_history");
    }

    public static class RecordLog {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/record_log");
    }

    public static class NotificationCenter {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/notification_center");
    }

    public static class AuthorityManagementContacts {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/authority_management_contacts");
    }

    public static class BindRobotList {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/bind_robot_list");
    }

    public static class PatrolEvent {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/patrol_event");
    }

    public static class SpeakOutLog {
        public static final Uri contentUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/speak_out_log");
    }
}
