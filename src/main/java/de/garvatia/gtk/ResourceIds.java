package de.garvatia.gtk;

import com.porsche.cn.goodtoknow.R;

/**
 * Resource ids the views look up through this class; they map onto the generated R.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class ViewStyleable {

        /**
         * GTKCardView attributes, indexed as 0 background, 1 caption, 2 hide caption,
         * 3 duration visible, 4 additional info visible.
         */
        public static final int[] GTKCardView = R.styleable.GTKCardView;

        private ViewStyleable() {
        }
    }
}
