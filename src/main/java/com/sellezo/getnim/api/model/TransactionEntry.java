/*
 * One element of the transactions array that Gson fills; amount arrives as an int and the other
 * fields stay strings.
 */
package com.sellezo.getnim.api.model;

public class TransactionEntry {

    /**
     * The snake_case names must match the JSON keys exactly, since no field carries a naming
     * annotation.
     */
    private String
        direction,
        info,
        created_at;
    private int
        amount;

    public String getDirection() {
        return direction;
    }

    public String getInfo() {
        return info;
    }

    public int getAmount() {
        return amount;
    }

    public String getCreated_at() {
        return created_at;
    }
}
