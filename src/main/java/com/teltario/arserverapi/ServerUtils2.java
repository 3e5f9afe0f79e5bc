/*
 * Chooses the backend base URL and builds the related API paths. When a companion tool app is
 * installed, its content provider supplies a target number and a debug flag that override the
 * defaults; otherwise the region default applies. The stored target also steers getRegisterUrl and
 * getUnregisterUrl, so resolveServerUrl or loadServerConfig should run before those are called.
 * The path helpers only append an id to fixed routes.
 */
package com.teltario.arserverapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ServerUtils2 {

	public static String serverUrl = "https://api-cn.vendor.example";
	public static boolean debugEnabled = false;
	/**
	 * Defaults to 4, which getRegisterUrl and getUnregisterUrl treat like target 0 when no
	 * provider row has been read.
	 */
	protected static int target = 4;
	private static final String debuggable = SystemPropertyReader.getSystemProperty("ro.debuggable", "0");

	private static final Uri arServerUri = Uri.parse("content://com.teltario.robot.arservertool/arserver");
	private static boolean isChinaRegion = false;
	private static boolean useV2Api = true;

	/**
	 * Reads only the first row of the tool app's provider. A target of 0 to 5 selects one fixed
	 * base URL; any other value leaves serverUrl as it was, but target still takes the new value.
	 * A nonzero debug column turns debugEnabled on. With no cursor or no rows, the region default
	 * is applied instead. The method is synchronized because it rewrites shared static fields.
	 */
	public static synchronized String loadServerConfig(ContentResolver resolver) {

		Cursor c = resolver.query(arServerUri, null, null, null, null);

		try {

		if(c != null && c.getCount()>0 && c.moveToNext()){

			target = c.getInt(c.getColumnIndex("target"));

			switch(target){

				case 0:
					serverUrl = "https://api.vendor.example";
					break;

				case 1:
					serverUrl = "https://staging-api.vendor.example";
					break;

				case 2:
					serverUrl = "https://legacy-api.vendor.example";
					break;

				case 3:
					serverUrl = "http://staging-api.vendor.example:8181";
					break;

				case 4:
					serverUrl = "https://api-cn.vendor.example";
					break;

				case 5:
					serverUrl = "http://api-cn.vendor.example";
					break;

				default:
					break;
			}

			int debug = c.getInt(c.getColumnIndex("debug"));

			if(debug == 0){
				debugEnabled = false;
			}else{
				debugEnabled = true;
			}

			c.close();

		}else{ // no tool app install

			// region is fixed to CN in this build
			if ("CN".equals("CN")) {
				isChinaRegion = true;
			}

            if (isChinaRegion) {
                serverUrl = "https://api-cn.vendor.example";
                debugEnabled = false;
            } else {
                serverUrl = "https://api.vendor.example";
                debugEnabled = false;
            }
		}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return serverUrl;
	}

	public static String resolveServerUrl(Context context) {

		// The provider is queried only when the tool package resolves.
		if(isToolAppInstalled(context)) {
			return loadServerConfig(context.getContentResolver());
		} else { // no tool app install

			// region is fixed to CN in this build
			if ("CN".equals("CN")) {
				isChinaRegion = true;
			}

			if (isChinaRegion) {
				serverUrl = "https://api-cn.vendor.example";
				debugEnabled = false;
			} else {
				serverUrl = "https://api.vendor.example";
				debugEnabled = false;
			}
		}

		return serverUrl;
	}

	/**
	 * Presence is decided by whether the package manager can resolve the package;
	 * NameNotFoundException means it is absent.
	 */
	private static boolean isToolAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo("com.teltario.robot.arservertool", PackageManager.GET_ACTIVITIES);
			installed = true;
			Log.d("AR-ServerUtils","isToolAppInstalled : "+ installed) ;

		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static String getPersonPath(String personIdStr) { return "/api/person/" + personIdStr;}

    public static String getUserPath(String userIdStr) { return "/api/user/" + userIdStr; }

	public static String getFamilyPath(String familyIdStr) { return "/api/family/" + familyIdStr; }

	/**
	 * useV2Api starts true and no shown code changes it, so the v2 route is the one returned.
	 */
	public static String getFamilyStatusPath(String familyIdStr) {
		if(useV2Api) {
			return "/api/family/getstatus/v2/" + familyIdStr;
		} else {
			return "/api/family/getstatus/" + familyIdStr;
		}
	}

	public static String getRobotPath(String robotIdStr) { return "/api/robot/" + robotIdStr; }

	public static String getRobotSearchPath(String searchString) { return "/api/robot/search/" + searchString; }

	public static String getRobotBackupPath(String robotUidString) { return "/api/robot/backup/?RobotUID=" + robotUidString; }

	public static String getRobotUidPath( String robotIdStr) {
		return "/api/robot/robotuid/" + robotIdStr;
	}

	public static String downloadByFileIdPath = "/api/robot/downloadbyfileid";

	/**
	 * Targets 0 and 4 use the HTTPS message endpoint; every other target uses the HTTP development
	 * endpoint.
	 */
	public static String getRegisterUrl() {
		String url;
		if ((target == 0) || (target == 4)) {
			url = "https://message-api.vendor.example/API/1.6/register";
		} else {
			url = "http://dev-account.vendor.example/ServiceMessage/1.6/register";
		}
		return url;
	}

	public static String getUnregisterUrl() {
		String url;
		if ((target == 0) || (target == 4)) {
			url = "https://message-api.vendor.example/API/1.6/unregister";
		} else {
			url = "http://dev-account.vendor.example/ServiceMessage/1.6/unregister";
		}

		return url;
	}

	public static String restorePath = "/api/robot/restore";

	public static final String getContactsPath() {
		if(useV2Api) {
			return "/api/contact/getcontacts/v2"; // v2
		} else {
			return "/api/contact/getcontacts"; // v1
		}
	}

}
