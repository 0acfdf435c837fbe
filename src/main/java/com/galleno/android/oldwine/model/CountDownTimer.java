/*
 * Counts down a number of seconds on a TextView. It ticks once a second on the main handler and
 * shows the prefix followed by day, hour, minute and second parts. When the count passes zero, the
 * label is hidden and the subclass's onFinish runs. stop() stops further ticks, but a tick already
 * posted still runs once.
 */
package com.galleno.android.oldwine.model;

import android.view.View;
import android.widget.TextView;

import com.galleno.android.oldwine.App;

public abstract class CountDownTimer {
  
  private long second;
  private long minute;
  private long hour;
  private long day;
  
  private TextView tv;
  private StringBuilder sb;
  private String prefix;
  private boolean stop;
  
  public CountDownTimer(long countdownSecond,TextView timeCountlabel,String prefixInfo) {
    tv = timeCountlabel;
    prefix = prefixInfo;
    if(countdownSecond > 0) {
      sb = new StringBuilder();
      tv.setVisibility(View.VISIBLE);
      // Splits the total, e.g. 90061 seconds gives second 1, minute 1, hour 1, day 1.
      second = countdownSecond % 60;
      minute = countdownSecond / 60 % 60;
      hour = countdownSecond / 60 / 60 % 24;
      day = countdownSecond / 60 / 60 /24;
      displayTime();
      tick();
    }else {
      // A zero or negative count hides the label and never ticks, so onFinish is not called.
      tv.setVisibility(View.GONE);
    }
  }
  
  private void displayTime(){
    sb.delete(0, sb.length());
    sb.append(prefix);
    // hasData latches: once a larger unit appears, every smaller unit follows even at zero, e.g. 1
    // day 0 hours 5 minutes reads 1天0时5分0秒.
    boolean hasData = day > 0;
    if(hasData) {
      sb.append(day).append("天");
    }
    hasData |= hour > 0;
    if(hasData) {
      sb.append(hour).append("时");
    }
    hasData |= minute > 0; 
    if(hasData) {
      sb.append(minute).append("分");
    }
    hasData |= second > 0;
    if(hasData) {
      sb.append(second).append("秒");  
      tv.setText(sb.toString());
    }
  }
  
  private void tick(){
    // The flag is checked only here, before the next tick is posted.
    if(!stop) {
      App.getSuite().getMainHandler().postDelayed(new Runnable() {
        
        @Override
        public void run() {
          second--;
          // Borrows like a clock: 0 seconds rolls to 59 and takes a minute, and so on up to days;
          // onFinish runs on the tick after everything reaches zero.
          if(second < 0) {
            second = 59;
            minute--;
            if(minute < 0) {
              minute = 59;
              hour--;
              if(hour < 0) {
                hour = 23;
                day--;
                if(day < 0) {
                  tv.setVisibility(View.GONE);
                  onFinish();
                  return;
                }
              }
            }
          }
          displayTime();
          tick();
        }
      }, 1000);
    }
  }
  
  protected abstract void onFinish();

  public void stop() {
    stop = true;
  }
  
}
