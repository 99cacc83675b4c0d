package de.garvatia.cui;

import com.porsche.cn.goodtoknow.R;

/**
 * Resource ids used by the chat views; each one is the app's R entry of the same name.
 */
public final class CuiResources {

    public static final class Layout2 {
        public static final int bubble_selection = R.layout.bubble_selection;
        public static final int bubble_query = R.layout.bubble_query;
        public static final int bubble_loading = R.layout.bubble_loading;
        public static final int bubble_info = R.layout.bubble_info;
        public static final int bubble_intro = R.layout.bubble_intro;
        public static final int bubble_text = R.layout.bubble_text;
    }

    public static final class layout {
        public static final int selectable_content = R.layout.selectable_content;
        public static final int selectable_image = R.layout.selectable_image;
        public static final int selectable_image_large = R.layout.selectable_image_large;
        public static final int selectable_movie_large = R.layout.selectable_movie_large;
    }

    public static final class id {
        public static final int title = R.id.title;
        public static final int subtitle = R.id.subtitle;
        public static final int preview = R.id.preview;
        public static final int imageViewer = R.id.imageViewer;
        public static final int thumbBackground = R.id.thumbBackground;
        public static final int duration = R.id.duration;
    }

    public static final class Id {
        public static final int rootLayout = R.id.rootLayout;
        public static final int body = R.id.body;
        public static final int title = R.id.title;
        public static final int examplesLayout = R.id.examplesLayout;
        public static final int leftDot = R.id.leftDot;
        public static final int centerDot = R.id.centerDot;
        public static final int rightDot = R.id.rightDot;
        public static final int textLayout = R.id.textLayout;
        public static final int text = R.id.text;
        public static final int contentLayout = R.id.contentLayout;
    }

    public static final class Style {
        public static final int LinkText = R.style.LinkText;
    }
}
