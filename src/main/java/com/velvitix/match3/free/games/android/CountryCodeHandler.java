/*
 * Returns the country code of the current Unity activity's configured locale, or an empty string
 * when no activity is set.
 */
package com.velvitix.match3.free.games.android;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class CountryCodeHandler {
    public static String getCountryCode() {
        if (UnityPlayer.currentActivity != null) {
            Locale locale = UnityPlayer.currentActivity.getResources().getConfiguration().locale;
            return locale.getCountry();
        }
       return "";
    }
}
