/*
 * Holds one list section: a literal title or a string resource id, plus its contacts.
 */
package com.zendenix.jink.map.contact;

import java.util.ArrayList;

public class AllContactGroup {
  public String title;
  public int titleResource;
  
  public ArrayList<AllContactUser> contactUserArrayList = new ArrayList<AllContactUser>();
  
  public AllContactGroup() {
    title = null;
  }

}
