/*
 * Request body for the reward call, carrying only an integer type.
 */
package com.sellezo.getnim.adnim.model;

public class Reward {

    int type;

    public Reward() {
    }

    public void setType(int type) {
        this.type = type;
    }
}
