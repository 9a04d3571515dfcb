/*
 * Checks the consent layer: its dialog buttons set all four consent types to granted or denied,
 * and each answer is also logged to analytics as a CMP_setConsent event, read back through
 * FirebaseTest.analytics().
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class CMPTest extends AppTestBase {

    /**
     * Log line for all four types denied; both tests see it first, before any answer.
     */
    private static final String DENIED = "setConsent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}";

    @Test
    public void firstInitDeniesAllAndOpensTheLayerWhereAcceptGrantsAll() {
        CMP.doFirstInit();
        js();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(DENIED,
                "setConsent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}",
                "logEvent CMP_setConsent {ad_personalization=true, ad_storage=true, ad_user_data=true, analytics_storage=true}"),
                FirebaseTest.analytics());
    }

    @Test
    public void rejectDeniesAllAndFirstInitWithConsentStoredLeavesTheLayerClosed() {
        CMP.openConsentLayer();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(DENIED,
                "logEvent CMP_setConsent {ad_personalization=false, ad_storage=false, ad_user_data=false, analytics_storage=false}"),
                FirebaseTest.analytics());

        Dialog layer = ShadowDialog.getLatestDialog();
        // With an answer already stored, first init shows no new dialog: the latest one is still
        // the closed layer.
        CMP.doFirstInit();
        js();
        assertSame(layer, ShadowDialog.getLatestDialog());
        assertFalse(layer.isShowing());
    }

    private void answer(int button) {
        // The looper runs before the click so the dialog is up, and again after it so the answer's
        // posted work is done.
        js();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        js();
    }
}
