/*
 * Request/response package for fetching book updates: the client fills the request with
 * zClientSet, the package is exchanged through the ZPackage machinery, and the reply's version and
 * items are then read with the zClientGet methods. ZReq and ZResp each write and read their fields
 * in one fixed order, so the write and read sides of each must change together.
 */
package com.caldara.zpackage.brower;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ZBooksUpdate_V1 extends ZPackage {
  final ZReq mZReq = new ZReq();
  final ZResp mZResp = new ZResp();
  public static final String NAME = "ZBooksUpdate_V1";
  
  /**
   * Values accepted for the request's mType; ZReq starts with TYPE_DAY when zClientSet has not
   * been called.
   */
  public static final int TYPE_DAY = 1, TYPE_LASTEST = 2, TYPE_YESTERDAY = 3;
  @Override
  public String zGetPackageName() {
    return NAME;
  }

  @Override
  public ZRequest zGetRequestPackage() {
    return mZReq;
  }

  @Override
  public ZResponse zGetResponsePackage() {
    return mZResp;
  }
  
  /**
   * Only fills the request fields; mMax_items keeps its default of 100.
   */
  public void zClientSet(long version, int type, int[][] idss){
    mZReq.mVersion = version;
    mZReq.mType = type;
    mZReq.mIdss = idss;
  }
  
  /**
   * Returns -1 and null items until a response has been deserialized successfully.
   */
  public long zClientGetVersion(){
    return mZResp.mVersion;
  }
  
  public ZItem[] zClientGetItems(){
    return mZResp.mItems;
  }

  class ZReq extends ZRequest {
    long mVersion = -1;
    int mType = TYPE_DAY;
    int[][] mIdss = null;
    int mMax_items = 100;
    @Override
    public boolean zSerialize(ObjectOutputStream dos) {
      boolean flag = false;
      try {
        dos.writeLong(mVersion);
        dos.writeInt(mType);
        dos.writeInt(mMax_items);
        dos.writeObject(mIdss);
        flag = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return flag;
    }

    @Override
    public boolean zDeserialize(ObjectInputStream dis) {
      // Any failure, including a bad cast or a missing class, yields false, and the fields read
      // before the failure keep their new values.
      boolean flag = false;
      try {
        mVersion = dis.readLong();
        mType = dis.readInt();
        mMax_items = dis.readInt();
        mIdss = (int[][])dis.readObject();
        flag = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return flag;
    }
  }

  class ZResp extends ZResponse {
    long mVersion = -1;
    ZItem[] mItems = null;

    @Override
    public boolean zSerialize(ObjectOutputStream dos) {
      boolean flag = false;
      try {
        dos.writeLong(mVersion);
        dos.writeObject(mItems);
        flag = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
      return flag;
    }

    /**
     * Mirrors zSerialize: the version long first, then the item array as one object.
     */
    @Override
    public boolean zDeserialize(ObjectInputStream dis) {
      boolean flag = false;
      try {
        mVersion = dis.readLong();
        mItems = (ZItem[])dis.readObject();
        flag = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return flag;
    }
  }
  
  /**
   * Serializable so a whole ZItem[] can travel through writeObject.
   */
  public static class ZItem implements Serializable {

    private static final long serialVersionUID = -277005034963527090L;
    public final int[] Ids;
    public final String Name , Introduction;

    public ZItem(int ids[], String name, String introduction) {
      Ids = ids;
      Name = name;
      Introduction = introduction;
    }


  }

}
