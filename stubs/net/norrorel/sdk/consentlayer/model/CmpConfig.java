/*
 * Stand-in for the consent layer SDK's settings: which layer to load, from where, for which app
 * and in which language.
 */
package net.norrorel.sdk.consentlayer.model;

public final class CmpConfig {

    public static final CmpConfig INSTANCE = new CmpConfig();

    private String id;
    private String domain;
    private String appName;
    private String language;

    public void setId(String id) {
        this.id = id;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAppName() {
        return appName;
    }
}
