/*
 * Channel for latest items, identified by the fixed ids {0, 0}, with an empty title and isEnd
 * false.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZChannelLatest extends ZAbsChannel {
  private static final long serialVersionUID = -3162045379347035341L;
  /**
   * Public array shared by every instance and passed straight to ZAbsChannel.
   */
  public static final int[] IDS = {0, 0};

  public ZChannelLatest(long version, ArrayList<ZChannelItem> items) {
    super(IDS, version, "", false, items);
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


}
