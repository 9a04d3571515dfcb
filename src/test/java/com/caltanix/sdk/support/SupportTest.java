package com.caltanix.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.helpshift.CGHelpshiftHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.activities.HSMainActivity;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts the app with the helpshift adapter and inspects the intents for HSMainActivity that the
 * support calls start.
 */
public class SupportTest extends AppTestBase {

    private final CGSupport support = CGSupport.getInstance();

    /** Before the app starts, so that it starts the support module afresh. */
    @Rule
    public final ExternalResource freshSupport = new ExternalResource() {
        @Override
        protected void before() {
            forgetEarlierSupportState();
        }
    };

    /**
     * These singletons and static fields keep their values between tests, so each field the tests
     * depend on is reset. gameLanguage is cleared so the language is worked out again from the
     * locale.
     */
    private void forgetEarlierSupportState() {
        ReflectionHelpers.setField(support, "supportHelpers", new HashMap<>());
        ReflectionHelpers.setField(support, "moduleInitialized", false);
        ReflectionHelpers.setStaticField(CGHelpshiftHelper.class, "isSendGameUid", false);
        ReflectionHelpers.setField(CGHelpshiftHelper.getInstance(), "mContactUsType", 0);
        ReflectionHelpers.setField(CGHelpshiftHelper.getInstance(), "hsPrefix", "");
        ReflectionHelpers.setStaticField(LanguageResourceUtils.class, "gameLanguage", null);
        uninitializeHelper();
    }

    /**
     * While this flag is false, a later initialize starts the helper again and openSupportMethod
     * starts no screen.
     */
    private static void uninitializeHelper() {
        ReflectionHelpers.setField(CGHelpshiftHelper.getInstance(), "ismoduleInitialized", false);
    }

    /**
     * Each name under "adapters" needs a settings block under the same key.
     */
    private static JSONObject settings(JSONObject helpshift) throws JSONException {
        return new JSONObject().put("adapters", new JSONArray().put("helpshift")).put("helpshift", helpshift);
    }

    private static JSONObject helpshift() throws JSONException {
        return new JSONObject().put("helpshift_app_id", "app").put("helpshift_app_key", "key").put("helpshift_domain", "example.helpshift.com");
    }

    /** The support screen opened last. */
    private Intent screen() {
        // Throws if no screen was started. Each call takes the next started activity, so repeated
        // calls read screens in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HSMainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private JSONObject faqsConfig() throws JSONException {
        CGSupport.openSupportMethod("helpshift", "showFAQs");
        return new JSONObject(screen().getStringExtra("config"));
    }

    private String loggedInUser() throws JSONException {
        CGSupport.openSupportMethod("helpshift", "showConversation");
        return new JSONObject(screen().getStringExtra("user")).getString("userId");
    }

