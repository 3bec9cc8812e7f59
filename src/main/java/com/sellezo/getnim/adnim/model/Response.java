/*
 * Holds an API reply: a code plus a payload that callers read either as a string or as a Gson map.
 */
package com.sellezo.getnim.adnim.model;

import com.google.gson.internal.LinkedTreeMap;

public class Response {
    private String code;
    private Object data;

    public String getCode() {
        return code;
    }

    /**
     * Both getters cast blindly, so reading the wrong shape throws ClassCastException.
     */
    public String getStringData() {
        return (String) data;
    }

    public LinkedTreeMap<String, String> getData() {
        return (LinkedTreeMap<String, String>) data;
    }
}
