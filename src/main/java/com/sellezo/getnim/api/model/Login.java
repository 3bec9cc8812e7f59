/*
 * Holds the request body for the authenticate call; Gson serializes the device_id and language
 * fields under those exact names.
 */
package com.sellezo.getnim.api.model;

public class Login {
    
    String
        device_id,
        language;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
