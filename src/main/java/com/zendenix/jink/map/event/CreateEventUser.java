package com.zendenix.jink.map.event;

import com.zendenix.jink.map.contact.AllContactUser;

/**
 * A person that can be invited to a new event, from the stored users or the address book: the
 * old version's name for a contact-picker row.
 */
public class CreateEventUser extends AllContactUser {
}
