/*
 * Exposes the app's custom permission name as a string constant for code.
 */
package com.veltarel.school;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.kps.permission.C2D_MESSAGE";
  }
}
