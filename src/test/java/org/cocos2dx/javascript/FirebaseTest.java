/*
 * Checks the Firebase bridge against served files: serve writes JSON to a temporary file and
 * points a system property at it for the remote-config and database calls, and stopServing clears
 * both properties after each test. Results come back as script calls read through js(), and
 * analytics calls through the FirebaseAnalytics log tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

public class FirebaseTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServing() {
        System.clearProperty("firebase.remoteconfig");
        System.clearProperty("firebase.database");
    }

    @Test
    public void initGetsTheAppInstanceIdAndATokenKeptForTheInstall() {
        // Clearing both fields makes init obtain them again.
        Firebase.token = "";
        Firebase.appInstanceID = "";
        Firebase.init();
        js();
        String token = Firebase.getToken();
        assertFalse(token.isEmpty());
        assertFalse(Firebase.getAppInstanceID().isEmpty());

        // Only the token is cleared, and the second init gives back the same one, so it is kept
        // for the install.
        Firebase.token = "";
        Firebase.init();
        js();
        assertEquals(token, Firebase.getToken());
    }

    @Test
    public void fetchActivatesTheServedConfigs() throws Exception {
        serve("firebase.remoteconfig", "{\"k\":\"v\",\"n\":3}");
        Firebase.fetch("cb");
        assertEquals(List.of("cb(true)"), js());
        assertEquals("v", Firebase.getStringConfig("k"));
        JSONObject all = new JSONObject(Firebase.getAllConfigs());
        assertEquals(2, all.length());
        // Config values come back as strings, so the served number 3 reads as "3".
        assertEquals("3", all.get("n"));

        Firebase.activeConfig();
        js();
        assertEquals("v", Firebase.getStringConfig("k"));
    }

    @Test
    public void fetchWithNothingServedEmptiesTheConfigsAndAFailedFetchReportsFalse() throws Exception {
        // With nothing served, fetch still reports true and leaves no configs, and a missing key
        // reads as an empty string.
        Firebase.fetch("cb");
        assertEquals(List.of("cb(true)"), js());
        assertEquals("{}", Firebase.getAllConfigs());
        assertEquals("", Firebase.getStringConfig("k"));

        serve("firebase.remoteconfig", "{not json");
        Firebase.fetch("cb");
        // Unparsable JSON reports false; js() returns every call so far, so the earlier true
        // appears as well.
        assertEquals(List.of("cb(true)", "cb(false)"), js());
    }

    @Test
    public void eventsWithValidParamsAndUserPropertiesReachAnalytics() {
        Firebase.logEvent("lvl", "{\"a\":\"1\"}");
        // Params that are not JSON drop the whole event, so only two lines reach analytics.
        Firebase.logEvent("bad", "not json");
        Firebase.setUserProperty("tier", "gold");
        assertEquals(List.of("logEvent lvl {a=1}", "setUserProperty tier=gold"), analytics());
    }

    @Test
    public void databaseNodeReachesTheDelegateAndAnEmptyOrScalarOneFails() throws Exception {
        serve("firebase.database", "{\"events\":{\"halloween\":{\"on\":true}},\"empty\":{},\"count\":3}");
        Firebase.setFRDDelegate("events/halloween", "obj");
        Firebase.setFRDDelegate("empty", "obj");
        Firebase.setFRDDelegate("count", "obj");
        // A path to an object gives its JSON to onGetSuccess; an empty object fails with no data,
        // and a plain number fails with dataError.
        assertEquals(List.of("obj.onGetSuccess(\"{\\\"on\\\":true}\")", "obj.onGetFailed(\"no data\")", "obj.onGetFailed(\"dataError\")"), js());
    }

    private void serve(String setting, String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(setting, file.getPath());
    }

    /**
     * Also used by CMPTest to read what reached analytics.
     */
    static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
