/*
 * Callback interface of six notifications, two carrying a message string and one a float progress.
 */
package de.garvatia.cui.listeners;

public interface Listener {
    void onStart();
    void onProgress(float progress);
    void onMessage(String msg);
    void onStop();
    void onError(String msg);
    void onFinish();
}
