/*
 * Plain holder pairing a title with a contact list that starts empty.
 */
package com.zendenix.jink.model;

import java.util.ArrayList;

public class ContactGroup {
    public String                title;
    public ArrayList<ContactInfo> contactInfoList = new ArrayList<>();

    public ContactGroup(){

    }


}
