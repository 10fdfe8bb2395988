/*
 * Channel for recommended items, identified by the fixed ids {0, 1}, with an empty title and isEnd
 * false.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZChannelRecommend extends ZAbsChannel {
  private static final long serialVersionUID = -6046747799861980310L;
/**
 * Public array shared by every instance and passed straight to ZAbsChannel.
 */
public final static int[] IDS = {0, 1};
  
  public ZChannelRecommend(long version, ArrayList<ZChannelItem> items){
    super(IDS, version, "", false, items);
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
