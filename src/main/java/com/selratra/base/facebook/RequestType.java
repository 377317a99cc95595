package com.selratra.base.facebook;

/**
 * The kinds of request FacebookBean keeps pending, compared by reference and saved in its Bundle.
 */
public class RequestType {
    /**
     * These values are also the strings saved in the Bundle, so renaming one changes saved state.
     */
    public static final String NONE = "NONE";
    public static final String LOGIN = "LOGIN";
    public static final String GET_UNAUTHORIZED_FRIENDS = "GET_UNAUTHORIZED_FRIENDS";
    public static final String GET_REQUEST_ID = "GET_REQUEST_ID";
    public static final String SEND_INVITE = "SEND_INVITE";
    public static final String SHARE_FEED = "SHARE_FEED";
}
