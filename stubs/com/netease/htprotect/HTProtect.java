/*
 * Stand-in for the anti-cheat SDK's native interface: ioctl answers on the caller's thread with a
 * token derived from the request, its data and the device.
 */
package com.netease.htprotect;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HTProtect {

    /** Requests are served one at a time, by one instance. */
    public static synchronized String ioctl(int request, String data) {
        String device = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
        return request + ":" + UUID.nameUUIDFromBytes((device + "|" + data).getBytes(StandardCharsets.UTF_8));
    }
}
