/*
 * Stand-in for AppLovin MAX's ad: a rewarded ad of an ad unit, served by AppLovin's own network.
 */
package com.applovin.mediation;

public class MaxAd {

    private final String adUnitId;
    private final double revenue;

    public MaxAd(String adUnitId, double revenue) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * The format is always REWARDED here, whatever the ad unit; MAX reports each ad's real format.
     */
    public MaxAdFormat getFormat() {
        return MaxAdFormat.REWARDED;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Always "estimated" here; MAX reports each ad's own precision.
     */
    public String getRevenuePrecision() {
        return "estimated";
    }
}
