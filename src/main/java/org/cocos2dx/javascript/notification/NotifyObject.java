package org.cocos2dx.javascript.notification;

/** One local notification: what it shows, what tapping it opens, and when it is due. */
public class NotifyObject {

    public String title;
    public String content;
    public String subText;
    public int type;
    public Class<?> activityClass;
    // Due time on the elapsed-realtime clock, in milliseconds
    public long firstTime;
    public int icon;
    public int largeIcon;
}
