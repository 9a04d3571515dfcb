/*
 * The game's main activity. After the engine's own onCreate, it publishes itself in App, attaches
 * the bottom input view to the window and starts the bridges and SDKs in a fixed order. onDestroy
 * detaches the input view before the engine tears down.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.caltanix.sdk.ContextConstantUtils;

import org.cocos2dx.javascript.rtm.RTMBridge;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    public static AppActivity App;

    private InputBottom inputBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before PushSettings.start, because that method's Funplus.isAmazon check
        // reads the installer through App.
        App = this;
        inputBottom = new InputBottom(getWindow(), this);
        inputBottom.onCreate(getWindow());
        RTMBridge.init(this);
        CMP.init(this);
        ContextConstantUtils.setCurrentActivity(this);
        PushSettings.start(this);
        AdMob.initPlatform(this);
        Applovin.initPlatform(this);
    }

    @Override
    protected void onDestroy() {
        inputBottom.onDestroy(getWindow());
        super.onDestroy();
    }
}
