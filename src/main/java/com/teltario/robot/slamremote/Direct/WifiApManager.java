/*
 * Wraps the system WifiManager to query and change Wi-Fi and hotspot state, and to compare the
 * current network's SSID with a given name. Hotspot state is read and toggled through reflection
 * on WifiManager methods, and any failure there reads as off or returns false. The SSID helpers
 * each fetch their own WifiManager from the passed context instead of using the field;
 * isConnectedToQuotedSsid wraps the target in quotes to match how getSSID reports names, while
 * isConnectedToSsid compares the raw string.
 */
package com.teltario.robot.slamremote.Direct;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiApManager {

    public WifiManager wifiManager;
    private WifiInfo connectionInfo;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
    }

    public boolean isWifiApEnabled() {
        try {
            // getDeclaredMethod only finds methods declared on the runtime class itself, and
            // setAccessible permits calling a non-public one; any failure falls through to false.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (Throwable ignored) {}
        return false;
    }

    public boolean toggleWifiAp() {
        try {
            // When the hotspot is on, station Wi-Fi is switched off before the hotspot call.
            if(isWifiApEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration is passed, and the target state is the negation of a fresh
            // read, so the call flips the hotspot; true means only that no exception was thrown.
            method.invoke(wifiManager, null, !isWifiApEnabled());
            return true;
        }
        catch (Exception ex)  {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean isWifiOn(){
        // Only reads the state; both branches log "already" even though nothing is changed.
        if(wifiManager.isWifiEnabled()){
            Log.i("ApManager","Wifi is already On.");
            return true;
        }
        else{
            Log.i("ApManager","Wifi is already Off.");
            return false;
        }
    }

    public void setWifiOn(boolean state){
        try{
            if(state){
                // Turning Wi-Fi on is skipped while the hotspot is active, and no error is
                // reported in that case.
                if(!isWifiApEnabled()){
                    wifiManager.setWifiEnabled(true);
                    Log.i("ApManager","Turn Wifi On");
                }
            }else{
                wifiManager.setWifiEnabled(false);
                Log.i("ApManager","Turn Wifi Off");
            }
        }catch (Exception ex)  {
            ex.printStackTrace();
        }
    }

    /**
     * Only acts when the hotspot is on, so the toggle here always aims to turn it off.
     */
    public void reconfigureApState(){
        if(isWifiApEnabled()){
            Log.i("ApManager","isApOn");
            //turn ap to Off
            if(this.toggleWifiAp()){
                Log.i("ApManager","configApState changed");
            }else{
                Log.e("ApManager","configApState changed failed");
            }
        }else{
            Log.i("ApManager","isApOff");
        }
    }

    public boolean isConnectedToQuotedSsid(Context context,String targetSsid) {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // getSSID returns named networks in double quotes, so zenboremote is compared as
        // "zenboremote" with the quotes included.
        String quotedSsid = "\"" + targetSsid + "\"";

        Log.e("ApManager","is Connect to Wifi " + targetSsid + " ???");

        if (wifi.isWifiEnabled()) {


            WifiInfo info = wifi.getConnectionInfo();

            Log.e("ApManager","Current Wifi is " + info.getSSID());

            // A null SSID counts as not connected.
            if (info.getSSID() == null) {

                return false;

            } else if (info.getSSID().equals(quotedSsid) ) {

                Log.e("ApManager","YES!!!");
                return true;

            }  else {

                Log.e("ApManager","NO!!!");
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * Compares the target as given, so it only matches a named network if the caller already
     * included the surrounding quotes.
     */
    public boolean isConnectedToSsid(Context context,String targetSsid) {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


        Log.e("ApManager","is Connect to Wifi " + targetSsid + " ???");

        if (wifi.isWifiEnabled()) {


            WifiInfo info = wifi.getConnectionInfo();

            Log.e("ApManager","Current Wifi is " + info.getSSID());

            if (info.getSSID() == null) {

                return false;

            } else if (info.getSSID().equals(targetSsid) ) {

                Log.e("ApManager","YES!!!");
                return true;

            }  else {

                Log.e("ApManager","NO!!!");
                return false;
            }

        } else {
            return false;
        }

    }

    public String getCurrentWifi(Context context) {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifi.isWifiEnabled()) {

            WifiInfo info = wifi.getConnectionInfo();
            Log.e("ApManager","Current Wifi is " + info.getSSID());
            // Returns the SSID as reported, normally quoted; when Wi-Fi is off a message string is
            // returned instead of null, so callers cannot detect that case by a null check.
            return info.getSSID();

        } else {
            return "getCurrentWifi : Wifi is close";
        }

    }
}
