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
     * Emitted with the unique name of the package whose update notice was accepted.
     */
    void onNotificationDismissed(String uniqueName);
}
