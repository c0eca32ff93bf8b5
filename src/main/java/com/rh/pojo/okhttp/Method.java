package com.rh.pojo.okhttp;

/**
 * the method(GET or POST).
 */
public enum Method {
    /**
     * Only these two verbs exist; another HTTP method needs a new constant here.
     */
    GET,
    POST;
}