    @Test
    public void startsHelpshiftAtLaunchAndOpensTheFAQsWithTheGameAndUserMetadata() throws Exception {
        assertTrue(support.isHelperEnabled("helpshift"));
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "u1");
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_GAMEID", "g1");
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_SERVERID", "s1");
        CGSupport.openSupportMethod("helpshift", "showFAQs");
        Intent screen = screen();
        // The language "en" gives the tag "en-US".
        assertEquals("FAQs en", screen.getStringExtra("screen") + " " + screen.getStringExtra("language"));
        JSONObject config = new JSONObject(screen.getStringExtra("config"));
        assertEquals("ALWAYS", config.getString("enableContactUs"));
        JSONObject metadata = config.getJSONObject("customMetadata");
        assertEquals("g1 u1 s1", metadata.get("Game ID") + " " + metadata.get("Funplus ID") + " " + metadata.get("Game Server ID"));
        assertEquals("[\"en-US\"]", config.getJSONArray("tags").toString());
    }

    @Test
    public void opensScreensOnlyOnceInitializedAndAsksForContactUsAsSet() throws Exception {
        uninitializeHelper();
        CGSupport.openSupportMethod("helpshift", "showFAQs");
        CGSupport.openSupportMethod("helpshift", "showConversation");
        assertNull(shadowOf(app).getNextStartedActivity());

        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_GAMEID", "g1");
        String[] contactUs = {"ALWAYS", "NEVER", "AFTER_VIEWING_FAQS", "AFTER_MARKING_ANSWER_UNHELPFUL"};
        for (int type = 0; type < contactUs.length; type++) {
            uninitializeHelper();
            // The type indexes contactUs, so 2 gives AFTER_VIEWING_FAQS. The prefix builds the
            // game id as "im-" + "id" + "g1" = "im-idg1".
            support.initialize(settings(helpshift().put("helpshift_show_contactUs_type", type).put("helpshift_prefix", "im-")));
            JSONObject config = faqsConfig();
            assertEquals(contactUs[type], config.getString("enableContactUs"));
            assertEquals("im-idg1", config.getJSONObject("customMetadata").getString("Game ID"));
        }
    }

    @Test
    public void failsWholeWithoutAnAdapterBlockAndSkipsAnAbsentAdapter() throws Exception {
        forgetEarlierSupportState();
        // An adapter listed without a block throws, and nothing is enabled, even helpshift listed
        // before it.
        assertThrows(JSONException.class, () -> support.initialize(settings(helpshift()).put("adapters", new JSONArray().put("helpshift").put("bot"))));
        assertFalse(support.isHelperEnabled("helpshift"));

        // A block for an unknown adapter is skipped and the others still start. "robot" was never
        // listed.
        support.initialize(settings(helpshift()).put("adapters", new JSONArray().put("bot").put("helpshift")).put("bot", new JSONObject()));
        assertTrue(support.isHelperEnabled("helpshift"));
        assertFalse(support.isHelperEnabled("robot"));
    }

    @Test
    public void startsInAHostWhoseManifestDeclaresNoMetaData() throws Exception {
        // Removes the manifest meta-data entirely; install must still happen and log its config.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        forgetEarlierSupportState();
        support.initialize(settings(helpshift()));
        assertTrue(support.isHelperEnabled("helpshift"));
        assertTrue(ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(log -> log.msg.startsWith("install ") && log.msg.contains("\"screenOrientation\":10")));
    }

    @Test
    public void logsTheUserInOnLoginUnlessTheGameUidIsSentThenOnUserInfoUpdate() throws Exception {
        // Without is_send_game_uid, login sets the user id and a later user info update leaves it
        // unchanged.
        support.onUserLogin("u1");
        support.onUserInfoUpdate(new UserInfo("u1", "g1"));
        assertEquals("u1", loggedInUser());

        uninitializeHelper();
        // With is_send_game_uid, login is ignored and the game uid from the user info update is
        // used.
        support.initialize(settings(helpshift().put("is_send_game_uid", true)));
        support.onUserLogin("u2");
        assertEquals("u1", loggedInUser());
        support.onUserInfoUpdate(new UserInfo("u2", "g2"));
        assertEquals("g2", loggedInUser());
    }

    @Test
    public void tellsTheDelegateTheCachedThenTheServerCountOfMessagesPushedSinceTheConversation() throws Exception {
        List<String> heard = new ArrayList<>();
        CGHelpshiftHelper.getInstance().setDelegate(new CGHelpshiftHelper.Delegate() {
            public void unreadCacheCount(int count) {
                heard.add("cache " + count);
            }

            public void unreadServerCount(int count) {
                heard.add("server " + count);
            }
        });
        CGSupport.openSupportMethod("helpshift", "showConversation");
        // Collects the counts that already exist, then clears them so only those after the push
        // remain.
        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(true);
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();

        // An FCM data message whose origin is helpshift, as FCM delivers it to the app's service.
        FirebaseMessaging.deliver("{\"data\":{\"origin\":\"helpshift\",\"alert\":\"An agent replied\"}}");
        await(() -> ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(log -> log.msg.startsWith("push ")));
        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cache 0", "server 1"), heard);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void mapsTheChineseGameLanguages() throws Exception {
        // zh-TW maps to zh-Hant, and zh-CN to zh-Hans.
        assertEquals("zh-TW", LanguageResourceUtils.getGameLanguageCode());
        CGSupport.openSupportMethod("helpshift", "showFAQs");
        assertEquals("zh-Hant", screen().getStringExtra("language"));

        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // The default locale is changed, then the state is reset so the cached game language is
        // recomputed.
        forgetEarlierSupportState();
        support.initialize(settings(helpshift()));
        assertEquals("zh-CN", LanguageResourceUtils.getGameLanguageCode());
        CGSupport.openSupportMethod("helpshift", "showFAQs");
        assertEquals("zh-Hans", screen().getStringExtra("language"));
    }
}
