/*
 * Stand-in for the consent layer SDK's button events: the two answers the stand-in layer offers.
 */
package net.norrorel.sdk.consentlayer.model.valueObjects;

public enum CmpButtonEvent { AcceptAll, RejectAll }
