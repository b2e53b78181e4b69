/*
 * Holds the app's custom permission name as a string constant.
 */
package com.belnedor.beta;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.belnedor.beta.permission.JPUSH_MESSAGE";
  }
}
