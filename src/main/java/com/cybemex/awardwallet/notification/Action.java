package com.cybemex.awardwallet.notification;

/** A button of a notification: its action string, icon name, title and whether it opens the app. */
public class Action {
    public String action;
    public String icon;
    public String title;
    public boolean showUserInterface;
}
