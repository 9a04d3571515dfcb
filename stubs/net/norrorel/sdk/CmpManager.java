/*
 * Stand-in for the consent layer SDK (its consent server is not part of this project). The layer
 * is a dialog the user answers with accept all or reject all; the answer is kept per purpose in the
 * app's storage. The layer's state goes through the SDK's own CmpState.
 */
package net.norrorel.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.norrorel.sdk.common.callbacks.CmpLayerAppEventListenerInterface;
import net.norrorel.sdk.common.callbacks.OnButtonClickedCallback;
import net.norrorel.sdk.common.callbacks.OnCloseCallback;
import net.norrorel.sdk.common.callbacks.OnErrorCallback;
import net.norrorel.sdk.common.callbacks.OnNotOpenedCallback;
import net.norrorel.sdk.common.callbacks.OnOpenCallback;
import net.norrorel.sdk.consentlayer.CmpState;
import net.norrorel.sdk.consentlayer.model.CmpConfig;
import net.norrorel.sdk.consentlayer.model.CmpUIConfig;
import net.norrorel.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

public final class CmpManager {

    /** The IAB TCF purposes 1 to 11 and special features s1 and s2. */
    private static final String[] PURPOSES = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "s1", "s2"};

    private final SharedPreferences storage;
    private final CmpConfig config;
    private final OnOpenCallback onOpen;
    private final OnCloseCallback onClose;
    private final OnNotOpenedCallback onNotOpened;
    private final OnButtonClickedCallback onButtonClicked;
    private CmpLayerAppEventListenerInterface appEventListener;

    private CmpManager(Context context, CmpConfig config, OnOpenCallback onOpen, OnCloseCallback onClose,
                       OnNotOpenedCallback onNotOpened, OnButtonClickedCallback onButtonClicked) {
        this.storage = context.getSharedPreferences("net.norrorel.sdk.consent", Context.MODE_PRIVATE);
        this.config = config;
        this.onOpen = onOpen;
        this.onClose = onClose;
        this.onNotOpened = onNotOpened;
        this.onButtonClicked = onButtonClicked;
    }

    public static CmpManager createInstance(Context context, CmpConfig config, OnOpenCallback onOpen,
                                            OnCloseCallback onClose, OnNotOpenedCallback onNotOpened,
                                            OnErrorCallback onError, OnButtonClickedCallback onButtonClicked) {
        return new CmpManager(context, config, onOpen, onClose, onNotOpened, onButtonClicked);
    }

    /** Opens the layer only while no consent is stored. */
    public void initialize(Context context, CmpLayerAppEventListenerInterface listener) {
        appEventListener = listener;
        if (storage.getAll().isEmpty()) {
            listener.onOpenRequest();
            openConsentLayer(context);
        } else {
            onNotOpened.onConsentLayerNotOpened();
        }
    }

    public void openConsentLayer(Context context) {
        if (CmpState.INSTANCE.isOpen()) {
            return;
        }
        CmpState.INSTANCE.loadingLayer();
        new Handler(Looper.getMainLooper()).post(() -> {
            CmpState.INSTANCE.openLayer();
            // The layer is a local AlertDialog, not one loaded for the config's id and domain, so
            // the only part of the config used is the app name, as the title, and its language is
            // not applied.
            new AlertDialog.Builder(context)
                    .setTitle(config.getAppName())
                    .setMessage("We and our partners store and use data on your device for analytics and for ads.")
                    .setPositiveButton("Accept all", (dialog, which) -> answer(CmpButtonEvent.AcceptAll))
                    .setNegativeButton("Reject all", (dialog, which) -> answer(CmpButtonEvent.RejectAll))
                    .setCancelable(!CmpUIConfig.INSTANCE.isActivityPreventBackPress())
                    .setOnCancelListener(dialog -> close())
                    .show();
            onOpen.onConsentLayerOpened();
        });
    }

    public boolean hasPurposeConsent(String purpose) {
        return storage.getBoolean(purpose, false);
    }

    private void answer(CmpButtonEvent event) {
        boolean accepted = event == CmpButtonEvent.AcceptAll;
        SharedPreferences.Editor editor = storage.edit();
        for (String purpose : PURPOSES) {
            editor.putBoolean(purpose, accepted);
        }
        editor.apply();
        if (accepted) {
            CmpState.INSTANCE.acceptAll();
        } else {
            CmpState.INSTANCE.rejectAll();
        }
        CmpState.INSTANCE.consentReceived();
        onButtonClicked.onButtonClicked(event);
        close();
    }

    private void close() {
        CmpState.INSTANCE.closeLayer();
        if (appEventListener != null) {
            appEventListener.onCloseRequest();
        }
        onClose.onConsentLayerClosed();
    }
}
