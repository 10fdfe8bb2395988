/*
 * Defines the payment sync package and its data types. The request carries two version numbers and
 * the pending PayAction list, each an order string plus an action code. The response carries the
 * server's version numbers, the MMInfo credentials and the available products as OrderInfo. Each
 * side writes two longs, then arrays through Java object serialization, and reads them back in the
 * same order. The action codes here are the same values stored by ZPayLog.
 */
package com.caldara.zpackage.payment;

import com.caldara.zpackage.base.ZPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ZPay_V3 extends ZPackage {
    public static final String NAME = "ZPay_V3";
    
    public static final int ZACTION_APPLY=0;//底账申请
    public static final int ZACTION_SUCCES=1;//支付成功
    public static final int ZACTION_CANNCEL=2;//支付取消
    
    /**
     * Kept well apart from 0 to 2 so success-by-MM records can be told from ordinary successes.
     */
    public static final int ZACTION_SUCCES_MM=1001;//移动MM直接返回成功
	
    static class PayAction implements Serializable{
		private static final long serialVersionUID = 5485168150466990729L;
		final String order;//订单
    	final int action;//那种类型的操作,ZACTION_开头
		public PayAction(final String order,final int action){
		    this.order=order;
		    this.action=action;
		}
	}
	public static class OrderInfo implements Serializable{
		private static final long serialVersionUID = 1071048027628641545L;
		public final String order;//订单
		public final String tn;//流水单号
		public final String productId;//商品产品ID
		/**
		 * Price in fen, hundredths of a yuan; for example 600 means 6.00.
		 */
		public final int money_fen;//价格，分为单位
		public final String name;//名字
		public final String desc1;//商品描述1
		public final String desc2;//商品描述2
		public final OrderInfoMM mMM;//移动mm扩展
		
		public OrderInfo(final String order,final String tn,
				final String id,final int fen,
				final String name,final String dc1,
				final String dc2,final OrderInfoMM mm){
		    this.order=order;
		    this.tn=tn;
		    this.productId=id;
		    this.money_fen=fen;
		    this.name=name;
		    this.desc1=dc1;
		    this.desc2=dc2;
		    this.mMM=mm;
		}
	}
	public static class OrderInfoMM implements Serializable{
		
		private static final long serialVersionUID = 6931048738970812418L;
		
		public final String paycode;//移动MM注册支付代码
		
		public final String exdata;//移动MM注册数据
		
		public OrderInfoMM(final String pcode,final String exd){
			paycode=pcode;
			exdata=exd;
		}
	}
	public static class MMInfo implements Serializable{
		private static final long serialVersionUID = 5320861689762138225L;
		public final String appId;//移动MM注册码
	    public final String appKey;//移动MM注册码
		public MMInfo(final String aid,final String akey){
			appId=aid;appKey=akey;
		}
	}
	
	class ZRe extends ZRequest{
	    /**
	     * ZProductAction copies the server's values into both request versions after each
	     * successful reply and compares them to decide whether to replace its product list.
	     */
	    long mVersion=0;//价格的版本号
	    long mVersion2=0;//其他的一些配置版本
	    PayAction[] mActions=null;
	   
		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			boolean bRet=false;
			
			try {
				dos.writeLong(mVersion);
				dos.writeLong(mVersion2);
				// The array may be null; writeObject then writes a null reference, which reads
				// back as null.
				dos.writeObject(mActions);
				bRet=true;
			} catch (IOException e) {
				bRet=false;
				e.printStackTrace();
			}
			
			return bRet;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			boolean bRet=false;
			try {
				mVersion=dis.readLong();
				mVersion2=dis.readLong();
				// Catching Exception also covers ClassNotFoundException and a failed cast; any of
				// these makes the read return false.
				mActions=(PayAction[])dis.readObject();
				bRet=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}
    };
    
    class ZRes extends ZResponse{
    	long mVersion=-1;//价格的版本号
    	long mVersion2=-1;//其他的一些配置版本
	    MMInfo mm=null;//移动的注册码
	    OrderInfo[] mOrderInfo=null;//所有可用的商品
		@Override
		public boolean zSerialize(ObjectOutputStream dos) {
			boolean bRet=false;
			
			try {
				dos.writeLong(mVersion);
				dos.writeLong(mVersion2);
				// Order here (versions, then MMInfo, then products) must match zDeserialize below.
				dos.writeObject(mm);
				dos.writeObject(mOrderInfo);
				bRet=true;
			} catch (IOException e) {
				bRet=false;
				e.printStackTrace();
			}
			
			return bRet;
		}

		@Override
		public boolean zDeserialize(ObjectInputStream dis) {
			boolean bRet=false;
			try {
				mVersion=dis.readLong();
				mVersion2=dis.readLong();
				mm=(MMInfo)dis.readObject();
				mOrderInfo=(OrderInfo[])(OrderInfo[])dis.readObject();
				bRet=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}
		
    };
	
    /**
     * One request and one response object per package, reused on every send.
     */
    final ZRe mZRe=new ZRe();
    final ZRes mZRes=new ZRes();
    
    
	@Override
	public String zGetPackageName() {
		return NAME;
	}

	@Override
	public ZRequest zGetRequestPackage() {
		return mZRe;
	}

	@Override
	public ZResponse zGetResponsePackage() {
		return mZRes;
	}

}
