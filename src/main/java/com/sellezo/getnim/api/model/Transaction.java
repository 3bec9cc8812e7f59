package com.sellezo.getnim.api.model;

/**
 * Request body of a send: the amount in lunas, the type "address" or "user", and the recipient's
 * address or email.
 */
public class Transaction {

    String
        password,
        type,
        recipient;
    /**
     * Whole lunas only. Gson writes the field names as the request's keys.
     */
    int amount;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
}
