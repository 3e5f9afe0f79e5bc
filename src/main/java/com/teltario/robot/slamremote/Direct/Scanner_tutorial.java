/*
 * Activity that sets no content view; it runs a check in onCreate and finishes straight away with
 * a result code. On devices above API 26 it returns 89 when the GPS provider is off. Otherwise it
 * reads the robotlist extra, falling back to one default name when it is empty, and if Wi-Fi is on
 * it starts SLAMCalleeActivity in a new, cleared task for each listed SSID the device is connected
 * to, passing a direct-mode flag, a target IP and the account's customer id. It returns 88 in
 * every other case.
 */
package com.teltario.robot.slamremote.Direct;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.teltario.robot.slamremote.activity.SLAMCalleeActivity;

public class Scanner_tutorial extends AppCompatActivity
{
    private WifiApManager apManager;
    private String[] robotList;
    private String ssid = "SSID";
    private String userTicket;
    private String cusId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkGpsAndWifi();
    }

    private void checkGpsAndWifi()
    {
        /********************************** Check GPS above API 26 **********************************/
        Log.d("Scanner_tutorial","checkGpsAndWifi: android.os.Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
        // Strictly greater than O, so API 26 itself skips the GPS check.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O /* O = API 26 */)
        {
            boolean bStatusGPS = false;

            //Check gps status
            LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // When no LocationManager is available the GPS check is skipped and the flow carries
            // on.
            if(null != myLocationManager) {
                bStatusGPS = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Log.d("Scanner_tutorial","checkGpsAndWifi: bStatusGPS = " + bStatusGPS);
                if(bStatusGPS == false){
                    setResult(89);
                    finish();
                    return;
                }
            }

        }
        /*****************************************************************************************/

        apManager = new WifiApManager(this);
        // The caller must supply the robotlist extra; it is read twice, once for the contents and
        // once to size the array.
        robotList = this.getIntent().getStringArrayListExtra("robotlist").toArray(new String[this.getIntent().getStringArrayListExtra("robotlist").size()]);
        if (robotList.length == 0)
            robotList = new String[]{"zenboremote"};

        if(apManager.isWifiOn())
        {
            for(int i = 0 ; i < robotList.length ; i++)
            {
                // Matching uses the quoted form of each name, as WifiManager reports SSIDs in
                // double quotes.
                if(apManager.isConnectedToQuotedSsid(this,robotList[i]))
                {
                    // Start SLAMCalleeActivity in a fresh task
                    Intent intent = new Intent(this.getApplicationContext(), SLAMCalleeActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("IsUseDirect", true);
                    intent.putExtra("TargetIP", "192.168.43.1");
                    intent.putExtra("CusId",getCusId());
                    startActivity(intent);
                }
            }
            // 88 is returned whether or not a matching SSID started SLAMCalleeActivity.
            setResult(88);
            finish();
        }
        else
        {
            setResult(88);
            finish();
        }

    }
    /**
     * Uses only the first account of the given type and reads cached tokens with peekAuthToken,
     * which does not prompt, so cusId can be null even when an account exists. It also stores the
     * user ticket in a field; null is returned when no account exists.
     */
    public String getCusId() {
        AccountManager m_accountManager = AccountManager.get(this);
        Account[] accountList = m_accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accountList.length > 0)
        {
            cusId = m_accountManager.peekAuthToken(accountList[0], "cusid");
            userTicket = m_accountManager.peekAuthToken(accountList[0], "userticket");
            Log.i("Scanner_tutorial", "cusId = " + cusId);
            return cusId;
        }

        return null;
    }
}
