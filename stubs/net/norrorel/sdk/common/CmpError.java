/*
 * Stand-in for the consent layer SDK's error type (the stand-in layer has no failure to report).
 */
package net.norrorel.sdk.common;

public class CmpError {
}
