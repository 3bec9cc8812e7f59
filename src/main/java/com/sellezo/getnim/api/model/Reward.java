/*
 * Holds the request body for the reward call, which carries a single type string.
 */
package com.sellezo.getnim.api.model;

public class Reward {

    String type;

    public void setType(String type) {
        this.type = type;
    }
}
