/*
 * Generic reply that Gson fills with a code string and untyped data, which callers read as text or
 * as a map.
 */
package com.sellezo.getnim.api.model;

import com.google.gson.internal.LinkedTreeMap;

public class Response {

    private String code;
    private Object data;

    public String getCode() {
        return code;
    }

    /**
     * Throws NullPointerException when the reply had no data field.
     */
    public String getStringData() { return data.toString(); }

    public LinkedTreeMap<String, Object> getData() {
        // This unchecked cast holds only when the data was a JSON object, which Gson parses into a
        // LinkedTreeMap; a string or array here throws ClassCastException.
        return (LinkedTreeMap<String, Object>) data;
    }
}
