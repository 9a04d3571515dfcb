/*
 * Stand-in for the Helpshift SDK's support screen: it shows which screen was asked for (FAQs or
 * the conversation), in which language, for which user, with the config the app gave, turned as
 * the SDK was installed to turn it.
 */
package com.helpshift.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HSMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("screenOrientation", -1));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("screen") + " (" + getIntent().getStringExtra("language") + ")\n"
                + getIntent().getStringExtra("user") + "\n" + getIntent().getStringExtra("config"));
        setContentView(text);
    }
}
