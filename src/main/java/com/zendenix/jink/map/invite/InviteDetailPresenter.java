/*
 * Defines the presenter operations for the invite detail screen: loading contact data from the
 * arguments, choosing a phone number and country, sending the invite and handling its reply.
 */
package com.zendenix.jink.map.invite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zendenix.jink.model.ContactInfo;

public interface InviteDetailPresenter {

    void initData(FragmentActivity act, Bundle bundle);

    void initUI();

    ContactInfo getUserContactInfo();

    void setPhone(String phoneNumber);

    void sendJink();

    void recheckPhoneLayoutUI();

    /**
     * Receives the obj field of the backend message that reports a created meet.
     */
    void updateCallbackUserInfo(Object obj);

    void setCountryInfo(String countryName);

    int getCountryCode();

    String getCountryName();

    String getName();

    Bitmap getAvatar();

    String getPhone();

    boolean isCorrectPhoneNumber(String countryCode);

    void showFirstJinkDialog(FragmentActivity activity);

}
