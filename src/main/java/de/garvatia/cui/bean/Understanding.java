package de.garvatia.cui.bean;

/**
 * One entry of the understandings file (GTKApp.getUnderstandingsUrl()): the word the content uses
 * and the spellings a speech recognizer gives for it.
 */
public final class Understanding {
    public String word;
    /**
     * Each variant found in recognized speech is replaced by word, ignoring case.
     */
    public String[] variants;
}
