/*
 * Holds the request body for the prize call, which carries one integer amount.
 */
package com.sellezo.getnim.api.model;

public class Prize {

    int amount;

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
