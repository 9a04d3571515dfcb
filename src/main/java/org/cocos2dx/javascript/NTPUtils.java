/*
 * Queries an SNTP server through SntpClient with a timeout of 3000. getNtpTimeS returns the time
 * divided by 1000, and getNtpTimeMS returns it as a decimal string. On failure they return 0 and
 * an empty string.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.javascript.ntp.SntpClient;

public class NTPUtils {

    public static long getNtpTimeS(String host) {
        final SntpClient client = new SntpClient();
        if (client.requestTime(host, 3000)) {
            Log.d("NTP", client.getNtpTime() + "");
            return  client.getNtpTime() / 1000;
        } else {
            return 0;
        }
    }

    public static String getNtpTimeMS(String host) {
        final SntpClient client = new SntpClient();
        if (client.requestTime(host, 3000)) {
            Log.d("NTP",client.getNtpTime() + "");
            return client.getNtpTime() + "";
        } else {
            return "";
        }
    }

}
