/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.galleno.android.oldwine;

/** 自动生成的常量。 不要手工修改！ */
public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.galleno.android.oldwine.permission.JPUSH_MESSAGE";
  }
}
