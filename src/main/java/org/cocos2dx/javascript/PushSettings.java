package org.cocos2dx.javascript;

import android.content.Context;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.support.CGSupport;
import com.gamemaker5.idlemafia.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Scanner;

/**
 * The push settings shipped with the app (res/raw/push_settings.json): the BI endpoint and the
 * push module's register server; the push service is ADM on an Amazon install, else FCM. The
 * support module's settings ("support") are there too.
 */
class PushSettings {

    static void start(Context context) {
        try (Scanner in = new Scanner(context.getResources().openRawResource(R.raw.push_settings), "UTF-8")) {
            // With the "\\A" delimiter, next() returns the whole file as one token.
            JSONObject settings = new JSONObject(in.useDelimiter("\\A").next());
            CGBi.getInstance().setEndpoint(settings.getString("bi_endpoint"));
            // Replaces any "adapters" in the file, so the install source alone picks the push
            // service.
            settings.put("adapters", new JSONArray().put(Funplus.isAmazon() ? "adm" : "fcm"));
            CGCaffeine.getInstance().initialize(settings);
            CGSupport.getInstance().initialize(settings.getJSONObject("support"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
