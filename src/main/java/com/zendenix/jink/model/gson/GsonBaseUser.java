/*
 * A read-only Gson model: Gson fills the private fields from the named JSON keys, and the getters
 * return them, with null for any key that is absent.
 */
package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * User fields shared by user entries in replies: "id", "name", "phone".
 */
public class GsonBaseUser {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("phone")
    @Expose
    private String phone;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
