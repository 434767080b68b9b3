/*
 * Callbacks the invite detail view offers its presenter: layout choice, refreshes of name, phone,
 * country and avatar, and the typed country code.
 */
package com.zendenix.jink.map.invite;

public interface InviteDetailViewInterface
{
    void initContactbookUI();
    void initRecentUI();
    void initKeypadUI();
    void isOneNumber(boolean isOne);

    void updateNameText();
    void hasPlusSign(boolean hasPlus);
    void updateCountryCodeText();
    void updateCountryFlag();
    void updatePhoneText(String phone);
    String getCountryCodeText();
    void updateAvatarView();
}
