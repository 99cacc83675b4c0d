package de.garvatia.cui.bean.view;

import de.garvatia.cui.bean.ResponseHolderVideo;
import de.garvatia.cui.selectable.SelectableContent;
import de.garvatia.cui.selectable.SelectableImage;
import de.garvatia.cui.selectable.SelectableImageLarge;
import de.garvatia.cui.selectable.SelectableMovieLarge;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer card. The views are built from the data fields (pages, pictures, video) and are not
 * stored with the history.
 */
public final class CardItem extends ViewItem {
    /**
     * Read aloud, joined with the other answer texts, when the card answers a spoken question.
     */
    public String text;

    /**
     * Content pages as {title, file relative to dm/, subtitle}; the first one is the header.
     */
    public String[][] pages;
    /**
     * Pictures as {title, "page#image"}, both relative to dm/.
     */
    public String[][] pictures;
    public ResponseHolderVideo video;

    /**
     * Transient views are rebuilt by buildCard both for new answers and for cards loaded from
     * history.
     */
    public transient List<SelectableImageLarge> images = new ArrayList<>();
    public transient List<SelectableImage> links = new ArrayList<>();
    public transient SelectableMovieLarge footer;
    public transient SelectableContent header;
}
