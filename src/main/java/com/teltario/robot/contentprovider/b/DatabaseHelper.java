package com.teltario.robot.contentprovider.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

  /** The singleton instance. */
  private static DatabaseHelper instance;

  /**
   * Synchronized so that concurrent first calls build only one helper. The context from the first
   * call is the one kept.
   */
  public synchronized static DatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = new DatabaseHelper(context);
    }
    return instance;
  }

  /** The Database name. */
  public static final String DATABASE_NAME = "asusRobotVideophone.db";

  //The version code format is important for upgrade or downgrade compare,
  // so we use YYMMDD format
  /**
   * If the database scheme changed, increase version code.
   * Use the decimal format: YYMMDD.
  */
  public static final int DATABASE_VERSION = 171002;

  /** The table name for Contacts. */
  public static final String TABLE_CONTACTS = "contacts";

  /** The table name for Home Camera. */
  public static final String TABLE_HOMECAM_HISTORY = "homecam_history";

  /** The table name for call history table. */
  public static final String TABLE_CALL_LOGS = "call_logs";

  /** The table name for record log list table. */
  public static final String TABLE_RECORD_LOG = "record_log";

  //Table for notification messages.
  public static final String TABLE_NOTIFICATION_CENTER = "notification_center";

  //Tabel for authority management list
  public static final String TABLE_AUTHORITY_MANAGEMENT_CONTACTS = "authority_management_contacts";

  //Table for binded robot list
  public static final String TABLE_BIND_ROBOT_LIST = "bind_robot_list";

  //Table for patrol events
  public static final String TABLE_PATROL_EVENT = "patrol_event";

  //Table for speak out log
  public static final String TABLE_SPEAK_OUT_LOG = "speak_out_log";

  /**
   * Instantiates a new database helper.
   *
   * @param context the context
   */
  private DatabaseHelper(Context context) {
    // Passing DATABASE_VERSION here is what makes the helper compare the stored version with it
    // and run onUpgrade when it has grown.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /*
   * (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Create homecam_history table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HOMECAM_HISTORY + " ( _id INTEGER  PRIMARY KEY "
        + "AUTOINCREMENT" + ", user_id TEXT" + ", name TEXT" + ", status INTEGER"
        + ", start_time DATETIME" + ", duration TEXT" + ", robot_uid TEXT" + ", is_connected TEXT" + ", custom TEXT);");
    // Create the contacts table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS + " ( _id INTEGER  PRIMARY KEY "
        + "AUTOINCREMENT" + ", name TEXT" + ", user_id TEXT" + ", photo_blob BLOB"
        + ", contacts_status INTEGER" + ", round_photo_blob BLOB"
        + ", uid TEXT UNIQUE ON CONFLICT REPLACE"
        + ", user_name TEXT);");
    //Create the call history table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CALL_LOGS + " ( _id INTEGER  PRIMARY KEY "
        + "AUTOINCREMENT" + ", user_id TEXT" + ", start_time DATETIME" + ", duration INTEGER" + ", "
        + "uid TEXT" + ", type INTEGER" + ", is_read INTEGER" + " );");
    //Create the table for record logs
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECORD_LOG + " ( _id INTEGER  PRIMARY KEY "
        + "AUTOINCREMENT" + ", user_id TEXT" + ", name TEXT" + ", status INTEGER"
        + ", file_uuid TEXT" + ", thumbnails_url v"
        + ", source_url TEXT" + ", start_time DATETIME" + ", duration TEXT"
        + ", robot_uid TEXT" + ", file_name TEXT" + ", custom TEXT);");
    //Create the table for notification center
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION_CENTER + " ( _id INTEGER " +
        " PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, extra TEXT, package_name TEXT, "
        + "class_name TEXT, is_replied INTEGER, types INTEGER " + ", category INTEGER, time INTEGER,"
        + " cus_id " +
        "TEXT, attachment TEXT, is_read INTEGER );");
    // Create the Authority Management Contacts table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUTHORITY_MANAGEMENT_CONTACTS + " ("
        + " _id INTEGER " + " PRIMARY KEY AUTOINCREMENT" + ", uid TEXT" + ", useruuid TEXT"
        + ", user_id TEXT" + ", photo_blob BLOB"
        + ", is_admin INTEGER" + ", user_name TEXT" + ", robotuid TEXT"
        + ", photo_url TEXT" + ", state INTEGER" + ", aliasname TEXT);");
    //Create the Binded Robot List table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BIND_ROBOT_LIST + " ( _id INTEGER "
        + " PRIMARY KEY AUTOINCREMENT" + ", robot_name TEXT" + ", user_name TEXT" + ", is_admin TEXT"
        + ", robot_uid TEXT" + ", user_state TEXT" + ", photo BLOB" + ", user_uuid TEXT"
        + ", robot_isoobedone TEXT" +
        ", photo_url TEXT" + ", family_name TEXT);");
    //Create an event schedule table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PATROL_EVENT + " ( _id INTEGER "
        + " PRIMARY KEY AUTOINCREMENT" + ", enable INTEGER" + ", time TEXT" + ", week TEXT"
        + ", area TEXT" + ", is_checked TEXT" + ", is_notify INTEGER" + ", eventid INTEGER"
        + ", priority INTEGER" + ", serverid INTEGER);");
    //Create Speak Out log table
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SPEAK_OUT_LOG + " ( _id INTEGER "
        + " PRIMARY KEY AUTOINCREMENT" + ", robot_uid TEXT" + ", user_cusid TEXT"
        + ", message TEXT" + ", timestamp TEXT"
        + ", type INTEGER" + ", extra TEXT);");
  }

  /*
   * (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase
   * , int, int)
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // This stays false unless at least one migration step below ran. Without
    // setTransactionSuccessful, endTransaction rolls everything back.
    boolean needTransactionSuccessful = false;
    if (newVersion > oldVersion) {
      db.beginTransaction();
      /**
       * Use if statement to map the database from his/her current version to
       * the new one here.
       **/
      /** *Migration to 160920: **/

      if (oldVersion < 160920) {
        db.execSQL("ALTER TABLE notification_center ADD COLUMN attachment text");
        needTransactionSuccessful = true;
      }

      //For versions before 170321, recreate the authority management table
      if (oldVersion < 170321) {
        // The recreated table has no aliasname column. The 170904 step below adds it, so that step
        // must stay after this one.
        db.execSQL("DROP TABLE " + TABLE_AUTHORITY_MANAGEMENT_CONTACTS);
        // Rows in the old table are not copied over, so existing authority entries are lost on
        // this path.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUTHORITY_MANAGEMENT_CONTACTS + " ("
            + " _id INTEGER " + " PRIMARY KEY AUTOINCREMENT" + ", uid TEXT" + ", useruuid TEXT"
            + ", user_id TEXT" + ", photo_blob BLOB"
            + ", is_admin INTEGER" + ", user_name TEXT" + ", robotuid TEXT"
            + ", photo_url TEXT" + ", state INTEGER);");
        needTransactionSuccessful = true;
      }

      //Update from version < 170627 after changing database scheme
      if (oldVersion < 170627) {
        //Make homecam_history table to have extra robot_uid, is_connected and custom fields
        db.execSQL("ALTER TABLE " + TABLE_HOMECAM_HISTORY + " " + "ADD COLUMN robot_uid text");
        db.execSQL("ALTER TABLE " + TABLE_HOMECAM_HISTORY + " " + "ADD COLUMN is_connected text");
        db.execSQL("ALTER TABLE " + TABLE_HOMECAM_HISTORY + " " + "ADD COLUMN custom text");
        //Make record_log table to have extra robot_uid, file_name and custom fields
        db.execSQL("ALTER TABLE " + TABLE_RECORD_LOG + " " + "ADD COLUMN robot_uid text");
        db.execSQL("ALTER TABLE " + TABLE_RECORD_LOG + " " + "ADD COLUMN file_name text");
        db.execSQL("ALTER TABLE " + TABLE_RECORD_LOG + " " + "ADD COLUMN custom text");
        needTransactionSuccessful = true;
      }

      // patrol_event is created here without eventid, priority and serverid. The 170831 and 170911
      // steps add those columns and must keep running after this one.
      if (oldVersion < 170818) {
        //Create TABLE_PATROL_EVENT
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PATROL_EVENT + " ( _id INTEGER "
            + " PRIMARY KEY AUTOINCREMENT" + ", enable INTEGER" + ", time TEXT" + ", week TEXT"
            + ", area TEXT" + ", is_checked TEXT" + ", is_notify INTEGER);");
        //Create TABlE_SPEAK_OUT_LOG table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SPEAK_OUT_LOG + " ( _id INTEGER "
            + " PRIMARY KEY AUTOINCREMENT" + ", robot_uid TEXT" + ", user_cusid TEXT"
            + ", message TEXT" + ", timestamp TEXT"
            + ", type INTEGER" + ", extra TEXT);");
        //Make TABLE_BIND_ROBOT_LIST to have an extra family_name field and photo url field
        db.execSQL("ALTER TABLE " + TABLE_BIND_ROBOT_LIST + " " + "ADD COLUMN photo_url text");
        db.execSQL("ALTER TABLE " + TABLE_BIND_ROBOT_LIST + " " + "ADD COLUMN family_name text");
        needTransactionSuccessful = true;
      }
      if (oldVersion < 170831) {
        db.execSQL("ALTER TABLE " + TABLE_PATROL_EVENT + " " + "ADD COLUMN eventid integer");
        needTransactionSuccessful = true;
      }
      if (oldVersion < 170904) {
        db.execSQL("ALTER TABLE " + TABLE_AUTHORITY_MANAGEMENT_CONTACTS + " " + "ADD COLUMN "
            + "aliasname text");
        needTransactionSuccessful = true;
      }
      if (oldVersion < 170911) {
        db.execSQL("ALTER TABLE " + TABLE_PATROL_EVENT + " " + "ADD COLUMN priority " +
            "integer");
        db.execSQL("ALTER TABLE " + TABLE_PATROL_EVENT + " " + "ADD COLUMN serverid " +
            "integer");
        needTransactionSuccessful = true;
      }
      // This is the last step and matches DATABASE_VERSION. A schema change needs a new step here,
      // a raised version, and the same column in onCreate.
      if (oldVersion < 171002) {
        //Add is_read column for call log items
        db.execSQL("ALTER TABLE " + TABLE_CALL_LOGS + " " + "ADD COLUMN is_read integer");
        needTransactionSuccessful = true;
      }

      if (needTransactionSuccessful) {
        // After marking the transaction successful, make sure you call
        // endTransaction()
        db.setTransactionSuccessful();
      }
      // Ends the transaction. It commits only if it was marked successful above, and otherwise
      // rolls back.
      db.endTransaction();
    } else {
      // Runs the full create script. IF NOT EXISTS leaves any table that already exists untouched.
      onCreate(db);
    }
  }

}
