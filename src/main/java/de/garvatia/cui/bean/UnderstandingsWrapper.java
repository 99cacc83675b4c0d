package de.garvatia.cui.bean;

/**
 * The understandings file as a whole: {"understandings":[...]}.
 */
public final class UnderstandingsWrapper {
    /**
     * Gson fills this private field; it stays null when the file has no understandings key.
     */
    private Understanding[] understandings;

    public Understanding[] getUnderstandings() {
        return understandings;
    }
}
