/*
 * Holds the app's custom cloud-to-device messaging permission name as a constant.
 */
package com.zendenix.jink;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.zendenix.jink.permission.C2D_MESSAGE";
  }
}
