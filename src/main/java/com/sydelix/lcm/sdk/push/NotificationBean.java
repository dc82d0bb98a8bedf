package com.sydelix.lcm.sdk.push;

/**
 * One stored push message: its database row id, the id of its status-bar notification, the
 * message and its extras.
 */
public class NotificationBean {

    private final int id;
    private final int notificationId;
    private final String message;
    private final String extras;

    public NotificationBean(int id, int notificationId, String message, String extras) {
        this.id = id;
        this.notificationId = notificationId;
        this.message = message;
        this.extras = extras;
    }

    /** The database row id. */
    public int getId() {
        return id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getExtras() {
        return extras;
    }
}
