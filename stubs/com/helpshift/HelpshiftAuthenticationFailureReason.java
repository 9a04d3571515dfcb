/* Stand-in for the Helpshift SDK's reasons of a failed login (see Helpshift). */
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
    USER_ID_MISSING
}
