/*
 * Stand-in for Google Play's review token: the package the review is for.
 */
package com.google.android.play.core.review;

public class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
