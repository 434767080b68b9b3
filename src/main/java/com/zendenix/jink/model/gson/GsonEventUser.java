/*
 * Adds a Gson-mapped integer "present" field to the base user model; isPresent returns that raw
 * int.
 */
package com.zendenix.jink.model.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GsonEventUser extends GsonBaseUser {

    @SerializedName("present")
    @Expose
    private int present;


    public int isPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }
}
