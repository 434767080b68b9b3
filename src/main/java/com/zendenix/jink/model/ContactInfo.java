/*
 * Plain holder for a contact's name, phone numbers and linked user; phoneNumbers starts null.
 */
package com.zendenix.jink.model;

import com.zendenix.jink.model.dao.UserTable;

import java.util.ArrayList;

public class ContactInfo {
    public String name = null;
    public ArrayList<String> phoneNumbers;
    public UserTable userTable = null;

    public ContactInfo() {

    }
}
