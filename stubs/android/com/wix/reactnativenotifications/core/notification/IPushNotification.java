package com.wix.reactnativenotifications.core.notification;

/** Stand-in for the push library's IPushNotification: one received push. */
public interface IPushNotification {
    class InvalidNotificationException extends Exception {
        public InvalidNotificationException(String detailMessage) {
            super(detailMessage);
        }
    }

    /** Called when the push arrives; shows it, or throws if it is not a notification. */
    void onReceived() throws InvalidNotificationException;
}
