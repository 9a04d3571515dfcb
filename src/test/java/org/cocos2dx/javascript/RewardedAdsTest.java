/*
 * Runs one set of tests on each rewarded-ad bridge named in bridges(), reaching its public static
 * methods by reflection as the scripts do. Each test first clears the bridge's static start-up
 * flags. It then calls init with a JSON map of ad names to unit ids and a JS delegate name, and
 * checks the JS calls, log lines and return values that follow. call and answer end with js(), so
 * queued work has run before any check.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** The two rewarded-ad bridges, called by name as the scripts call them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RewardedAdsTest extends AppTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> bridges() {
        // Row fields: the bridge class name, its error code for a unit that fills nothing, the
        // expected Adjust revenue log, and the prefix of the log the bridge writes once its SDK
        // starts.
        return Arrays.asList(new Object[][]{
                {"AdMob", "3", "admob_sdk 0.012 USD", "Adapter name: "},
                {"Applovin", "204", "applovin_max_sdk 0.012 USD", "Applovin onSdkInitialized:"}});
    }

    private final Class<?> bridge;
    private final String noFill;
    private final String adjustRevenue;
    private final String sdkInitialized;

    public RewardedAdsTest(String bridge, String noFill, String adjustRevenue, String sdkInitialized) throws Exception {
        // The class is resolved in this package from the row's name, so a misspelt row fails when
        // the test instance is built.
        this.bridge = Class.forName("org.cocos2dx.javascript." + bridge);
        this.noFill = noFill;
        this.adjustRevenue = adjustRevenue;
        this.sdkInitialized = sdkInitialized;
    }

    /** As in a new process, the bridge has not started its SDK. */
    @Before
    public void sdkNotStarted() {
        // Both flags are static; clearing them makes each test begin with a bridge that has not
        // started.
        ReflectionHelpers.setStaticField(bridge, "isInitialized", false);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(bridge, "isMobileAdsInitializeCalled")).set(false);
    }

    @After
    public void leaveTheEea() {
        // Clears the EEA geography so later tests run where no consent is required.
        System.clearProperty("ump.geography");
    }

    @Test
    public void initStartsTheSdkOnceWhereNoConsentIsRequired() throws Exception {
        call("init", "{\"reward\":\"unit-reward\"}", "AdDelegate");
        assertEquals(1, Collections.frequency(js(), "AdDelegate.onInitializationComplete()"));
        // A second init reports completion again, yet the SDK start-up log must appear only once.
        call("init", "{\"reward\":\"unit-reward\"}", "AdDelegate");
        assertTrue(Collections.frequency(js(), "AdDelegate.onInitializationComplete()") > 1);
        assertEquals(1, logs(bridge.getSimpleName()).stream().filter(log -> log.startsWith(sdkInitialized)).count());
        // With no consent required, ads can be requested at once and there is no revocation form
        // to show, hence error '3'.
        assertEquals(true, call("canRequestAds"));
        assertEquals(false, call("isShouldShowConsentRevocation"));

        call("showConsentRevocation");
        assertEquals("AdDelegate.onConsentRevocationError('3','The privacy options form is not required.')", last(js()));
    }

    @Test
    public void cacheLoadsAKnownUnitAndReportsFailures() throws Exception {
        // 'empty' has an empty unit id and 'nokey' is absent from the map, covering both load
        // failures; -9999 is the status of a name never cached.
        call("init", "{\"reward\":\"unit-reward\",\"empty\":\"\"}", "AdDelegate");
        assertEquals(-9999, call("getStatus", "reward"));
        call("cache", "reward");
        assertTrue(last(js()).startsWith("AdDelegate.onRewardedAdLoaded('reward','"));
        call("cache", "nokey");
        // An unknown name fails with '-1'; an empty unit id fails with the row's no-fill code, 3
        // or 204.
        assertEquals("AdDelegate.onRewardedAdFailedToLoad('nokey','-1')", last(js()));
        call("cache", "empty");
        assertEquals("AdDelegate.onRewardedAdFailedToLoad('empty','" + noFill + "')", last(js()));
        assertEquals(true, call("isLoaded", "reward"));
        assertEquals(0, call("getStatus", "reward"));
        assertEquals(false, call("isLoaded", "empty"));
        // getStatus is 0 after a load, else the last failure code as an int.
        assertEquals(Integer.valueOf(noFill), call("getStatus", "empty"));
    }

    @Test
    public void showRewardsReportsRevenueAndNeedsANewCache() throws Exception {
        call("init", "{\"reward\":\"unit-reward\"}", "AdDelegate");
        call("cache", "reward");
        // Only calls made by show are checked: the next four, in the order opened, reward, paid,
        // closed.
        int before = js().size();
        assertEquals(true, call("show", "reward"));
        List<String> calls = js().subList(before, before + 4);
        assertEquals("AdDelegate.onRewardedAdOpened('reward')", calls.get(0));
        assertTrue(calls.get(1).startsWith("AdDelegate.onUserEarnedReward('reward','{\"type\":\"reward\" , \"amount\": 1}','"));
        assertTrue(calls.get(2).startsWith("AdDelegate.onPaidEvent('reward','"));
        assertTrue(calls.get(3).startsWith("AdDelegate.onRewardedAdClosed('reward','"));
        assertEquals(List.of("trackAdRevenue " + adjustRevenue), logs("Adjust"));
        assertTrue(logs("CGThinkinggameHelper").get(0).startsWith("TGTrace ad_revdata {\"AdUnit_format\":\"Rewarded Video\",\"publisher_revenue\":0.012,"));
        assertTrue(logs("CGFacebookHelper").get(0).startsWith("logEvent ad_revdata {AdUnit_format=Rewarded Video, "));
        String firebase = last(FirebaseTest.analytics());
        assertTrue(firebase.startsWith("logEvent ad_revdata {") && firebase.endsWith("publisher_revenue=0.012}"));

        // A shown ad is used up, so a second show without a new cache returns false with '-2'.
        assertEquals(false, call("show", "reward"));
        assertEquals("AdDelegate.onRewardedAdFailedToShow('reward','-2')", last(js()));
    }

    @Test
    public void inTheEeaTheFormsAnswerLetsAdsStartAndResetForgetsIt() throws Exception {
        // At EEA, init waits for the consent form and reports completion only after the form is
        // accepted.
        System.setProperty("ump.geography", "EEA");
        call("init", "{\"reward\":\"unit-reward\"}", "AdDelegate");
        int before = js().size();
        assertFalse(js().contains("AdDelegate.onInitializationComplete()"));
        assertEquals(false, call("canRequestAds"));
        assertEquals(true, call("isShouldShowConsentRevocation"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(js().subList(before, js().size()).contains("AdDelegate.onInitializationComplete()"));
        assertEquals(true, call("canRequestAds"));

        call("showConsentRevocation");
        // Declining in the revocation form keeps the consent already given.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(true, call("canRequestAds"));

        // Reset forgets the answer, blocking ads and the revocation entry again.
        call("consentRevocationReset");
        assertEquals(false, call("canRequestAds"));
        assertEquals(false, call("isShouldShowConsentRevocation"));
    }

    /** Calls the bridge's method of that name; then the app runs until idle, as after a script's call. */
    private Object call(String name, String... args) throws Exception {
        // Picks the first public method with this name and argument count and invokes it with a
        // null receiver and String arguments, so it fits only static methods with String
        // parameters; e.g. call("getStatus", "reward") finds the one-argument getStatus.
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object result = method.invoke(null, (Object[]) args);
                js();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void answer(int button) {
        js();
        // js() first lets the queued work that shows the form run; the form is Robolectric's
        // latest dialog.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        js();
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String last(List<String> lines) {
        // Throws IndexOutOfBoundsException on an empty list.
        return lines.get(lines.size() - 1);
    }
}
