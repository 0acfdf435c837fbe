package com.galleno.android.oldwine;

/** 自动生成的常量。 不要手工修改！ */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
