package de.garvatia.cui.bean;

/**
 * One hard word of the understandings file: the word and the spellings a speech recognizer tends
 * to give for it.
 */
public final class Understanding {
    public String word;
    public String[] variants;
}
