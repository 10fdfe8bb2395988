/*
 * Serializable channel entry with ids, a title and a secondary text. Equality compares all three
 * fields by value, and the title can carry a numeric prefix.
 */
package com.caldara.zpackage.brower;

import java.io.Serializable;

public class ZChannelItem implements Serializable, Cloneable{
  private static final long serialVersionUID = -1569228399072941775L;
   private final int[] ids;
   private final String title;
   private final String secondary;
  
  public ZChannelItem(int[] ids, String title, String secondary){
    if(ids != null){
       // Stores a copy so later changes to the caller's array do not alter this item; getIds
       // returns this stored array itself.
       this.ids = ids.clone();
    }else{
       this.ids = null;
    }
    this.title = title;
    this.secondary = secondary;
  }

  public int[] getIds() {
    return ids;
  }

  public String getTitle() {
    return title;
  }
  
  /**
   * Strips a leading number and dash: "12-Intro" gives "Intro". For "abc-Intro" the parse fails, a
   * stack trace is printed and the whole title is returned. "-Intro" has the dash at 0 and stays
   * unchanged.
   */
  public String getSimpleTitle(){
    String text = title;
    if(text != null){
      int pos = text.indexOf('-');
      if(pos > 0){
        try {
          Integer.parseInt(text.substring(0, pos));
          text = text.substring(pos+1);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return text;
  }
  
  /**
   * Reads the same numeric prefix that getSimpleTitle strips: "12-Intro" gives 12, and a title
   * with no number before the dash gives 0.
   */
  public int zGetTitleIndex(){
    int i = 0;
    String text = title;
    if(text != null){
      int pos = text.indexOf('-');
      if(pos > 0){
        try {
          i = Integer.parseInt(text.substring(0, pos));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return i;
  }

  public String getSecondary() {
    return secondary;
  }
  
  @Override
  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  @Override
  public boolean equals(Object o) {
    if(o != null && o instanceof ZChannelItem){
      if(o == this)return true;
      ZChannelItem item = (ZChannelItem) o;
     
      if((ids != null && item.ids != null)){
        if(ids.length != item.ids.length)return false;
        for(int i = 0; i < ids.length; i++){
          if(ids[i] != item.ids[i])return false;
        }
      }else if(ids != null || item.ids != null){
        return false;
      }
      
      if( (title != null && item.title != null)){
        if(!title.equals(item.title))return false;
      }else if(title != null || item.title != null){
        return false;
      }
      
      if( (secondary != null && item.secondary != null)){
        return secondary.equals(item.secondary);
      }else if(secondary != null || item.secondary != null){
        return false;
      }else{
        return true;
      }
    }else{
      return false;
    }
  }
}
