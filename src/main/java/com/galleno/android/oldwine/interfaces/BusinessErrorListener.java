/*
 * Callback for a failed business operation, given a numeric code and message.
 */
package com.galleno.android.oldwine.interfaces;

public interface BusinessErrorListener {
  
  public void onBusinessError(int code,String msg);
}
