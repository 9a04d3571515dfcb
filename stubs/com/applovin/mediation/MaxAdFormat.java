/*
 * Stand-in for AppLovin MAX's ad format: its label.
 */
package com.applovin.mediation;

public class MaxAdFormat {

    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
