package com.sellezo.getnim.api.model;

/**
 * Profile as the server sends it, and the request body of the account calls: Gson writes only
 * the fields that are set.
 */
public class User {

    /**
     * The field names are the JSON keys as written, hence the snake case.
     */
    private String
        id,
        email,
        password,
        new_password,
        token,
        created_at;
    /**
     * Boxed, so an absent field stays null rather than false, and null fields are left out when
     * written.
     */
    private Boolean verified;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getCreated_at() {
        return created_at;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNew_password(String new_password) {
        this.new_password = new_password;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
