/*
 * Checks the mediation test suite: after two units are cached and one is shown, the dialog opens
 * and the debug text logged under AppLovinSdk lists the user and each unit's state.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.utils.LocalStorageUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ApplovinTest extends AppTestBase {

    @Test
    public void mediationTestSuiteShowsTheSdkUserAndTheUnitsWithTheirStates() {
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "fpid-7");
        Applovin.init("{\"reward\":\"unit-reward\",\"bonus\":\"unit-bonus\"}", "AdDelegate");
        Applovin.cache("reward");
        Applovin.cache("bonus");
        // js() runs the main looper, so the cache and show callbacks settle before the next step.
        js();
        Applovin.show("bonus");
        js();

        Applovin.showMediationTestSuite();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String debugger = RewardedAdsTest.logs("AppLovinSdk").get(0);
        assertTrue(debugger.contains("Mediation provider: max\nUser id: fpid-7\nMuted: true\n"));
        // Units are listed bonus first, each with its own state: bonus shown, reward still ready.
        assertTrue(debugger.endsWith("\n  unit-bonus: shown\n  unit-reward: ready"));
    }
}
