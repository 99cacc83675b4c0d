package de.garvatia.cui.bean;

/**
 * One entry of the understandings file (GTKApp.getUnderstandingsUrl()).
 */
public final class Understanding {
}
