/*
 * Packages a list of channel items as a finished channel (isEnd true) with no ids, holding
 * book-update results.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;

public class ZBooksUpdateChannel extends ZAbsChannel {

  private static final long serialVersionUID = -1238842110414989963L;

  public ZBooksUpdateChannel(long version, String title,
      ArrayList<ZChannelItem> items) {
    super(null, version, title, true, items);
  }

 

}
