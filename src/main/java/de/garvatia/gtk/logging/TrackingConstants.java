/*
 * Holds the tracking codes as int constants, one nested holder class per dimension (event type,
 * target, label, doc type, area, category, origin, detail, message event), plus the actions as an
 * enum. Each int holder starts at DEFAULT = 1 and counts up with no gaps, checked here constant by
 * constant. Some codes carry two spellings of one name with the same value, so whichever spelling
 * a caller uses, the stored code is the same and the two cannot be told apart later.
 */
package de.garvatia.gtk.logging;

/**
 * Codes of the usage events that EventLogger stores. The int codes start at 1 (EventLogger stores
 * code - 1, and 0 selects the group's DEFAULT); TrackingAction is stored by its ordinal.
 */
public final class TrackingConstants {

    /**
     * The private constructor keeps the outer class from being instantiated; only its nested
     * constants are meant to be used.
     */
    private TrackingConstants() {
    }

    public static final class EventType {
        /**
         * Stored as 0, the value that selects the default.
         */
        public static final int DEFAULT = 1;
        public static final int Action = 2;
        public static final int CAR_SELECTION = 3;
        public static final int CLICK = 4;
        public static final int COMPLETED = 5;
        public static final int Connect = 6;
        public static final int DELETE = 7;
        public static final int DOWNLOAD = 8;
        public static final int DealerSearch = 9;
        public static final int DownloadError = 10;
        public static final int DownloadSuccess = 11;
        public static final int ERROR = 12;
        public static final int FAQ = 13;
        public static final int Home = 14;
        public static final int INVALID = 15;
        public static final int IPIC = 16;
        public static final int Interaction = 17;
        public static final int LOAD = 18;
        public static final int ModelChooser = 19;
        public static final int NAVIGATION = 20;
        public static final int PACKAGE = 21;
        public static final int PACKAGE_STATUS = 22;
        public static final int START = 23;
        public static final int SYSTEM = 24;
        public static final int Tabbar = 25;
        public static final int USE = 26;
        /**
         * USER_ACTION and UserAction share 27, so events logged under either spelling are the same
         * event.
         */
        public static final int USER_ACTION = 27;
        public static final int UserAction = 27;
        public static final int UserInteraction = 28;
        public static final int VIDEO = 29;
    }

    /**
     * Stored by ordinal, so None is 0 and SuccDL is 15. Inserting or reordering a constant
     * anywhere but the end shifts every later value and changes the meaning of stored events.
     */
    public enum TrackingAction {
        None, DelBookmark, Delete, DownloadConnectService, EnterText, FullScreen,
        LoadPictureService, Locate, OpenConnectVideo, OpenVideoAnimation, OpenVideoClip, Select,
        SetBookmark, StartDL, StopClip, SuccDL, Update, UsePictureService
    }

    /**
     * Codes run from 1 to 33. BUTTON and Button share 3, CONNECT_SERVICE and ConnectService share
     * 10, and CONTENT and Content share 11.
     */
    public static final class TrackingTarget {
        public static final int DEFAULT = 1;
        public static final int Animation = 2;
        public static final int BUTTON = 3;
        public static final int BookmarkList = 4;
        public static final int Bookmarks = 5;
        public static final int BookmarksButton = 6;
        public static final int Button = 3;
        public static final int CAR_CAROUSEL = 7;
        public static final int CAR_SELECTION = 8;
        public static final int CLIP = 9;
        public static final int CONNECT_SERVICE = 10;
        public static final int CONTENT = 11;
        public static final int CONTENT_PACKAGE = 12;
        public static final int ConnectService = 10;
        public static final int ConnectServices = 13;
        public static final int ConnectVideo = 14;
        public static final int Content = 11;
        public static final int DEALER_SEARCH = 15;
        public static final int DealerList = 16;
        public static final int Entry = 17;
        public static final int FAQ_ENTRY = 18;
        public static final int Faq = 19;
        public static final int IPIC = 20;
        public static final int LIST_GROUP = 21;
        public static final int LOCATE_DEALER = 22;
        public static final int MY_CONTENT = 23;
        public static final int ModelDialog = 24;
        public static final int MovieClip = 25;
        public static final int NAVIGATION = 26;
        public static final int OVERVIEW = 27;
        public static final int PICTURE_SERVICE = 28;
        public static final int PLAYER = 29;
        public static final int Search = 30;
        public static final int TIPS = 31;
        public static final int VIDEO_CARD = 32;
        public static final int VideoAnimation = 33;
    }

    /**
     * Codes run from 1 to 35. The spelling pairs DEFAULT/Default (1), FAQ_QUESTION/FaqQuestion
     * (15), IPIC/Ipic (17) and NAVIGATION/Navigation (22) each map to one code.
     */
    public static final class EventLabel {
        public static final int DEFAULT = 1;
        public static final int ALERT_LINK = 2;
        public static final int BookmarksHome = 3;
        public static final int CLIP_LINK = 4;
        public static final int CONNECT_SERVICE = 5;
        public static final int ConnectDelete = 6;
        public static final int ConnectFaq = 7;
        public static final int ConnectServiceVideo = 8;
        public static final int ConnectServices = 9;
        public static final int ConnectVideo = 10;
        public static final int DYK = 11;
        public static final int DealerName = 12;
        public static final int Default = 1;
        public static final int Details = 13;
        public static final int DidYouKnow = 14;
        public static final int FAQ_QUESTION = 15;
        public static final int FULL_SCREEN = 16;
        public static final int FaqQuestion = 15;
        public static final int IPIC = 17;
        public static final int IndexHit = 18;
        public static final int Ipic = 17;
        public static final int MODEL_NAME = 19;
        public static final int Main = 20;
        public static final int ModelInfo = 21;
        public static final int NAVIGATION = 22;
        public static final int Navigation = 22;
        public static final int OpenBookmarks = 23;
        public static final int PACKAGE_ID = 24;
        public static final int PlayMovieClip = 25;
        public static final int PlayVideoAnimation = 26;
        public static final int PracticalTip = 27;
        public static final int SCREENSAVER = 28;
        public static final int Search = 29;
        public static final int ServicePackage = 30;
        public static final int TIPS = 31;
        public static final int VIDEO_FILE = 32;
        public static final int Video = 33;
        public static final int VideoAnimation = 34;
        public static final int VideoClip = 35;
    }

    /**
     * With DEFAULT as its only code, this group always stores 0; the same holds for Area and
     * TrackingMessageEvent.
     */
    public static final class DocType {
        public static final int DEFAULT = 1;
    }

    public static final class Area {
        public static final int DEFAULT = 1;
    }

    public static final class TrackingCategory {
        public static final int DEFAULT = 1;
        /**
         * Stored as 1 under the code - 1 rule.
         */
        public static final int CONTENT = 2;
    }

    public static final class TrackingOrigin {
        public static final int DEFAULT = 1;
        public static final int CONTENT_VIEW = 2;
    }

    public static final class TrackingDetail {
        public static final int DEFAULT = 1;
        public static final int CONTENT = 2;
        public static final int IPIC = 3;
        /**
         * Stored as 3; IPIC is stored as 2.
         */
        public static final int VIDEO_CLIP = 4;
    }

    public static final class TrackingMessageEvent {
        public static final int DEFAULT = 1;
    }
}
