package de.garvatia.cui.bean;

/**
 * The video of an answer: streamed from videoUrl; thumbnail is a file of the content package,
 * duration is in seconds.
 */
public final class ResponseHolderVideo {
    /**
     * Gson fills this private field from the JSON key of the same name; it is read only through
     * getVideoUrl.
     */
    private String videoUrl;
    public String title;
    public int duration;
    public String thumbnail;

    public String getVideoUrl() {
        return videoUrl;
    }
}
