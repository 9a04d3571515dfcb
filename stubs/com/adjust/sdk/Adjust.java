/*
 * Stand-in for the Adjust attribution SDK (its service is not part of this project): each ad
 * revenue it is given is logged under the tag Adjust.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "trackAdRevenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency);
    }
}
