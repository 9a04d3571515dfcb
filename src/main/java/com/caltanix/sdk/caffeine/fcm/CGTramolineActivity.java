package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Handles a tapped FCM notification from Android 12 on, where a notification may no longer open
 * an activity through a receiver: it dispatches as DispatchNotificationReceiver does, and closes.
 */
public class CGTramolineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dispatch keeps only the application context, so finishing at once does not cut short its
        // delayed report.
        DispatchNotificationReceiver.dispatch(this, getIntent().getStringExtra("notification"));
        finish();
    }
}
