/*
 * Stand-in for Adjust's ad revenue record: its source, revenue and currency.
 */
package com.adjust.sdk;

public class AdjustAdRevenue {

    final String source;
    Double revenue;
    String currency;

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
