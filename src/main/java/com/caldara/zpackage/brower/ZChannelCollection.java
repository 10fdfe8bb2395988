/*
 * Keeps two lists on storage through zObject2 under the key "channe": saved channel items and a
 * history of the last item opened per channel. Both lists put the newest entry first and drop an
 * older equal entry before re-adding. Each change loads the stored object, edits it and saves it
 * back. History reads go through a static cache that is refreshed from storage only after 500 ms.
 */
package com.caldara.zpackage.brower;

import com.caldara.terminal.io.zObject2;

import java.io.Serializable;
import java.util.ArrayList;

public class ZChannelCollection {
 /**
  * Cache for zGetHistory and the time it was last loaded; zHistoryAdd saves without updating
  * these, so its change shows only after the 500 ms window.
  */
 private static ZHistory sHistory = null;
 private static long lastHistoryMs = 0l;
  
  /**
   * Returns null, not an empty array, when nothing has been stored yet.
   */
  public static ZChannelItem[] zGetCollection(){
    ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, "channe");
    return  colle == null ? null : colle.mItems.toArray(new ZChannelItem[colle.mItems.size()]);
  }
  
  /**
   * Moves an item already present to the front instead of storing it twice.
   */
  public static void zCollectionAdd(ZChannelItem item){
    ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, "channe");
    if(colle == null)colle = new ZCollection();
    
    for(ZChannelItem it : colle.mItems){
      // Breaking right after remove ends the for-each loop, so its iterator never runs again after
      // the list has changed.
      if(it.equals(item)){colle.mItems.remove(it);break;}
    }
    
    colle.mItems.add(0, item);
    
    zObject2.zSave(colle, "channe");
  }
  
  public static void zCollectionDelete(ZChannelItem item){
    ZCollection colle = (ZCollection) zObject2.zLoad(ZCollection.class, "channe");
    // With nothing stored there is nothing to delete and nothing is saved.
    if(colle == null)return;
    
    for(ZChannelItem it : colle.mItems){
      if(it.equals(item)){colle.mItems.remove(it);break;}
    }
    
    zObject2.zSave(colle, "channe");
  }
  
  /**
   * The entry's own ids and title come from the channel and its secondary is null, so equals
   * treats two entries for the same channel as equal whatever their last item is. This keeps one
   * history entry per channel.
   */
  public static class ZChannelHistory extends ZChannelItem {
    private ZChannelItem mItem = null;
    private ZChannelHistory(ZAbsChannel ch, ZChannelItem item) {
      super(ch.zGetIds(), ch.zGetTitle(), null);
      mItem = item;
    }
    public ZChannelItem zGetLastItem(){return mItem;}

    private static final long serialVersionUID = -3530045335331688690L;
    
  }
  
  public static ZChannelHistory[] zGetHistory(){
    ZHistory history = sHistory;
    // reload from storage at most every 500 ms
    if(System.currentTimeMillis() - lastHistoryMs > 500){
      history = (ZHistory) zObject2.zLoad(ZHistory.class, "channe");
      sHistory = history;
      lastHistoryMs = System.currentTimeMillis();
    }
    return  history == null ? null : history.mItems.toArray(new ZChannelHistory[history.mItems.size()]);
  }
  
  public static void zHistoryAdd(ZAbsChannel ch, ZChannelItem item){
    // Records only channels with zIsEnd true, and only items that appear in the channel's own item
    // list by equals.
    if(ch == null || !ch.zIsEnd() || item == null)return;
    ZChannelItem[] items = ch.zGetChannelItems();
    if(items == null || items.length <= 0)return;
    
    boolean zIsHave = false;
    for(ZChannelItem it : items){
      if(it.equals(item)){zIsHave = true;break;}
    }
    if(!zIsHave)return;
    
    ZChannelHistory entry = new ZChannelHistory(ch, item);
    ZHistory history = (ZHistory) zObject2.zLoad(ZHistory.class, "channe");
    if(history == null)history = new ZHistory();
    
    // Removes the earlier entry for this channel so the new one at index 0 replaces it.
    for(ZChannelHistory hc : history.mItems){
      if(hc.equals(entry)){
        history.mItems.remove(hc);
        break;
      }
    }
  
    history.mItems.add(0, entry);
    
    // Keeps the 10 newest entries: with 11 after the insert, indices 0 to 9 are copied and the
    // oldest, at index 10, is dropped.
    final int MAX_HISTORY = 10;
    
    if(history.mItems.size() <= MAX_HISTORY ){
      zObject2.zSave(history, "channe");
    }else{
      ArrayList<ZChannelHistory> tmp = new ArrayList<ZChannelHistory>();
      for(int i = 0; i < MAX_HISTORY; i++){
        tmp.add(history.mItems.get(i));
      }
      history.mItems.clear();
      history.mItems.addAll(tmp);
      zObject2.zSave(history, "channe");
    }
  }
    
  
  static class ZHistory implements Serializable{
    private static final long serialVersionUID = 4025854769627709672L;
    private final ArrayList<ZChannelHistory> mItems = new ArrayList<ZChannelHistory>();
  }
  
  static class ZCollection implements Serializable{
    private static final long serialVersionUID = 365801375133376482L;
    private final ArrayList<ZChannelItem> mItems = new ArrayList<ZChannelItem>();
  }
}
