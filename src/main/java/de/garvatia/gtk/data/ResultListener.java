/*
 * Callback that receives PicUrlTask's per-VIN results after the task finishes.
 */
package de.garvatia.gtk.data;

public interface ResultListener {

    void onUrlsReady(String[] imgUrls);

}
