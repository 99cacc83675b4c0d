package de.garvatia.cui.bean.view;

/**
 * The loading bubble shown while an answer is awaited.
 */
public final class SpacerItem extends ViewItem {
}
