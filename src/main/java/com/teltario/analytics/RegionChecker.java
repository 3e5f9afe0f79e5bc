package com.teltario.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.arserverapi.SystemPropertyReader;

/**
 * Tells where the device is sold and used: the CTA acceptance and the SKU come from system
 * properties, the market from the SIM's country, or the locale's when there is no SIM.
 */
class RegionChecker {

    static boolean isCtaAccepted() {
        return "1".equals(SystemPropertyReader.getSystemProperty("persist.sys.cta.accepted", "0"));
    }

    static boolean isCnSku() {
        return "CN".equalsIgnoreCase(SystemPropertyReader.getSystemProperty("ro.build.asus.sku", ""));
    }

    static boolean isCnMarket(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        return "CN".equalsIgnoreCase(country);
    }
}
