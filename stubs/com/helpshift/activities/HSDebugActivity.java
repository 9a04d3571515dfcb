/* Stand-in for the Helpshift SDK's debug screen; the app only names it. */
package com.helpshift.activities;

import android.app.Activity;

public class HSDebugActivity extends Activity {
}
