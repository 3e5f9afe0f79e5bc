/*
 * Decides whether a network-using feature may go ahead, and tells the user why when it may not.
 * checkDataUsage gathers the current network type, two user preferences and a per-usage first-time
 * flag. The first time a usage type is checked it shows a one-off notice dialog. After that,
 * resolveNotifyType turns the state into a NotifyType and handleNotifyType acts on it: it either
 * allows at once, shows a toast and allows, or shows a dialog whose buttons deny. Each outcome
 * reaches the caller as DataUsageCallback.onResult(allowUse).
 */
package com.teltario.robot.contentprovider.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.R;

public class DataUsageUtils {
    /**
     * The connection state reduced to three cases. Every connected transport other than the mobile
     * types counts as wifi.
     */
    public enum NetworkType {
        none,
        wifi,
        mobile
    }

    /**
     * videophone and homecam share the video-transfer message texts; download has its own.
     */
    public enum DataUsageType{
        videophone,
        homecam,
        download

    }

    public interface DataUsageCallback{
        void onResult(boolean allowUse);
    }

    enum NotifyType{
        none,
        connectFail,
        firstTimeNotify,
        unableCompleteMission,
        mobileUsageNotify,
        downloadPicOrVideoNotify

    }

    /**
     * No active network, or one that is not connected, gives none. TYPE_MOBILE, TYPE_MOBILE_DUN
     * and TYPE_WIMAX give mobile. Any other connected type, such as Ethernet, is reported as wifi.
     */
    public static NetworkType getNetworkType(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        NetworkType state;

        if (info == null || !info.isConnected()) {

            Log.d("20170801", "You are off line");
            state = NetworkType.none;
        } else {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_MOBILE_DUN || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                Log.d("20170801", "You are online   network is mobile");
                state = NetworkType.mobile;
            } else {
                Log.d("20170801", "You are online   network is wifi");
                state = NetworkType.wifi;
            }
        }
        return state;
    }


    /**
     * With toastOnly the network type is ignored and the result is allowUse true. The mobile-usage
     * toast is shown when the "internetNotification" preference is on, otherwise nothing is shown.
     */
    public static void checkDataUsage(final Context context, final DataUsageType usageType, boolean toastOnly, final DataUsageCallback callback){
        final NetworkType networkState = getNetworkType(context);

        final SharedPreferences sharedPreferencesInternetNotif = context.getSharedPreferences("internetNotification", Context.MODE_PRIVATE);
        final SharedPreferences sharedPreferencesWifiOnly = context.getSharedPreferences("wifiOnly", Context.MODE_PRIVATE);

        // Both preferences default to true when they have never been written.
        final boolean isOnlyWifi = sharedPreferencesWifiOnly.getBoolean("wifiOnly", true);
        final boolean showMobileUsageNotify = sharedPreferencesInternetNotif.getBoolean("internetNotification", true);
        final boolean isFirstTime = shouldShowNotice(context, usageType);

        Log.d("test20170804", "isFirstTime is: " + isFirstTime);
        Log.d("test20170804", "isOnlyWifi is: " + isOnlyWifi);
        Log.d("test20170804", "showMobileUsageNotify is: " + showMobileUsageNotify);

        if(toastOnly){
            if(showMobileUsageNotify){
                handleNotifyType(context,NotifyType.mobileUsageNotify, usageType, callback);
            }else{
                handleNotifyType(context,NotifyType.none, usageType, callback);
            }
        }else {
            showNoticeDialog(context, networkState, usageType, isOnlyWifi, showMobileUsageNotify,isFirstTime, callback);
        }

    }

    private static void showNoticeDialog(final Context context, final NetworkType networkType, final DataUsageType usageType, final boolean wifiOnly, final boolean internetNotification, boolean firstTime, final DataUsageCallback callback){
        if(firstTime){
            String usage;
            if(usageType == DataUsageType.download){
                usage =  context.getString(R.string.robot_settings_internet_download);
            }else{
                usage =  context.getString(R.string.robot_settings_internet_video_transfer);
            }

            String tempContent = context.getString(R.string.robot_settings_internet__data_usage_notify_content);
            // Fills the usage description into the notice template.
            String content = String.format(tempContent, usage);

            new CustomDialogBuilder(context).setTitleResource(R.string.robot_settings_internet_data_usage_notify_title)
                    .setMessageText(content)
                    .setNegativeButton(R.string.robot_settings_i_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final NotifyType notifyType = resolveNotifyType(networkType, wifiOnly, internetNotification);
                            handleNotifyType(context, notifyType, usageType, callback);
                        }
                    }).setPositiveButton(R.string.act_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onResult(false);
                    openDataUseSettings(context);
                }
            }).show();
            // The flag is saved as soon as the dialog is shown, not when a button is pressed, so
            // the notice appears at most once per usage type whatever the user does.
            saveDataUsageFlag(context, usageType, true);
        }else {
            final NotifyType notifyType = resolveNotifyType(networkType, wifiOnly, internetNotification);
            handleNotifyType(context, notifyType, usageType, callback);
        }
    }



    /**
     * Must use the same file name and keys as shouldShowNotice, or the first-time notice would
     * repeat.
     */
    private static void saveDataUsageFlag(Context context, DataUsageType usageType, boolean value){
        String key = "";

        if(usageType == DataUsageType.videophone){
            key = "videophoneDataUsage";
        }else if(usageType == DataUsageType.homecam){
            key = "homecamDataUsage";
        }else if(usageType == DataUsageType.download){
            key = "downloadDataUsage";
        }

        SharedPreferences dataUsageFlag = context.getSharedPreferences("com.teltario.robot.avatar.setting.datausageutils.sharePref"
                , Context.MODE_PRIVATE);
        dataUsageFlag.edit().putBoolean(key, value).apply();


    }

    /**
     * Decision table: none gives connectFail, and wifi gives none. Mobile with wifiOnly gives
     * unableCompleteMission; mobile with notification on gives mobileUsageNotify; otherwise mobile
     * gives none. Example: mobile, wifiOnly false, notification true gives a toast that still
     * allows use.
     */
    private static NotifyType resolveNotifyType(NetworkType networkType, boolean wifiOnly, boolean internetNotification){
        NotifyType notifyType = NotifyType.none;
        if(networkType == NetworkType.none){
            notifyType = NotifyType.connectFail;
        }
        else if(networkType == NetworkType.wifi){
            notifyType = NotifyType.none;
        }
        else if(networkType == NetworkType.mobile){
            if(wifiOnly){
                notifyType = NotifyType.unableCompleteMission;
            }else{
                if(internetNotification){
                    notifyType = NotifyType.mobileUsageNotify;
                }else {
                    notifyType = NotifyType.none;
                }
            }
        }
        return notifyType;
    }

    /**
     * none and mobileUsageNotify answer true before returning. connectFail and
     * unableCompleteMission answer false from either dialog button.
     */
    private static void handleNotifyType(final Context context, NotifyType notifyType, DataUsageType usageType, final DataUsageCallback callback){
        if (notifyType == NotifyType.none) {
            callback.onResult(true);
        } else if (notifyType == NotifyType.connectFail) {
            new CustomDialogBuilder(context).setTitleResource(R.string.act_no_network_title)
                    .setMessageResource(R.string.act_no_network_info)
                    .setPositiveButton(R.string.act_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(false);
                            Intent intent = new Intent();
                            // Opens the system Wi-Fi settings screen so the user can connect.
                            intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton(R.string.act_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onResult(false);
                }
            }).show();
        } else if (notifyType == NotifyType.mobileUsageNotify) {
            String usage = context.getString(R.string.robot_settings_internet_video_transfer);
            if(usageType == DataUsageType.download){
                usage = context.getString(R.string.robot_settings_internet_download);
            }

            String tempNotify =  context.getString(R.string.robot_settings_internet_mobile_usage_notify);
            String notify = String.format(tempNotify, usage);

            Toast.makeText(context, notify , Toast.LENGTH_SHORT).show();
            callback.onResult(true);

        } else if (notifyType == NotifyType.unableCompleteMission) {
            String dialogMsg = context.getString(R.string.robot_settings_internet_unable_complete_mission_video_transfer_content);
            if(usageType == DataUsageType.download){
                dialogMsg = context.getString(R.string.robot_settings_internet_unable_complete_mission_download_content);
            }

            new CustomDialogBuilder(context).setTitleResource(R.string.robot_settings_internet_unable_complete_mission_title)
                    .setMessageText(dialogMsg)
                    .setPositiveButton(R.string.act_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(false);
                            openDataUseSettings(context);

                        }
                    }).setNegativeButton(R.string.act_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.onResult(false);
                }
            }).show();
        }
    }

    private static void openDataUseSettings(Context context){
        Intent intent=new Intent();
        // Starts the data-use settings screen by its explicit package and class name.
        intent.setClassName("com.teltario.robot.avatar","com.teltario.robot.avatar.setting.DataUseActivity");
        context.startActivity(intent);
    }

    /**
     * Returns true while no flag has been saved for this usage type, because the lookup defaults
     * to false.
     */
    private static boolean shouldShowNotice(Context context, DataUsageType usageType){
        String key = "";

        if(usageType == DataUsageType.videophone){
         key = "videophoneDataUsage";
        }else if(usageType == DataUsageType.homecam){
            key = "homecamDataUsage";
        }else if(usageType == DataUsageType.download){
            key = "downloadDataUsage";
        }

        SharedPreferences dataUsageFlag = context.getSharedPreferences("com.teltario.robot.avatar.setting.datausageutils.sharePref"
                                                                        , Context.MODE_PRIVATE);

        return !dataUsageFlag.getBoolean(key, false);
    }



}
