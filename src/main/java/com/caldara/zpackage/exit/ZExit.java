/*
 * Sends an exit package on a background thread through zCommStation. The caller waits only a short
 * time for that thread to finish.
 */
package com.caldara.zpackage.exit;

import android.content.Context;

import com.caldara.zpackage.base.zCommStation;

public class ZExit {
  public static void zExited(Context context){
    ExitThread exitThread = new ExitThread(context);
    try {
      exitThread.start();
      // Waits at most 100 ms; after that zExited returns and the thread may still be sending.
      exitThread.join(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }
  
  static class ExitThread extends Thread{
    private final Context mContext;
    public ExitThread(Context context) {
      mContext = context;
    }
    
    @Override
    public void run() {
      // The station is released after one send, so each exit opens its own station.
      zCommStation station = new zCommStation(mContext, new zExit_V1());
      station.zSendPackage();
      station.zRelease();
      try {
        sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
  }
}
