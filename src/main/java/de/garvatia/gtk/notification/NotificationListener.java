package de.garvatia.gtk.notification;

/**
 * Interface to the events emitted by the NotificationManager.
 */
public interface NotificationListener {

    /**
     * Emitted when specific or global notifications are available for display.
     */
    void onNotificationsReady();

    /**
     * Emitted with the title of the dismissed notification.
     */
    void onNotificationDismissed(String title);
}
