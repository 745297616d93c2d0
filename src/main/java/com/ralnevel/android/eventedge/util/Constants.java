package com.ralnevel.android.eventedge.util;

/**
 * Constants and enums shared by the modules. The String constants named *_KEY / *_TERM / *_URL
 * at the top level are setting names looked up through EventSettings / SocialSettings.
 */
public class Constants {

    /** The "no date yet" value of the incremental sync cursors. */
    public static final String EMPTY_DATE_STR = "0000-00-00 00:00:00";

    /** social_settings names. */
    public static final String FB_PAGE_URL = "fb_page_url";
    public static final String TWITTER_CONSUMER_KEY = "twitter_consumer_key";
    public static final String TWITTER_SECRET_KEY = "twitter_consumer_secret";
    public static final String TWITTER_SEARCH_TERM = "twitter_search_term";
    public static final String TWITTER_ADMIN_TERM = "twitter_admin_term";
    public static final String TWITTER_POST_TERM = "twitter_post_term";

    /** event_settings names. */
    public static final String SNOWSHOW_APP_KEY = "snow_shoe_app_key";
    public static final String SNOWSHOW_APP_SCRET_KEY = "snow_shoe_app_secret";

    /** Beacon region UUID; replaced by the event setting beacon_proximity_id. */
    public static String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    public static class Api {
        public static class SignUp {
            /** Values of the config "login_type" and of the app_login request field. */
            public static final String APP_LOGIN_PRE = "pre";
            public static final String APP_LOGIN_POST = "post";
        }
    }

    public static class Facebook {
        public static final String KEY_IS_FACEBOOK_LOGIN = "facebook_is_login";
    }

    public static class LinkedIn {
        public static final String KEY_LINKEDIN_IS_LINKED_LOGIN = "linkedin_is_login";
        public static final String KEY_LINKEDIN_TOKEN = "linkedin_token";
        public static final String KEY_LINKEDIN_SECRET = "linkedin_secret";
        /** The app's LinkedIn client identity (none is registered for this build). */
        public static final String LINKEDIN_CONSUMER_KEY = "eventedge";
        public static final String LINKEDIN_CONSUMER_SECRET = "eventedge";
    }

    public static class Twitter {
        public static final String ARG_IS_NEW_TWEET = "arg_is_new_tweet";
    }

    /** Size limits of uploaded pictures, in pixels. */
    public static class UploadImage {
        public static final int mDstWidth = 800;
        public static final int mDstHeight = 800;
        public static final int mThumbImageDimension = 200;
    }

    public enum AREA_GUIDE_CATEGORY {
        ALL, YELP_ONLY
    }

    public enum AppLoginType {
        Pre, Post
    }

    /** The ordinal is the value of event_master.login_type. */
    public enum EventLoginType {
        NoLogin, LoginOptional, LoginRequired
    }

    public enum FeedAction {
        ADD, EDIT, REPLY, DELETE
    }

    public enum ListTab {
        All, Featured, Favorited
    }

    public enum Load {
        New, Top, Bottom
    }

    public enum TransitionFrom {
        Dashboard, EventList
    }

    public enum Share {
        ComposeMessage
    }
}
