/*
 * Plain channel whose ids, version, title, end flag and items are all given by the caller and
 * passed to ZAbsChannel unchanged.
 */
package com.caldara.zpackage.brower;

import java.util.List;

public class ZChannelCommon extends ZAbsChannel {

  public ZChannelCommon(int[] ids, long version, String title, boolean isEnd,
      List<ZChannelItem> items) {
    super(ids, version, title, isEnd, items);
  }

  private static final long serialVersionUID = -523862218661256302L;

  
}
